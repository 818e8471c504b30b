package app.util;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.Toast;

/**
 * The app's log: a wrapper over android.util.Log. Every call names the class and the method; the
 * rest (a context, a message, a throwable) is written after them. The methods that show or toast
 * also tell the user.
 */
public final class Logger {

    private static String appName = "app";

    private Logger() {
    }

    public static void setAppName(String name) {
        appName = name;
    }

    public static void info(String message) {
        Log.i(appName, message);
    }

    public static void info(String tag, String method, Object... details) {
        Log.i(appName, line(tag, method, details), throwable(details));
    }

    public static void logInfo(String tag, String method, Object... details) {
        info(tag, method, details);
    }

    public static void logMessage(String tag, String method, Object... details) {
        info(tag, method, details);
    }

    public static void debug(String tag, String method, Object... details) {
        Log.d(appName, line(tag, method, details), throwable(details));
    }

    public static void logDebug(String tag, String method, Object... details) {
        debug(tag, method, details);
    }

    public static void logDetails(String tag, String method, Object... details) {
        debug(tag, method, details);
    }

    public static void warn(String tag, String method, Object... details) {
        Log.w(appName, line(tag, method, details), throwable(details));
    }

    public static void logWarning(String tag, String method, Object... details) {
        warn(tag, method, details);
    }

    public static void error(String tag, String method, Object... details) {
        Log.e(appName, line(tag, method, details), throwable(details));
    }

    public static void e(String tag, String method, Object... details) {
        error(tag, method, details);
    }

    public static void logError(String tag, String method, Object... details) {
        error(tag, method, details);
    }

    public static void logException(String tag, String method, Object... details) {
        error(tag, method, details);
    }

    public static void logErrorWithContext(String tag, String method, Object... details) {
        error(tag, method, details);
    }

    public static void errorWithContext(String tag, String method, Object... details) {
        error(tag, method, details);
    }

    public static void errorWithMessage(String tag, String method, Object... details) {
        error(tag, method, details);
    }

    public static void report(String tag, String method, Object... details) {
        error(tag, method, details);
    }

    public static void reportError(String tag, String method, Object... details) {
        error(tag, method, details);
    }

    public static void reportException(String tag, String method, Object... details) {
        error(tag, method, details);
    }

    /** Logs the error and shows it to the user. */
    public static void showError(String tag, String method, Context context, Throwable t) {
        error(tag, method, t);
        toast(context, String.valueOf(t));
    }

    /** Shows a message to the user from any thread. */
    public static void toast(final Context context, final String message) {
        Log.i(appName, message);
        if (context == null) {
            return;
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(context, message, Toast.LENGTH_LONG).show();
            }
        });
    }

    private static String line(String tag, String method, Object[] details) {
        StringBuilder line = new StringBuilder().append(tag).append('.').append(method);
        for (Object detail : details) {
            if (detail instanceof String) {
                line.append(", ").append(detail);
            }
        }
        return line.toString();
    }

    private static Throwable throwable(Object[] details) {
        for (Object detail : details) {
            if (detail instanceof Throwable) {
                return (Throwable) detail;
            }
        }
        return null;
    }
}
