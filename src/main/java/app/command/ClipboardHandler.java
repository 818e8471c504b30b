/*
 * Applies clipboard text pushed from another device to this device. handleMessage runs under the
 * instance lock and pulls the sender id and the URL-encoded text out of the XML. It drops the
 * message if it carries the local device's id, if the sender's clipboard is rejected, or if the
 * text already matches the current clipboard; otherwise it either sets the clipboard at once or
 * asks the user first. The question appears as an alert dialog while the main activity is resumed
 * and as a notification otherwise. The strings, dialog theme and notification all read the context
 * stored by setContext.
 */
package app.command;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import app.text.StringReplacer;
import app.text.TextHelper;
import app.ui.ResourceUtils;
import app.util.Logger;

import java.net.Socket;
import java.net.URLDecoder;

import net.telrovex.activity.MainActivity;
import net.telrovex.clipboard.ClipboardController;
import net.telrovex.device.DeviceManager;
import net.telrovex.device.DeviceManager2;
import net.telrovex.setting.SettingsManager2;
import net.telrovex.theme.ThemeUtils;
import net.telrovex.utils.AppUtils;

public final class ClipboardHandler {

    /**
     * Created eagerly when the class loads, so getInstance always returns this same handler.
     */
    private final static ClipboardHandler INSTANCE = new ClipboardHandler();
    private final String TAG = ClipboardHandler.class.getName();
    /**
     * Serves only as the monitor for handleMessage, so messages given to this handler are
     * processed one at a time.
     */
    protected final StringBuilder LOCK = new StringBuilder();
    /**
     * Stays null until setContext receives a non-null context; afterwards it does not change.
     */
    protected Context context;

    private ClipboardHandler(){
    }

    public static ClipboardHandler getInstance(){
        return INSTANCE;
    }

    public void handleMessage(String xml, byte[] image, Socket socket){
        synchronized (LOCK) {
            try {
                // XML without the closing clipboard tag falls through and nothing happens.
                if (xml.contains("</clipboard>")) {
                    String senderDeviceId = TextHelper.substringBetween(xml, "<deviceId>", "</deviceId>");
                    // A message carrying this device's own id is ignored, so the device never
                    // prompts about its own clipboard.
                    if (senderDeviceId.equals(DeviceManager2.getInstance().getLocalDevice().getId())){
                        return;
                    }
                    if (DeviceManager.getInstance().isClipboardRejected(senderDeviceId)){
                        return;
                    }
                    // URL-decoding as UTF-8 turns, for example, "a%20b+c" into "a b c", because
                    // '+' also becomes a space.
                    final String text = URLDecoder.decode(TextHelper.substringBetween(xml, "<text>", "</text>"), "UTF-8");
                    String currentClipboardText = ClipboardController.getInstance().getPublicClipboardText();
                    // If the clipboard already holds the same text, nothing more is done and no
                    // prompt appears.
                    if (!text.equals(currentClipboardText)) {
                        boolean alwaysRejected = SettingsManager2.getInstance().getSettings().isClipboardAlwaysRejectUnauthorized();
                        boolean authorized = DeviceManager.getInstance().isAuthorized(senderDeviceId);
                        // This returns only when the sender is unauthorized and the always-reject
                        // setting is on; any other unauthorized sender goes on to the prompt.
                        if ((!authorized) && (alwaysRejected || authorized)) {
                            return;
                        }
                        // An unauthorized sender keeps false here and so always reaches the
                        // prompt; only an authorized sender can skip it.
                        boolean alwaysAccepted = false;
                        if (authorized) {
                            alwaysAccepted = DeviceManager.getInstance().isReceiveClipboard(senderDeviceId);
                        }
                        if (alwaysAccepted) {
                            ClipboardController.getInstance().setFromOther(text);
                            return;
                        }
                        final String title = ResourceUtils.getString("settings_clipboard_title", context);
                        String question = ResourceUtils.getString("clipboard_receive_question", context);
                        String deviceName = DeviceManager.getInstance().getDisplayName(senderDeviceId);
                        // "$1" in the question is replaced by the sender's display name, and "$2"
                        // is filled with the preview text further down.
                        question = StringReplacer.replaceAll(question, "$1", deviceName);
                        String messageText;
                        // A 30-character text is shown as its first 25 characters followed by "
                        // ..."; a text of 25 characters or fewer is shown whole.
                        if (text.length() > 25) {
                            messageText = text.substring(0, 25) + " ...";
                        } else {
                            messageText = text;
                        }
                        final String dialogMessage = StringReplacer.replaceAll(question, "$2", messageText);
                        MainActivity activity = AppUtils.getMainActivity();
                        // The dialog needs a resumed activity. The builder is posted to the UI
                        // thread because Android dialogs must be created there, and handleMessage
                        // is not assumed to run on it.
                        if ((activity != null) && (activity.resumed)) {
                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    new AlertDialog.Builder(activity, ThemeUtils.getDialogTheme(context))
                                            .setTitle(title)
                                            .setMessage(dialogMessage)
                                            .setPositiveButton(ResourceUtils.getString("accept", context),
                                                    new DialogInterface.OnClickListener() {
                                                        @Override
                                                        public void onClick(DialogInterface dialog, int whichButton) {
                                                            // Accepting stores the full decoded text, not the
                                                            // shortened preview shown in the message.
                                                            ClipboardController.getInstance().setFromOther(text);
                                                        }
                                                    })
                                            .setNegativeButton(ResourceUtils.getString("reject", context),
                                                    new DialogInterface.OnClickListener() {
                                                        // Rejecting does nothing beyond dismissing the
                                                        // dialog, so the clipboard keeps its current
                                                        // contents.
                                                        @Override
                                                        public void onClick(DialogInterface dialog, int whichButton) {
                                                        }
                                                    })
                                            .setIcon(android.R.drawable.ic_dialog_info)
                                            .show();
                                }
                            });
                        } else {
                            // The notification shows the same title and preview, and it also
                            // receives the full text as its last argument.
                            AppUtils.showClipboardNotification(context, title, title, dialogMessage, text);
                        }
                    }
                }
            } catch (Throwable exc) {
                // Any failure, including a malformed message, is logged and swallowed; leaving the
                // synchronized block releases the lock.
                Logger.error(TAG, "digest", exc);
            }
        }
    }

    /**
     * Only the first non-null context is kept; later calls are ignored.
     */
    public void setContext(Context context) {
        if (this.context == null) {
            this.context = context;
        }
    }

}
