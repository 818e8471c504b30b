/*
 * Shows a notification as one long toast instead of an overlay window. The text is built top-down:
 * a localized header with the device name, a blank line, the app name, then the title (or the
 * extra title when the title is blank), the ticker text and the extra text, each on its own line.
 * A line is left out when it is blank or repeats an earlier field.
 */
package net.telrovex.notification;

import android.content.Context;

import app.ui.ResourceUtils;
import app.ui.ToastUtils;
import app.util.Strings;

public final class NotificationToast {
    static void showToast(MyNotification myNotification, Context c) {
        StringBuilder sb = new StringBuilder();
        sb.append(ResourceUtils.getString("notifications_toast_title", c));
        sb.append(" ");
        sb.append(myNotification.getDeviceName());
        sb.append("\n");
        sb.append("\n");
        sb.append(myNotification.getAppName());
        if (!Strings.isBlank(myNotification.getTitle())) {
            if (!myNotification.getTitle().equals(myNotification.getAppName())) {
                sb.append("\n");
                sb.append(myNotification.getTitle());
            }
        } else {
            if (!Strings.isBlank(myNotification.getExtraTitle())) {
                if (!myNotification.getExtraTitle().equals(myNotification.getAppName())) {
                    sb.append("\n");
                    sb.append(myNotification.getExtraTitle());
                }
            }
        }
        // Unlike the popup, repeats are checked against the raw fields, so a ticker equal to the
        // extra title is dropped even when the title was shown instead: title "Bob", extra title
        // "Hi" and ticker "Hi" show only "Bob".
        if (!Strings.isBlank(myNotification.getTickerText())) {
            if (!myNotification.getTickerText().equals(myNotification.getAppName())
                    && !myNotification.getTickerText().equals(myNotification.getTitle())
                    && !myNotification.getTickerText().equals(myNotification.getExtraTitle())) {
                sb.append("\n");
                sb.append(myNotification.getTickerText());
            }
        }

        if (!Strings.isBlank(myNotification.getExtraText())) {
            if (!myNotification.getExtraText().equals(myNotification.getAppName())
                    && !myNotification.getExtraText().equals(myNotification.getTitle())
                    && !myNotification.getExtraText().equals(myNotification.getExtraTitle())
                    && !myNotification.getExtraText().equals(myNotification.getTickerText())) {
                sb.append("\n");
                sb.append(myNotification.getExtraText());
            }
        }
        ToastUtils.showLongToastOnMainThread(sb.toString(), c);
    }
}
