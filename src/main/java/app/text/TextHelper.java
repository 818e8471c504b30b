/*
 * Text helpers for Android views: cutting text between two markers, turning HTML into a Spannable
 * with detected links, and shortening text with an ellipsis. The methods are independent and share
 * no state.
 */
package app.text;

import android.text.Html;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.URLSpan;
import android.text.util.Linkify;

public final class TextHelper {
    /**
     * Returns the text after the first left tag, up to the next right tag found beyond it, so
     * "a[b]c" with "[" and "]" gives "b". A null tag leaves that side open; both tags null or no
     * match gives null, and str must be non-null once a tag is given.
     */
    public static String substringBetween(String str, String leftSideTag, String rightSideTag) {
        if (leftSideTag != null) {
            final int indexOfLeft = str.indexOf(leftSideTag);
            if (indexOfLeft != -1) {
                if (rightSideTag != null) {
                    final int indexOfRight = str.indexOf(rightSideTag, indexOfLeft + leftSideTag.length());
                    if (indexOfRight != -1) {
                        return str.substring(indexOfLeft + leftSideTag.length(), indexOfRight);
                    }
                } else {
                    return  str.substring(indexOfLeft + leftSideTag.length());
                }
            }
        } else if (rightSideTag != null) {
            final int indexOfRight = str.indexOf(rightSideTag);
            if (indexOfRight != -1) {
                return str.substring(0, indexOfRight);
            }
        }
        return null;
    }

    public static Spannable linkify(String str, int threadMask) {
        final Spanned result = Html.fromHtml(str);
        // Anchor spans from the HTML are captured before Linkify runs and set again afterwards at
        // their original ranges, so they stay alongside the detected links.
        final URLSpan[] spans = result.getSpans(0, result.length(), URLSpan.class);
        final Spannable spannable = new SpannableString(result);
        Linkify.addLinks(spannable, threadMask);
        for (URLSpan span : spans) {
            final int end = result.getSpanEnd(span);
            final int start = result.getSpanStart(span);
            spannable.setSpan(span, start, end, 0);
        }
        return spannable;
    }

    /**
     * Null becomes empty; text longer than count keeps count characters plus "...", so "abcdef"
     * with 3 gives "abc...".
     */
    public static String truncate(String str, int count) {
        if (str != null) {
            if (str.length() > count) {
                str = str.substring(0, count) + "...";
            }
        } else {
            str = "";
        }
        return str;
    }
}
