/*
 * Turns an integer into a string of mixed digits, symbols and letters whose characters depend on
 * two seeds that advance with every character. encode writes the value in base 6 and in base 5.
 * Each digit of those strings picks which table to draw from, and the next seed picks the entry
 * within that table. Because seedA and seedB change as they are used, repeated calls on one
 * instance give different output for the same value, and the order of calls matters.
 */
package app.encoding;

public class IdEncoder {

    /**
     * This table has 22 entries, but symbol scales by 21, so it reaches only indices 0 to 20.
     */
    private static final String[] symbols = {
            "!",
            "#",
            "$",
            "%",
            "&",
            "\'",
            "(",
            ")",
            "*",
            "+",
            "-",
            ".",
            "/",
            "?",
            ":",
            "@",
            "=",
            "_",
            ";",
            ">",
            "<",
            ""
    };

    /**
     * This table has 25 entries, and the fraction scaling by 25 in upperChar yields indices 0 to
     * 24.
     */
    private static final String[] upperLetters = {
            "T",
            "B",
            "Y",
            "N",
            "H",
            "D",
            "O",
            "U",
            "L",
            "W",
            "P",
            "I",
            "E",
            "J",
            "R",
            "S",
            "X",
            "C",
            "Q",
            "F",
            "V",
            "K",
            "M",
            "G",
            "A"
    };

    private static final String[] lowerLetters = {
            "k",
            "v",
            "y",
            "t",
            "d",
            "s",
            "h",
            "m",
            "i",
            "a",
            "g",
            "b",
            "x",
            "n",
            "c",
            "l",
            "o",
            "w",
            "f",
            "e",
            "q",
            "j",
            "p",
            "r",
            "u"
    };

    /**
     * digit scales by 8, so only the first eight entries of this table can be chosen.
     */
    private static final Integer[] digits = {
            9,
            6,
            2,
            7,
            5,
            0,
            4,
            1,
            8,
            3
    };

    private static final String[] shuffledLower = {
            "c",
            "b",
            "i",
            "f",
            "s",
            "t",
            "r",
            "j",
            "m",
            "o",
            "w",
            "u",
            "k",
            "g",
            "p",
            "v",
            "d",
            "x",
            "h",
            "e",
            "q",
            "n",
            "l",
            "y",
            "a",
    };

    private static final String[] shuffledUpper = {
            "N",
            "F",
            "D",
            "A",
            "T",
            "W",
            "E",
            "O",
            "P",
            "H",
            "G",
            "V",
            "J",
            "I",
            "R",
            "L",
            "X",
            "Q",
            "S",
            "K",
            "C",
            "U",
            "Y",
            "M",
            "B",
    };


    private final Integer multiplier = 24691;
    private final Integer increment = 1103515243;
    private int seedA;
    private int seedB;


    /**
     * Any int values are accepted; only the first step of each seed can produce a value outside
     * its modulus range.
     */
    public IdEncoder(int seedA, int seedB) {
        this.seedA = seedA;
        this.seedB = seedB;
    }

    // Linear congruential step, kept in the range of the modulus
    private Integer nextSeedA() {
        int x = seedA;
        // Java's % keeps the sign of the left side, so a large or negative starting seed can give
        // -36 to -1 here. From a seed within ±36 the sum cannot overflow, and the result is 0 to
        // 36. For example, seed 0 gives 11, and 11 gives 32.
        x = (multiplier * x + increment) % 37;
        this.seedA = x;
        return x;
    }

    // The seed is read as a fraction (".seed") and scaled to an index into the table
    private String upperChar(int input) {
        if (input < 0)
            input = -input;
        // For example, seed 11 becomes ".11", and 0.11 * 25 = 2.75 gives index 2, which is "Y".
        // Seeds 1 and 10 both read as 0.1, so they pick the same entry.
        String str = "." + input;

        return upperLetters[(int) Math.floor((Double.parseDouble(str) * (26 - 1)))];
    }

    private String toRadix(Integer value, Integer radix) {
        return Integer.toString(value, radix);
    }

    // Each digit of the radix representation selects the character table used for that position
    private String encodeChar(String c, int seed) {
        // Base-6 digits reach all six cases, while base-5 digits reach only 0 to 4. A '-' from a
        // negative value falls through to the fixed "d".
        switch (c) {
            case "0":
                return "" + digit(seed);
            case "1":
                return symbol(seed);
            case "2":
                return "" + lowerChar(seed);
            case "3":
                return upperChar(seed);
            case "4":
                return shuffledLowerChar(seed);
            case "5":
                return shuffledUpperChar(seed);
        }
        return "d";
    }

    private Integer nextSeedB() {
        int x = seedB;
        // This is the same step with modulus 5. From a seed within ±4 the result is 0 to 4, so the
        // base-5 part only uses the fractions .0 to .4.
        x = (multiplier * x + increment) % 5;
        this.seedB = x;
        return x;
    }


    private String shuffledUpperChar(int input) {
        if (input < 0)
            input = -input;
        String str = "." + input;

        return shuffledUpper[(int) Math.floor((Double.parseDouble(str) * (26 - 1)))];
    }

    private String shuffledLowerChar(int input) {
        if (input < 0)
            input = -input;
        String str = "." + input;

        return shuffledLower[(int) Math.floor((Double.parseDouble(str) * (26 - 1)))];
    }

    private String lowerChar(int input) {
        if (input < 0)
            input = -input;
        String str = "." + input;

        return lowerLetters[(int) Math.floor((Double.parseDouble(str) * (26 - 1)))];
    }

    private Integer digit(int input) {
        if (input < 0)
            input = -input;
        String str = "." + input;

        // Scaled by 8, so for example seed 5 reads ".5", 0.5 * 8 = 4, and digits[4] is 5.
        return digits[(int) Math.floor((Double.parseDouble(str) * (8)))];
    }

    private String symbol(int input) {
        if (input < 0)
            input = -input;
        String str = "." + input;

        return symbols[(int) Math.floor((Double.parseDouble(str) * (22 - 1)))];
    }


    public String encode(Integer value) {
        StringBuilder builder = new StringBuilder();

        // For example, 10 is "14" in base 6 and "20" in base 5, so encoding it makes four table
        // lookups: two driven by seedA and two by seedB.
        String base6 = toRadix(value, 6);
        String base5 = toRadix(value, 5);

        // seedA advances once per base-6 digit and seedB once per base-5 digit, so longer values
        // use up more of each sequence.
        for (int i = 0; i < base6.length(); i++) {
            builder.append(encodeChar("" + base6.charAt(i), nextSeedA()));
        }
        for (int i = 0; i < base5.length(); i++) {
            builder.append(encodeChar("" + base5.charAt(i), nextSeedB()));
        }
        return builder.toString();
    }

}
