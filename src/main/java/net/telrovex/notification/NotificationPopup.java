/*
 * Shows a notification from a device as a small floating overlay window in the bottom-right
 * corner, and removes it again. initWindow must run first, because it fills the static window
 * manager, layout parameters and inflater that show depends on. show cleans up and de-duplicates
 * the text fields, derives a registration key and inflates the popup into a fresh container
 * registered with NotificationDispatcher2 under that key. It then binds the buttons and texts and
 * adds the window on the main thread; calling show with on false removes the popup registered
 * under the same key. Call notifications get extra phone-control buttons whose clicks send
 * commands through the dispatcher.
 */
package net.telrovex.notification;

import android.content.Context;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;

import app.ui.ResourceUtils;
import app.ui.ShareUtils;
import app.ui.ToastUtils;
import app.util.Logger;
import app.util.Strings;
import net.telrovex.activity.DeviceActivity;
import net.telrovex.activity.NotificationActionsActivity;
import net.telrovex.activity.NotificationReplyActivity;
import net.telrovex.clipboard.ClipboardController;
import net.telrovex.utils.AppUtils;
import app.base.AppContext;
import net.telrovex.activity.DeviceTabsController;

public final class NotificationPopup {
    private static final String logTag = "net.telrovex.notification.h";
    /**
     * Set once by initWindow and shared by every popup afterwards, so all popups use the same
     * window type and the same position on screen.
     */
    private static WindowManager windowManager;
    private static WindowManager.LayoutParams layoutParams;
    private static LayoutInflater layoutInflater;

    /**
     * Joins the non-blank parts, each followed by one space, so the result keeps a trailing space;
     * for ("Hi", "", "Bob") it returns "Hi Bob ". This is the notification text handed to the
     * reply and actions screens.
     */
    private static String joinWithSpaces(String p, String q, String t) {
        StringBuilder b = new StringBuilder();
        if (!Strings.isBlank(p)) { b.append(p); b.append(" "); }
        if (!Strings.isBlank(q)) { b.append(q); b.append(" "); }
        if (!Strings.isBlank(t)) { b.append(t); b.append(" "); }
        return b.toString();
    }

    // Key under which the popup view is registered: the notification's own id when present
    private static String buildDescription(String appName, String title, String tickerText, String extraText, String deviceId, int id, String myId) {
        // With myId set the key is that id alone. Otherwise it concatenates the app name, the
        // non-null texts, the numeric id and the device id with no separators; app "Mail", title
        // "Hi", empty ticker and extra, id 7 and device "d1" give "MailHi7d1". show computes it
        // from the same values when showing and when hiding, so both calls arrive at the same key.
        if (!Strings.isBlank(myId))
            return myId;
        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append(appName);
        if (title != null) {
            stringBuilder.append(title);
        }
        if (tickerText != null) {
            stringBuilder.append(tickerText);
        }
        if (extraText != null) {
            stringBuilder.append(extraText);
        }
        stringBuilder.append(id + "");
        stringBuilder.append(deviceId);
        return stringBuilder.toString();
    }

    /**
     * For ("Mail", "", "Body") it returns "Mail\nBody": blank parts are skipped, and no leading
     * newline is added.
     */
    public static String joinLines(String appName, String title, String extraText) {
        return joinNonEmptyLines("", appName, title, extraText);
    }

    /**
     * Appends each non-blank part to text, with a newline before it only when what has been built
     * so far is not blank, so skipped parts never leave empty lines or a leading newline. show
     * passes the app name as the starting text to build the full text that copy and share use.
     */
    private static String joinNonEmptyLines(String text, String txt1, String txt2, String txt3) {
        StringBuilder sb = new StringBuilder(text);
        if (!Strings.isBlank(txt1)) {
            if (!Strings.isBlank(sb.toString())) {
                sb.append("\n");
            }
            sb.append(txt1);
        }
        if (!Strings.isBlank(txt2)) {
            if (!Strings.isBlank(sb.toString())) {
                sb.append("\n");
            }
            sb.append(txt2);
        }
        if (!Strings.isBlank(txt3)) {
            if (!Strings.isBlank(sb.toString())) {
                sb.append("\n");
            }
            sb.append(txt3);
        }
        return sb.toString();
    }

