/*
 * Formats dates, a current-time stamp and millisecond durations as text. currentTimestamp passes
 * the local calendar to buildTimestamp, and formatDuration is formatDurationPadded with padding
 * on.
 */
package app.util;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public final class TimeUtils {
    public static String formatDate(Date date, String format) {
        // Creates a new formatter on each call, using the default locale and time zone.
        return new SimpleDateFormat(format).format(date);
    }

    /**
     * Builds a leading dot, then year, month and day, then a dot and hour, minute and second;
     * hyphens join the parts, and every part after the year is zero-padded to two digits.
     */
    private static String buildTimestamp(Calendar cal) {
        StringBuilder timestamp = new StringBuilder();
        timestamp.append(".");
        timestamp.append(String.valueOf(cal.get(Calendar.YEAR)));
        timestamp.append("-");
        // Calendar months count from zero, hence the added one.
        int v = (cal.get(Calendar.MONTH) + 1);
        if (v < 10) {
            timestamp.append("0");
        }
        timestamp.append(String.valueOf(v));
        timestamp.append("-");
        v = cal.get(Calendar.DATE);
        if (v < 10) {
            timestamp.append("0");
        }
        timestamp.append(String.valueOf(v));
        timestamp.append(".");
        v = cal.get(Calendar.HOUR_OF_DAY);
        if (v < 10) {
            timestamp.append("0");
        }
        timestamp.append(String.valueOf(v));
        timestamp.append("-");
        v = cal.get(Calendar.MINUTE);
        if (v < 10) {
            timestamp.append("0");
        }
        timestamp.append(String.valueOf(v));
        timestamp.append("-");
        v = cal.get(Calendar.SECOND);
        if (v < 10) {
            timestamp.append("0");
        }
        timestamp.append(String.valueOf(v));
        return timestamp.toString();
    }

    public final static String currentTimestamp() {
        final Calendar cal = Calendar.getInstance();
        return buildTimestamp(cal);
    }

    public static String formatDuration(int duration, int segmentsCount) {
        return formatDurationPadded(duration, segmentsCount, true);
    }

    /**
     * Splits milliseconds into uncapped hours, minutes and seconds, so 3725000 gives "01:02:05".
     * segmentsCount fills missing leading parts with "00:": 65000 gives "01:05" for 2 and
     * "00:01:05" for 3. With padding off, the fixed "00:" stays while other parts lose their zero,
     * giving "00:1:5".
     */
    public static String formatDurationPadded(int duration, int segmentsCount, boolean isPadded) {
        int seconds = (duration / 1000) % 60;
        int minutes = (duration / (1000 * 60)) % 60;
        int hours = (duration / (1000 * 60 * 60));
        StringBuilder ret = new StringBuilder();
        if (hours > 0) {
            if (hours < 10 && isPadded) {
                ret.append("0");
            }
            ret.append(hours);
            ret.append(":");
        } else if (segmentsCount > 2) {
            ret.append("00:");
        }
        // Once hours are shown, minutes always print, so 3605000 gives "01:00:05".
        if (minutes > 0 || hours > 0) {
            if (minutes < 10 && isPadded) {
                ret.append("0");
            }
            ret.append(minutes);
            ret.append(":");
        } else {
            if (segmentsCount > 1) {
                ret.append("00:");
            }
        }
        if (seconds < 10 && isPadded) {
            ret.append("0");
        }
        ret.append(seconds);
        return ret.toString();
    }
}
