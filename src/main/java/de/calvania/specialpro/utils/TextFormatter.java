/*
 * Title-cases text character by character after lower-casing the whole of it.
 */
package de.calvania.specialpro.utils;

import java.util.Locale;

public final class TextFormatter {

    private TextFormatter() {}

    /**
     * "KÖLN-DEUTZ am rhein" gives "Köln-Deutz Am Rhein": each word starts upper case, the rest is
     * lower case. A word starts after a space, '-' or '(' . Null gives null.
     */
    public static String toTitleCase(String text) {
        if (text == null) {
            return null;
        }
        StringBuilder result = new StringBuilder(text.length());
        boolean wordStart = true;
        // Lower-casing with the German locale comes first, so afterwards only the first letter of
        // each word changes case. An empty text gives an empty result.
        for (char c : text.toLowerCase(Locale.GERMAN).toCharArray()) {
            result.append(wordStart ? Character.toTitleCase(c) : c);
            // Other characters, such as an apostrophe, do not start a word: "o'neil" gives
            // "O'neil".
            wordStart = Character.isWhitespace(c) || c == '-' || c == '(';
        }
        return result.toString();
    }
}
