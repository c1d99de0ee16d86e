/*
 * Builds token strings from fixed character tables in two ways. encodeSeed advances two stateful
 * seeds through a fixed sequence of table lookups, so each call on one instance continues that
 * sequence. encodePair is stateless: it derives characters from the character sums and hash codes
 * of a username and a website, so the same pair always gives the same string. randomInRange is a
 * separate static helper backed by SecureRandom.
 */
package app.encoding;

import java.security.SecureRandom;

public class TokenEncoder {

    private static final SecureRandom secureRandom = new SecureRandom();

    private static final String[] specialSymbols = {
            "|",
            "¬",
            "°",
            "~",
            ",",
            "¡"
    };
    private static final String[] punctuation = {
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

    private static final Integer[] digits = {
            0,
            1,
            2,
            3,
            4,
            5,
            6,
            7,
            8,
            9
    };

    private int seedA;
    private int seedB;
    /**
     * Static, so it is shared by every call to randomInRange on any instance.
     */
    private static int lastRandom=0;


    /**
     * The seeds only drive encodeSeed; encodePair ignores them.
     */
    public TokenEncoder(int a, int b){
        this.seedA=a;
        this.seedB=b;
    }


    // Never returns the same value twice in a row
    public static Integer randomInRange(int min, int max) {
        // Both ends are inclusive. With min 1 and max 6, nextDouble() * 6 + 1 floors to a value
        // from 1 to 6.
        int temp = (int) Math.floor(secureRandom.nextDouble() * (max + 1 - min) + min);
        // A match with the last result recurses for a fresh draw, and lastRandom is updated only
        // when a value is returned.
        if (temp==lastRandom) {
            return randomInRange(min,max);
        } else {
            lastRandom=temp;
            return temp;
        }
    }

    // The seed is read as a fraction (".seed") and scaled to an index into the table
    private String upperChar(int input) {
        if (input < 0)
            input = -input;
        String str = "." + input;

        return upperLetters[(int) Math.floor((Double.parseDouble(str) * (26 - 1)))];
    }

    private Integer nextSeedA() {
        int x = seedA;
        // With a seed within ±8 the sum stays within int range, and the result is 0 to 8. Only the
        // first step from a large or negative starting seed can be negative.
        x = (x * 24691 + 1103515245) % 9;
        this.seedA = x;
        return x;
    }

    private String lowerChar(int input) {
        if (input < 0)
            input = -input;
        String str = "." + input;

        return lowerLetters[(int) Math.floor((Double.parseDouble(str) * (26 - 1)))];
    }

    private Integer nextSeedB() {
        int x = seedB;
        // Multiplying by the large constant wraps for most seeds, so the remainder can be -4 to 4.
        // The lookup helpers take the absolute value.
        x = (x * 1103515245 + 24691) % 5;
        this.seedB = x;
        return x;
    }

    private Integer digit(int input) {
        if (input < 0)
            input = -input;
        String str = "." + input;

        // Scales by 8 into a 10-entry table. For example, seed 3 reads ".3", 0.3 * 8 = 2.4, and
        // digits[2] is 2.
        return digits[(int) Math.floor((Double.parseDouble(str) * (8)))];
    }

    private String specialChar(int input) {
        if (input < 0)
            input = -input;
        String str = "." + input;

        // Multiplying the fraction by 5 gives indices 0 to 4 of the six special symbols.
        return specialSymbols[(int) Math.floor((Double.parseDouble(str) * (6 - 1)))];
    }

    private String punctuationChar(int input) {
        if (input < 0)
            input = -input;
        String str = "." + input;

        return punctuation[(int) Math.floor((Double.parseDouble(str) * (22 - 1)))];
    }

    public String encodeSeed() {
        // Java evaluates the terms left to right, so each nextSeedA and nextSeedB call advances
        // the seeds in the order written. Reordering or removing a term changes every character
        // after it. The bare (nextSeedA() + nextSeedB()) term is appended as a number and can be
        // negative. A term like nextSeedA() + nextSeedB() * 33 can reach 8 + 4 * 33 = 140, which
        // is read as ".140".
        return specialChar(nextSeedA()) +
                lowerChar(nextSeedA()) +
                digit(nextSeedA()) +
                upperChar(nextSeedA()) +
                punctuationChar(nextSeedA()) +
                (nextSeedA() + nextSeedB()) +

                specialChar(nextSeedB()) +
                lowerChar(nextSeedB()) +
                digit(nextSeedB()) +
                upperChar(nextSeedB() + nextSeedA()) +

                punctuationChar(nextSeedB() + nextSeedA()) +

                digit(nextSeedA() + nextSeedB() * 33) +
                lowerChar(nextSeedA() + nextSeedB() * 33) +
                specialChar(nextSeedB() + nextSeedA() * 33) +

                punctuationChar(nextSeedB() + nextSeedA() - 1) +
                upperChar(nextSeedB() + nextSeedA() * 33);

    }

    public String encodePair(String username, String website) {


        // username and website must be non-null. For example, username "ab" (97 + 98 = 195) and
        // website "c" (99) give a product of 19305. upperChar reads ".19305", and 0.19305 * 25 =
        // 4.83 gives index 4, which is "H". The number 19305 itself is appended right after that
        // character.
        return upperChar(username.chars().sum() * website.chars().sum()) +
                (username.chars().sum() * website.chars().sum()) +
                lowerChar(website.chars().sum()) +
                punctuationChar(username.chars().sum() * website.chars().sum()) +
                digit(username.chars().sum() * website.chars().sum()) +
                digit(username.hashCode() * website.hashCode()) +
                punctuationChar(username.hashCode() * website.chars().sum()) +
                upperChar(String.valueOf(username.hashCode()).chars().sum() * website.chars().sum()) +
                digit(website.hashCode() * username.chars().sum());

    }
}
