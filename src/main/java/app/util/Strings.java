/*
 * Small null-tolerant string helpers: pipe-joined lists and arrays, fallbacks for null or empty
 * values, and blank checks.
 */
package app.util;

import java.util.ArrayList;

public final class Strings {
    /**
     * Puts "|" between elements but not after the last, so [a, b, c] gives "a|b|c"; a null or
     * empty list gives empty text, and a null element appears as "null".
     */
    public final static String join(ArrayList list) {
        final StringBuilder result = new StringBuilder();
        if (list != null) {
            final int size = list.size() - 1;
            for (int n = 0; n <= size; ++n) {
                result.append(list.get(n));
                if (n != size) {
                    result.append("|");
                }
            }
        }
        return result.toString();
    }

    public final static String join(String[] array) {
        final StringBuilder result = new StringBuilder();
        if (array != null) {
            final int size = array.length - 1;
            for (int n = 0; n <= size; ++n) {
                result.append(array[n]);
                if (n != size) {
                    result.append("|");
                }
            }
        }
        return result.toString();
    }

    public static <T> T firstNonEmpty(T value, T fallback) {
        // Only a value equal to the empty string counts as empty, so values of other types fall
        // back only when null.
        return (value != null && !"".equals(value)) ? value : fallback;
    }

    public static Object firstNonNull(Object value, Object fallback) {
        return value != null ? value : fallback;
    }

    public static String toStringOr(Object value, String fallback) {
        return value != null ? value.toString() : fallback;
    }

    public static boolean isBlank(String s) {
        // Whitespace-only text counts as blank because it is trimmed first.
        return s == null || "".equals(s.trim());
    }

    public static String nullToEmpty(String s) {
        return s != null ? s : "";
    }
}
