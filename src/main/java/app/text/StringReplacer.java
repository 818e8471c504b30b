/*
 * Replaces every non-overlapping occurrence of a substring, scanning left to right, with null
 * arguments treated as empty text.
 */
package app.text;

import app.util.Strings;

public final class StringReplacer {
    public static String replaceAll(String str, String substring, String replacement) {
        str = Strings.nullToEmpty(str);
        substring = Strings.nullToEmpty(substring);
        replacement = Strings.nullToEmpty(replacement);
        final StringBuilder sb = new StringBuilder("");
        int pos = str.indexOf(substring);
        final int size = substring.length();
        int start = 0;
        // An empty substring never matches, so the input comes back unchanged; the scan resumes
        // past each match, so "aaa" with "aa" and "x" gives "xa".
        while (pos != -1 && size > 0) {
            sb.append(str.substring(start, pos));
            sb.append(replacement);
            start = pos + size;
            pos = str.indexOf(substring, start);
        }
        sb.append(str.substring(start));
        return sb.toString();
    }
}
