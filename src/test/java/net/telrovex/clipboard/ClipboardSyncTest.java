package net.telrovex.clipboard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import app.protocol.messages.ClipboardMessage;
import app.ui.ResourceUtils;
import net.telrovex.autostart.MyBroadcastReceiver;
import net.telrovex.device.Device;
import net.telrovex.device.DeviceManager;
import net.telrovex.setting.Setting;
import net.telrovex.setting.SettingsManager2;
import net.telrovex.testing.AppTest;
import net.telrovex.testing.Peer;

import org.junit.After;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Clipboard between devices. The first test (by name) needs the
 * clipboard listener the app registered at start, which Robolectric drops after each test.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ClipboardSyncTest extends AppTest {

    private static Setting settings() {
        return SettingsManager2.getInstance().getSettings();
    }

    private static ClipboardManager clipboard() {
        return (ClipboardManager) RuntimeEnvironment.getApplication().getSystemService(Context.CLIPBOARD_SERVICE);
    }

    private static String clipText() {
        ClipData clip = clipboard().getPrimaryClip();
        return clip == null ? null : String.valueOf(clip.getItemAt(0).getText());
    }

    @After
    public void resetSettings() {
        settings().setClipboardWithoutPromptAuthorized(false);
        settings().setClipboardAlwaysRejectUnauthorized(false);
    }

    @Test
    public void aLocalClipboardChangeGoesToDevicesSetToReceiveIt() throws Exception {
        Peer pc = trustedPeer("Clip PC", "4");
        DeviceManager.getInstance().setSendClipboard(pc.id, true);
        Peer quiet = trustedPeer("Quiet PC", "4");
        clipboard().setPrimaryClip(ClipData.newPlainText("t", "Door code 4711"));
        assertTrue(awaitPacket(pc, "<clipboard>").contains("Door+code+4711"));
        idle(500);
        assertNull(quiet.find("<clipboard>"));
    }

    @Test
    public void sendFromTheDeviceRowAsksFirstAndAnOfflineDeviceGetsTheMessage() throws Exception {
        Peer pc = trustedPeer("Row PC", "4");
        clipboard().setPrimaryClip(ClipData.newPlainText("t", "Parcel 42"));
        sendButton("Row PC").performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull("the confirmation", dialog);
        String question = String.valueOf(shadowOf(dialog).getMessage());
        assertTrue(question, question.contains("Row PC") && question.contains("Parcel 42"));
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(awaitPacket(pc, "<clipboard>").contains("Parcel+42"));

        // allowed without asking: the last private clip goes at once
        settings().setClipboardWithoutPromptAuthorized(true);
        ClipboardController.getInstance().addClip("Private note");
        ClipboardController.getInstance().sendPrivate(DeviceManager.getInstance().findDevice(pc.id), activity);
        assertTrue(awaitPacket(pc, "Private+note").contains("<clipboard>"));

        Device device = DeviceManager.getInstance().findDevice(pc.id);
        device.setOnline(false);
        sendButton("Row PC").performClick();
        assertEquals(ResourceUtils.getString("clipboard_send_offline", activity), ShadowToast.getTextOfLatestToast());
        device.setOnline(true);
    }

    @Test
    public void receivedClipboardSetWhenAlwaysAcceptedAskedOrNotifiedOtherwiseRejectedPerSettings() throws Exception {
        Peer trusted = trustedPeer("Accepted PC", "4");
        DeviceManager.getInstance().setReceiveClipboard(trusted.id, true);
        trusted.relay(new ClipboardMessage("From trusted", trusted.id, activity).buildPacket());
        waitUntil("the clipboard is set", () -> "From trusted".equals(clipText()));

        DeviceManager.getInstance().setReceiveClipboard(trusted.id, false);
        trusted.relay(new ClipboardMessage("Refused text", trusted.id, activity).buildPacket());
        idle(1000);
        assertEquals("From trusted", clipText());

        Peer stranger = onlinePeer("Stranger PC", "4");
        stranger.relay(new ClipboardMessage("Stranger text", stranger.id, activity).buildPacket());
        waitUntil("the accept dialog", () -> ShadowAlertDialog.getLatestAlertDialog() != null
                && String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage()).contains("Stranger text"));
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitUntil("accepting sets the clipboard", () -> "Stranger text".equals(clipText()));

        settings().setClipboardAlwaysRejectUnauthorized(true);
        stranger.relay(new ClipboardMessage("Always rejected", stranger.id, activity).buildPacket());
        idle(1000);
        assertEquals("Stranger text", clipText());
        settings().setClipboardAlwaysRejectUnauthorized(false);

        controller.pause();
        stranger.relay(new ClipboardMessage("While away", stranger.id, activity).buildPacket());
        waitUntil("a notification asks instead", () -> activeNotification("While away") != null);
        Notification.Action accept = activeNotification("While away").getNotification().actions[0];
        assertEquals(ResourceUtils.getString("accept", activity), String.valueOf(accept.title));
        new MyBroadcastReceiver().onReceive(activity, shadowOf(accept.actionIntent).getSavedIntent());
        waitUntil("accepting from the notification sets the clipboard", () -> "While away".equals(clipText()));
        controller.resume();
    }

    /** The send-clipboard button of the device's row in the main screen's device list. */
    private View sendButton(String name) {
        View[] found = new View[1];
        waitUntil("the row of " + name, () -> {
            View root = activity.getWindow().getDecorView();
            root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
            root.layout(0, 0, 1080, 1920);
            found[0] = find(root, name);
            return found[0] != null;
        });
        return found[0];
    }

    private View find(View v, String name) {
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            TextView label = g.findViewById(ResourceUtils.getViewId("deviceAuthorizedName", activity));
            View button = g.findViewById(ResourceUtils.getViewId("deviceAuthorizedSendClipboard", activity));
            if (label != null && button != null && name.contentEquals(label.getText()) && g.getParent() instanceof androidx.recyclerview.widget.RecyclerView) {
                return button;
            }
            for (int i = 0; i < g.getChildCount(); i++) {
                View hit = find(g.getChildAt(i), name);
                if (hit != null) {
                    return hit;
                }
            }
        }
        return null;
    }
}
