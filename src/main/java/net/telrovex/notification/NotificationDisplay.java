/*
 * Turns a MyNotification into the title and text of a system notification, then either posts it or
 * withdraws it. A posted notification's id is recorded in NotificationDispatcher2 under
 * "phone.dialer" for dialer notifications, so only one call notification exists at a time. Other
 * notifications are recorded under their own id.
 */
package net.telrovex.notification;

import android.content.Context;

import app.ui.ResourceUtils;
import app.util.Logger;
import app.util.Strings;

import net.telrovex.utils.AppUtils;

public final class NotificationDisplay {
	
	/**
	 * A fixed string, not derived from the class name.
	 */
	private static final String TAG = "net.telrovex.notification.f";
	
	static void updateNotification(MyNotification notification, boolean show, Context context) {
		try {
			// Title order: title, then extra title, then a localized fallback. For example, a
			// blank title, an extra title of "Chat" and a device named "Laptop" give "Chat
			// (Laptop)". If both are blank, the result is the localized toast title plus "
			// Laptop".
			String title = null;
			if (!Strings.isBlank(notification.getTitle())) {
				title = notification.getTitle();
			} else if (!Strings.isBlank(notification.getExtraTitle())) {
				title = notification.getExtraTitle();
			}
			if (Strings.isBlank(title)) {
				title = ResourceUtils.getString("notifications_toast_title", context)
						+ " " + notification.getDeviceName();
			} else {
				title += " (" + notification.getDeviceName() + ")";
			}
			String tickerText = "";
			if (!Strings.isBlank(notification.getTickerText())) {
				tickerText = notification.getTickerText();
			}
			// Content order: extra text, then ticker text, then the app name. So the body is empty
			// only if the app name is empty too.
			String contentText = "";
			if (!Strings.isBlank(notification.getExtraText())) {
				contentText = notification.getExtraText();
			}
			if (Strings.isBlank(contentText)) {
				if (!Strings.isBlank(tickerText)) {
					contentText = tickerText;
				} else {
					contentText = notification.getAppName();
				}
			}
			if (show) {
				int notificationId = AppUtils.showSystemNotification(context, title, tickerText,
						contentText, notification.getMyId(),
						notification.getDeviceId(), true, true,
						notification.isHaveReply(), notification.getActions());
				
				// The same literal key is used when removing, so a dismiss finds the dialer
				// notification whatever its own id was.
				if (notification.getPackageName().equals("phone.dialer")) {
					NotificationDispatcher2.getInstance().putView("phone.dialer", new Integer(notificationId));
				} else {
					NotificationDispatcher2.getInstance().putView(notification.getMyId(), new Integer(notificationId));
				}
			} else {
				if (notification.getPackageName().equals("phone.dialer")) {
					NotificationDispatcher2.getInstance().removeView("phone.dialer");
				} else {
					NotificationDispatcher2.getInstance().removeView(notification.getMyId());
				}
			}
		} catch (Throwable e) {
			// Failures from both the show path and the remove path are logged under this label.
			Logger.error(TAG, "showNotification", e);
		}
	}
	
}
