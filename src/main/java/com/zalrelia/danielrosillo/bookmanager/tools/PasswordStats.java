/*
 * Counts a string's characters by kind and formats each count after a localized label taken from
 * the current session's context. A null string is treated as empty.
 */
package com.zalrelia.danielrosillo.bookmanager.tools;

import app.backup.AppState;

import com.zalrelia.danielrosillo.bookmanager.R;

public class PasswordStats {
    private String text = "";

    public PasswordStats(String text) {
        if (text != null)
            this.text = text;
    }

    private Integer countDigits() {
        return (int) text.chars()
                .mapToObj(c -> (char) c)
                .filter(Character::isDigit)
                .count();
    }

    private Integer countLowerCase() {
        // Counts only ASCII a–z. Accented letters land in neither case count, and because they are
        // alphabetic they are not counted as symbols either.
        return (int) text.chars()
                .mapToObj(c -> (char) c)
                .filter(c -> (int) c >= 97 && (int) c <= 122)
                .count();
    }

    private int getLength() {
        return text.length();
    }

    private Integer countSymbols() {
        // Symbols are everything that is neither alphabetic nor a digit, so spaces and punctuation
        // count. Example: "Ab1 !" gives length 5, one digit, one upper, one lower and two symbols.
        return (int) text.chars()
                .mapToObj(c -> (char) c)
                .filter(c -> !Character.isAlphabetic(c) && !Character.isDigit(c))
                .count();
    }

    private Integer countUpperCase() {
        return (int) text.chars()
                .mapToObj(c -> (char) c)
                .filter(c -> (int) c >= 65 && (int) c <= 90)
                .count();
    }

    @Override
    public String toString() {
        // Each label is followed by a space and its count, with no separator before the next
        // label, so any spacing between entries must come from the string resources.
        return AppState.getCurrentSession().getContext().getString(R.string.length) + " " + getLength() +
                AppState.getCurrentSession().getContext().getString(R.string.numbers) + " " + countDigits() +
                AppState.getCurrentSession().getContext().getString(R.string.upper_letters) + " " + countUpperCase() +
                AppState.getCurrentSession().getContext().getString(R.string.lower_case) + " " + countLowerCase() +
                AppState.getCurrentSession().getContext().getString(R.string.symbols) + " " + countSymbols();
    }
}