    /**
     * Returns the window manager stored by initWindow; it is null until initWindow has run.
     */
    static WindowManager getWindowManager() {
        return windowManager;
    }

    /**
     * Must run before show, since without it the inflater and window manager used there are null.
     * The window manager is taken from the application context, so it is not tied to a single
     * activity.
     */
    static void initWindow(Context c) {
        windowManager = (WindowManager) c.getApplicationContext().getSystemService(Context.WINDOW_SERVICE);

        int layoutType;
        // Overlay windows must use TYPE_APPLICATION_OVERLAY from Android O onward; older versions
        // use TYPE_PHONE.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            layoutType = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
        } else {
            layoutType = WindowManager.LayoutParams.TYPE_PHONE;
        }
        // FLAG_NOT_FOCUSABLE keeps key input with the window underneath, so the popup does not
        // take typing focus; TRANSLUCENT lets the popup's layout use transparency.
        layoutParams = new WindowManager.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT,
                layoutType,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                PixelFormat.TRANSLUCENT);
        // With this gravity, x and y are offsets of 20 pixels inward from the bottom-right corner,
        // not absolute coordinates.
        layoutParams.gravity = Gravity.BOTTOM | Gravity.RIGHT;
        layoutParams.x = 20;
        layoutParams.y = 20;

        layoutInflater = ((LayoutInflater) c.getSystemService( Context.LAYOUT_INFLATER_SERVICE ));
    }

    /**
     * Call popups are always registered under the fixed key "phone.dialer" in show, so they are
     * removed by that key whatever their description is; every other popup is removed by its
     * description key.
     */
    private static void onPopupAction(MyNotification note, String description, Context c, View v) {
        if (note.getPackageName().equals("phone.dialer")) {
            NotificationDispatcher2.getInstance().removeView("phone.dialer");
        } else {
            NotificationDispatcher2.getInstance().removeView(description);
        }
    }

    /**
     * Wires up one inflated popup: it looks up its views by resource name, shows optional buttons
     * only when the notification supports them, sets the click handlers and fills the text rows. c
     * is the application context passed in by show.
     */
    private static void bindPopup(final MyNotification note, String appName, final String title, final String tickerText, final String extraText, final String fullText,
                                  final String description, final ViewGroup popupView, final Context c)  {
        final ImageButton btnClose = (ImageButton)popupView.findViewById(ResourceUtils.getViewId("notificationPopupClose", c));
        final ImageButton btnDismiss = (ImageButton)popupView.findViewById(ResourceUtils.getViewId("notificationPopupDismiss", c));
        final ImageButton btnCopy = (ImageButton)popupView.findViewById(ResourceUtils.getViewId("notificationPopupCopy", c));
        final ImageButton btnShare = (ImageButton)popupView.findViewById(ResourceUtils.getViewId("notificationPopupShare", c));
        final TextView tvDevice = (TextView)popupView.findViewById(ResourceUtils.getViewId("notificationPopupDevice", c));
        final TextView tvAppName = (TextView)popupView.findViewById(ResourceUtils.getViewId("notificationPopupAppName", c));
        final TextView tvTitle = (TextView)popupView.findViewById(ResourceUtils.getViewId("notificationPopupTitle", c));
        final TextView tvTickerText = (TextView)popupView.findViewById(ResourceUtils.getViewId("notificationPopupTicker", c));
        final TextView tvExtra = (TextView)popupView.findViewById(ResourceUtils.getViewId("notificationPopupContent", c));

        // Dismissing on the device needs the notification's own id, so without one the button is
        // removed from the layout.
        if (Strings.isBlank(note.getMyId()))
            btnDismiss.setVisibility(View.GONE);
        if (note.isHaveReply()) {
            final ImageButton btnReply = (ImageButton) popupView.findViewById(ResourceUtils.getViewId("notificationPopupReply", c));
            btnReply.setVisibility(View.VISIBLE);
            // The text is built once here and captured by the click handler.
            final String txt = joinWithSpaces(title, tickerText, extraText);
            btnReply.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The popup is removed before the reply screen opens. FLAG_ACTIVITY_NEW_TASK
                    // is required because the context here is not an activity.
                    onPopupAction(note, description, c, view);
                    Intent i=new Intent(c, NotificationReplyActivity.class);
                    i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    i.putExtra("deviceId", note.getDeviceId());
                    i.putExtra("notificationMyId", note.getMyId());
                    i.putExtra("notificationText", txt);
                    c.startActivity(i);
                }
            });
        }

        // The actions button appears only when the notification carries at least one action; a
        // null list counts as none.
        if (note.getActions() != null && note.getActions().size() > 0) {
            final ImageButton btnActions = (ImageButton) popupView.findViewById(ResourceUtils.getViewId("notificationPopupActions", c));
            btnActions.setVisibility(View.VISIBLE);
            final String txt = joinWithSpaces(title, tickerText, extraText);
            btnActions.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    onPopupAction(note, description, c, view);
                    Intent i=new Intent(c, NotificationActionsActivity.class);
                    i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    i.putExtra("deviceId", note.getDeviceId());
                    i.putExtra("notificationMyId", note.getMyId());
                    i.putExtra("notificationText", txt);
                    // The cast makes putExtra use its Serializable overload, so the list is
                    // carried inside the intent.
                    i.putExtra("notificationActions", (ArrayList) note.getActions());
                    c.startActivity(i);
                }
            });
        }

        btnClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onPopupAction(note, description, c, v);
            }
        });

        btnDismiss.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The dismiss request is sent first, and then the popup is removed locally.
                NotificationSettingsManager.getInstance().sendDismiss(note.getMyId(), note.getDeviceId());
                onPopupAction(note, description, c, v);
            }
        });

        btnCopy.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clipboard or toast failures are only logged. The toast shows the copied text
                // shortened by AppUtils.abbreviate with a limit of 25.
                try {
                    ClipboardController.getInstance().setClipboardText(fullText, false);
                    ToastUtils.showLongToastOnMainThread(ResourceUtils.getString("copied_to_clipboard", c) + "\n\"" + AppUtils.abbreviate(fullText, 25, true) + "\"", c);
                } catch (Throwable e) {
                    Logger.logError(logTag, "showPopup", e.toString());
                }
            }
        });

        btnShare.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // Shares fullText together with the app name string; any failure is logged and
                    // otherwise ignored.
                    ShareUtils.shareTextPlain(fullText, ResourceUtils.getString("app_name", c), c);
                } catch (Throwable e) {
                    Logger.logError(logTag, "showPopup", e.toString());
                }
            }
        });

        tvDevice.setText(note.getDeviceName());
        tvAppName.setText(appName);
        // Blank parts are hidden with GONE so they take no space. Because show already cleared
        // texts that repeat earlier ones, repeated lines disappear here as well.
        if (!Strings.isBlank(title)) {
            tvTitle.setText(title);
        } else {
            tvTitle.setVisibility(View.GONE);
        }
        if (!Strings.isBlank(tickerText)) {
            tvTickerText.setText(tickerText);
        } else {
            tvTickerText.setVisibility(View.GONE);
        }
        if (!Strings.isBlank(extraText)) {
            tvExtra.setText(extraText);
        } else {
            tvExtra.setVisibility(View.GONE);
        }
    }

    /**
     * Any exception thrown before the window is posted is caught at the bottom, logged and
     * reported, so callers never see it.
     */
    static void show(final MyNotification myNotification, boolean on, final Context c) {
        try {
            // SMS popups are skipped while the current device screen has its SMS tab selected;
            // when there is no current activity or tabs controller, the popup is shown.
            if (myNotification.isSMS()) {
                DeviceActivity a = (DeviceActivity) AppContext.getInstance().getTempActivity();
                if (a != null) {
                    DeviceTabsController devTabs = a.getTabsController();
                    if (devTabs != null) {
                        if (devTabs.isSmsTabSelected())
                            return;
                    }
                }
            }
            String appName = myNotification.getAppName();
            String title = "";
            // The title falls back to the extra title and is cleared when it only repeats the app
            // name.
            if (!Strings.isBlank(myNotification.getTitle())) {
                title = myNotification.getTitle();
            } else {
                if (!Strings.isBlank(myNotification.getExtraTitle())) {
                    title = myNotification.getExtraTitle();
                }
            }
            if (appName.equals(title))
                title = "";
            String tickerText = "";
            // Each later text is kept only if it differs from the texts kept before it. For
            // example, app "Mail", title "Mail", ticker "New message" and extra "New message" give
            // title "", ticker "New message" and extra "", so fullText is "Mail\nNew message".
            if (!Strings.isBlank(myNotification.getTickerText()) && !myNotification.getTickerText().equals(title) && !myNotification.getTickerText().equals(appName)) {
                tickerText = myNotification.getTickerText();
            }
            String extraText = "";
            if (!Strings.isBlank(myNotification.getExtraText()) && !myNotification.getExtraText().equals(title) && !myNotification.getExtraText().equals(appName) && !myNotification.getExtraText().equals(tickerText)) {
                extraText = myNotification.getExtraText();
            }
            final String fullText = joinNonEmptyLines(appName, title, tickerText, extraText);
            final String description = buildDescription(appName, title, tickerText, extraText, myNotification.getDeviceId(),
                    myNotification.getId(), myNotification.getMyId());
            ViewGroup popupView;
            if (on) {
                // A fresh container is created for each popup and registered before inflation, so
                // the dispatcher's key refers to the same view that is later added to the window.
                final LinearLayout layout = new LinearLayout(c.getApplicationContext());
                // Every call popup uses the key "phone.dialer", matching the key used by
                // onPopupAction and by the hang-up buttons.
                if (myNotification.getPackageName().equals("phone.dialer")) {
                    NotificationDispatcher2.getInstance().putView("phone.dialer", layout);
                } else {
                    NotificationDispatcher2.getInstance().putView(description, layout);
                }

                try {
                    // Before API 21 the older layout is used, and if inflating the newer one
                    // throws, the older one is tried instead. With attachToRoot true, inflate
                    // returns the container itself, so popupView is the registered layout.
                    int lid = Build.VERSION.SDK_INT < 21 ? ResourceUtils.getLayoutId("notification_popup_old", c.getApplicationContext()): ResourceUtils.getLayoutId("notification_popup", c.getApplicationContext());
                    popupView = (ViewGroup) layoutInflater.inflate(lid, layout, true);
                } catch (Throwable t) {
                    popupView = (ViewGroup) layoutInflater.inflate(ResourceUtils.getLayoutId("notification_popup_old", c.getApplicationContext()), layout, true);
                }

                bindPopup(myNotification, appName, title, tickerText, extraText, fullText, description, popupView, c.getApplicationContext());
                // Dialer controls are added only for call notifications, after the common bindings
                // are in place.
                if (myNotification.isDialer()) {
                    setupDialerActions(myNotification, popupView, c.getApplicationContext());
                }

                // The window is added on the main thread. Failures here are logged and the view is
                // unregistered, since the outer catch no longer covers this code when it runs.
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    public void run() {
                        try {
                            windowManager.addView(layout, layoutParams);
                        } catch (Throwable e) {
                            Logger.logException(logTag, "show", e);
                            try {
                                onPopupAction(myNotification, description, c, null);
                            } catch (Throwable ignore) {}
                        }
                    }
                });
            } else {
                // Removal needs neither a view nor the inflater, only the key computed above.
                onPopupAction(myNotification, description, c, null);
            }
        } catch (Throwable e) {
            Logger.logException(logTag, "show", e);
            Logger.reportException(logTag, "show", c, e);
        }
    }

    /**
     * Only the "incoming" and "answered" statuses add controls; any other or null status leaves
     * the phone action row as the layout defines it. Calling equals on the literal keeps a null
     * status from throwing.
     */
    private static void setupDialerActions(final MyNotification myNotification, final ViewGroup popupView, Context c) {
        if ("incoming".equals(myNotification.getDialerStatus())) {
            setupIncomingCall(myNotification, popupView, c);
        } else
        if ("answered".equals(myNotification.getDialerStatus())) {
            setupAnsweredCall(myNotification, popupView, c);
        }
    }

    /**
     * Sets the controls for a call in progress: answer and ring mute are hidden, the volume
     * buttons are shown, and the mic row starts on the mic-off button.
     */
    private static void setupAnsweredCall(final MyNotification myNotification, final ViewGroup popupView, Context c) {
        LinearLayout al = (LinearLayout) popupView.findViewById(ResourceUtils.getViewId("phoneActionsContainer", popupView.getContext()));
        al.setVisibility(View.VISIBLE);
        ImageView answer = (ImageView) popupView.findViewById(ResourceUtils.getViewId("notificationPopupAnswerPhone", popupView.getContext()));
        ImageView answerHandsFree = (ImageView) popupView.findViewById(ResourceUtils.getViewId("notificationPopupAnswerPhoneHandsFree", popupView.getContext()));
        ImageView muteRing = (ImageView) popupView.findViewById(ResourceUtils.getViewId("notificationPopupMuteRing", popupView.getContext()));
        ImageView hangup = (ImageView) popupView.findViewById(ResourceUtils.getViewId("notificationPopupHangupPhone", popupView.getContext()));
        final ImageView micOn = (ImageView) popupView.findViewById(ResourceUtils.getViewId("notificationPopupMicOn", popupView.getContext()));
        final ImageView micOff = (ImageView) popupView.findViewById(ResourceUtils.getViewId("notificationPopupMicOff", popupView.getContext()));
        ImageView volumeDown = (ImageView) popupView.findViewById(ResourceUtils.getViewId("notificationPopupVolumeDown", popupView.getContext()));
        ImageView volumeUp = (ImageView) popupView.findViewById(ResourceUtils.getViewId("notificationPopupVolumeUp", popupView.getContext()));

        // Each control sends its command for the notification's device; any failure is swallowed
        // and the popup stays as it was.
        volumeDown.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    NotificationDispatcher2.getInstance().sendVolumeDown(myNotification.getDeviceId());
                } catch (Throwable t) {
                }
            }
        });
        volumeUp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    NotificationDispatcher2.getInstance().sendVolumeUp(myNotification.getDeviceId());
                } catch (Throwable t) {
                }
            }
        });
        // micOn and micOff act as one toggle with only one of them visible. The swap happens only
        // when the command was sent without an exception, because a throw skips the visibility
        // lines.
        micOff.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    NotificationDispatcher2.getInstance().sendMicOff(myNotification.getDeviceId());
                    micOn.setVisibility(View.VISIBLE);
                    micOff.setVisibility(View.GONE);
                } catch (Throwable t) {
                }
            }
        });
        micOn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    NotificationDispatcher2.getInstance().sendMicOn(myNotification.getDeviceId());
                    micOn.setVisibility(View.GONE);
                    micOff.setVisibility(View.VISIBLE);
                } catch (Throwable t) {
                }
            }
        });
        // The call popup is removed by its fixed key before the hang-up command is sent.
        hangup.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    NotificationDispatcher2.getInstance().removeView("phone.dialer");
                    NotificationDispatcher2.getInstance().sendHangUpPhone(myNotification.getDeviceId());
                } catch (Throwable t) {
                }
            }
        });
        // The hang-up button's visibility is not changed here, so it appears as the layout defines
        // it.
        answer.setVisibility(View.GONE);
        answerHandsFree.setVisibility(View.GONE);
        muteRing.setVisibility(View.GONE);
        micOn.setVisibility(View.GONE);
        micOff.setVisibility(View.VISIBLE);
        volumeDown.setVisibility(View.VISIBLE);
        volumeUp.setVisibility(View.VISIBLE);
    }

    /**
     * INVISIBLE rather than GONE keeps the space the buttons took, so the rest of the row keeps
     * its layout.
     */
    private static void hideCallButtons(ViewGroup popupView) {
        ImageView answer = (ImageView) popupView.findViewById(ResourceUtils.getViewId("notificationPopupAnswerPhone", popupView.getContext()));
        ImageView answerHandsFree = (ImageView) popupView.findViewById(ResourceUtils.getViewId("notificationPopupAnswerPhoneHandsFree", popupView.getContext()));
        ImageView muteRing = (ImageView) popupView.findViewById(ResourceUtils.getViewId("notificationPopupMuteRing", popupView.getContext()));
        answer.setVisibility(View.INVISIBLE);
        answerHandsFree.setVisibility(View.INVISIBLE);
        muteRing.setVisibility(View.INVISIBLE);
    }

    /**
     * Sets the controls for a ringing call: answer, hands-free answer, ring mute and hang-up are
     * shown, while the mic and volume controls are hidden.
     */
    private static void setupIncomingCall(final MyNotification myNotification, final ViewGroup popupView, Context c) {
        LinearLayout al = (LinearLayout) popupView.findViewById(ResourceUtils.getViewId("phoneActionsContainer", popupView.getContext()));
        al.setVisibility(View.VISIBLE);
        ImageView answer = (ImageView) popupView.findViewById(ResourceUtils.getViewId("notificationPopupAnswerPhone", popupView.getContext()));
        ImageView answerHandsFree = (ImageView) popupView.findViewById(ResourceUtils.getViewId("notificationPopupAnswerPhoneHandsFree", popupView.getContext()));
        final ImageView muteRing = (ImageView) popupView.findViewById(ResourceUtils.getViewId("notificationPopupMuteRing", popupView.getContext()));
        ImageView hangup = (ImageView) popupView.findViewById(ResourceUtils.getViewId("notificationPopupHangupPhone", popupView.getContext()));
        // Loaded once so that the ring-mute click can swap it in; nothing swaps the original icon
        // back.
        final Drawable selectedOffImage = c.getResources().getDrawable(ResourceUtils.getDrawableId("volume_off_selected", popupView.getContext()));
        final ImageView micOn = (ImageView) popupView.findViewById(ResourceUtils.getViewId("notificationPopupMicOn", popupView.getContext()));
        final ImageView micOff = (ImageView) popupView.findViewById(ResourceUtils.getViewId("notificationPopupMicOff", popupView.getContext()));
        ImageView volumeDown = (ImageView) popupView.findViewById(ResourceUtils.getViewId("notificationPopupVolumeDown", popupView.getContext()));
        ImageView volumeUp = (ImageView) popupView.findViewById(ResourceUtils.getViewId("notificationPopupVolumeUp", popupView.getContext()));

        answer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    NotificationDispatcher2.getInstance().sendAnswerPhone(myNotification.getDeviceId());
                    // After answering, the answer and mute buttons are blanked out, while the mic
                    // and volume controls stay hidden in this popup.
                    hideCallButtons(popupView);
                } catch (Throwable t) {
                }
            }
        });
        answerHandsFree.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    NotificationDispatcher2.getInstance().sendAnswerPhoneHandsFree(myNotification.getDeviceId());
                    hideCallButtons(popupView);
                } catch (Throwable t) {
                }
            }
        });
        muteRing.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    NotificationDispatcher2.getInstance().sendMutePhoneRing(myNotification.getDeviceId());
                    muteRing.setImageDrawable(selectedOffImage);
                } catch (Throwable t) {
                }
            }
        });
        hangup.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    NotificationDispatcher2.getInstance().removeView("phone.dialer");
                    NotificationDispatcher2.getInstance().sendHangUpPhone(myNotification.getDeviceId());
                } catch (Throwable t) {
                }
            }
        });
        micOn.setVisibility(View.GONE);
        micOff.setVisibility(View.GONE);
        volumeDown.setVisibility(View.GONE);
        volumeUp.setVisibility(View.GONE);
        answer.setVisibility(View.VISIBLE);
        answerHandsFree.setVisibility(View.VISIBLE);
        muteRing.setVisibility(View.VISIBLE);
        hangup.setVisibility(View.VISIBLE);
    }
}
