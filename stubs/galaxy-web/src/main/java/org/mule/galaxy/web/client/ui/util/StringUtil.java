/* Stand-in for the Galaxy host's client framework (not Galaxy's code): only what the console calls. */
package org.mule.galaxy.web.client.ui.util;

/**
 * String helpers for display.
 */
public final class StringUtil {

    private StringUtil() {
    }

    /** The string without the suffix, when it ends with it. */
    public static String stripSuffix(String s, String suffix) {
        if (s != null && suffix != null && s.endsWith(suffix)) {
            return s.substring(0, s.length() - suffix.length());
        }
        return s;
    }

    /** The string cut to at most 'max' characters, "..." marking a cut. */
    public static String strip(String s, int max) {
        if (s == null || s.length() <= max) {
            return s;
        }
        return s.substring(0, Math.max(0, max - 3)) + "...";
    }

    /** Whether the string is written as a constant: upper-case letters, digits and underscores. */
    public static boolean isConstant(String s) {
        return s != null && s.length() > 0 && s.matches("[A-Z][A-Z0-9_]*");
    }

    /** A constant name as words: "MESSAGE_ID" gives "Message Id". */
    public static String constantToRegular(String s) {
        StringBuilder out = new StringBuilder();
        for (String word : s.split("_")) {
            if (word.length() == 0) {
                continue;
            }
            if (out.length() > 0) {
                out.append(' ');
            }
            out.append(word.charAt(0)).append(word.substring(1).toLowerCase());
        }
        return out.toString();
    }
}
