package net.telrovex.message;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import java.net.URLEncoder;
import java.util.List;
import java.util.UUID;

import app.protocol.messages.Authorized;
import app.protocol.messages.MessageReplyMessage;
import app.protocol.messages.SendMeMessages;
import app.ui.ResourceUtils;
import net.telrovex.activity.MessagesController;
import net.telrovex.device.Device;
import net.telrovex.device.DeviceManager;
import net.telrovex.setting.SettingsManager2;
import net.telrovex.testing.AppTest;
import net.telrovex.testing.Peer;
import net.telrovex.utils.Constants;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Sending, receiving, receipts, resending and the list actions of messages. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MessagesTest extends AppTest {

    private MessagesController messages() {
        waitUntil("the messages tab is ready", () -> activity.getMainScreen().getMessagesContent() != null);
        return activity.getMainScreen().getMessagesContent();
    }

    /** Types text, picks the receiver entry with that id in the spinner and presses send. */
    private void typeAndSend(String text, String receiverId) {
        messages();
        Spinner spinner = activity.findViewById(ResourceUtils.getViewId("messageDeviceSpinner", activity));
        int position = -1;
        for (int i = 0; i < spinner.getAdapter().getCount(); i++) {
            if (receiverId.equals(((Device) spinner.getAdapter().getItem(i)).getId())) {
                position = i;
            }
        }
        assertTrue("the spinner lists " + receiverId, position >= 0);
        spinner.setSelection(position);
        ((EditText) activity.findViewById(ResourceUtils.getViewId("messageEditText", activity))).setText(text);
        activity.findViewById(ResourceUtils.getViewId("messageSend", activity)).performClick();
        idle(200);
    }

    private static String messageXml(Peer peer, String id, String text) throws Exception {
        return "<message><id>" + id + "</id><deviceId>" + peer.id + "</deviceId><deviceName>" + peer.name
                + "</deviceName><text>" + URLEncoder.encode(text, "UTF-8") + "</text><time>" + System.currentTimeMillis()
                + "</time></message>";
    }

    private static void yes() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull("a confirmation shows", dialog);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(300);
    }

    @Test
    public void a_withNoSuitableReceiverTheToastShowsAndNothingIsSent() throws Exception {
        int before = MessageManager.getInstance().getMessages().size();
        typeAndSend("nobody hears this", "" + Constants.DeviceListFilter.AUTH_ONLINE.getCode());
        assertEquals(ResourceUtils.getString("message_device_no_suitable_device_found", activity), ShadowToast.getTextOfLatestToast());
        assertEquals(before, MessageManager.getInstance().getMessages().size());
    }

    @Test
    public void b_textGoesToOneDeviceToAFilterAndToMe() throws Exception {
        Peer a = trustedPeer("Phone A", "2");
        Peer b = trustedPeer("Laptop B", "4");
        typeAndSend("to a only", a.id);
        assertTrue(awaitPacket(a, "<message>").contains(URLEncoder.encode("to a only", "UTF-8")));
        MyMessage sent = stored("to a only");
        assertNotNull(sent);
        assertEquals(a.id, sent.getReceiverDeviceIdList().get(0));
        waitUntil("the list shows it", () -> ((androidx.recyclerview.widget.RecyclerView) activity.findViewById(
                ResourceUtils.getViewId("messagesRecycler", activity))).getAdapter().getItemCount()
                == MessageManager.getInstance().getMessages().size());

        // the dropdown row of a device, reusing the separator's row, is shown at its full height
        Spinner spinner = activity.findViewById(ResourceUtils.getViewId("messageDeviceSpinner", activity));
        int separator = 0;
        while (!"".equals(((Device) spinner.getAdapter().getItem(separator)).getId())) {
            separator++;
        }
        TextView row = (TextView) spinner.getAdapter().getDropDownView(separator + 1,
                spinner.getAdapter().getDropDownView(separator, null, spinner), spinner);
        assertTrue(row.getMaxHeight() != 1);

        typeAndSend("to trusted online", "" + Constants.DeviceListFilter.AUTH_ONLINE.getCode());
        String encoded = URLEncoder.encode("to trusted online", "UTF-8");
        awaitPacket(a, encoded);
        awaitPacket(b, encoded);

        typeAndSend("note to self", "" + Constants.DeviceListFilter.ME.getCode());
        MyMessage mine = stored("note to self");
        assertNotNull(mine);
        assertTrue(mine.isSend());
        idle(500);
        assertNull(a.find("note+to+self"));

        // the keyboard's Done action sends too; it comes with no key event
        EditText box = activity.findViewById(ResourceUtils.getViewId("messageEditText", activity));
        box.setText("done from the keyboard");
        box.onEditorAction(EditorInfo.IME_ACTION_DONE);
        idle(200);
        assertNotNull(stored("done from the keyboard"));
    }

    @Test
    public void c_aTrustedDevicesMessageIsStoredReceiptedAndNotifiedWhenNoScreenIsInFront() throws Exception {
        Peer peer = trustedPeer("Tablet C", "2");
        controller.pause().stop();
        String id = "m" + UUID.randomUUID();
        peer.send(messageXml(peer, id, "hello from c"));
        waitUntil("the message is stored", () -> stored("hello from c") != null);
        assertEquals(peer.id, stored("hello from c").getDeviceId());
        assertTrue(awaitPacket(peer, "<messageReply>").contains("<id>" + id + "</id>"));
        NotificationManager nm = (NotificationManager) appContext().getSystemService(Context.NOTIFICATION_SERVICE);
        waitUntil("a notification is posted", () -> shadowOf(nm).getAllNotifications().stream().anyMatch(
                n -> "hello from c".equals(String.valueOf(n.extras.getCharSequence("android.text")))));
        controller.restart().resume();
    }

    @Test
    public void d_othersAreHeardOnlyWithMessagesFromAllAndRepeatsOrBannedNever() throws Exception {
        Peer other = onlinePeer("Stranger D", "4");
        SettingsManager2.getInstance().getSettings().setMessagesFromAll(false);
        other.send(messageXml(other, "d1" + other.id, "unasked"));
        awaitPacket(other, "<messageReply>");
        assertNull(stored("unasked"));

        SettingsManager2.getInstance().getSettings().setMessagesFromAll(true);
        String id = "d2" + other.id;
        other.send(messageXml(other, id, "now heard"));
        waitUntil("the message is stored", () -> stored("now heard") != null);
        int size = MessageManager.getInstance().getMessages().size();
        other.send(messageXml(other, id, "now heard"));
        waitUntil("the repeat is receipted", () -> other.count(p -> p.contains("<id>" + id + "</id>")) == 2);
        assertEquals(size, MessageManager.getInstance().getMessages().size());

        Peer banned = onlinePeer("Banned D", "4");
        DeviceManager.getInstance().ban(DeviceManager.getInstance().findDevice(banned.id));
        banned.send(messageXml(banned, "d3" + banned.id, "from the banned"));
        awaitPacket(banned, "<messageReply>");
        assertNull(stored("from the banned"));

        Peer unlisted = new Peer("Unlisted D", "4");
        unlisted.shareKeys();
        unlisted.send(messageXml(unlisted, "d4" + unlisted.id, "from a device not listed yet"));
        waitUntil("the message is stored", () -> stored("from a device not listed yet") != null);
        SettingsManager2.getInstance().getSettings().setMessagesFromAll(false);
    }

    @Test
    public void e_aReceiptMarksTheMessageSentAndDropsItFromTheQueue() throws Exception {
        Peer peer = trustedPeer("Phone E", "2");
        assertTrue(MessageManager.getInstance().sendMessage("please confirm", peer.id));
        awaitPacket(peer, "please+confirm");
        MyMessage message = stored("please confirm");
        assertFalse(message.isSend());
        assertTrue(MessageManager.getInstance().waitingMessages.containsKey(message.getId()));
        peer.relay(new MessageReplyMessage(message.getId(), peer.id, appContext()).toBytes());
        waitUntil("the message is marked sent", message::isSend);
        waitUntil("the queue drops it", () -> !MessageManager.getInstance().waitingMessages.containsKey(message.getId()));
    }

    @Test
    public void f_aQueuedMessageGoesOutWhenTheDeviceComesOnlineOnSendMeMessagesAndOnAuthorized() throws Exception {
        Peer peer = trustedPeer("Laptop F", "4");
        DeviceManager.getInstance().findDevice(peer.id).setOnline(false);
        assertTrue(MessageManager.getInstance().sendMessage("wait for me", peer.id));
        idle(500);
        assertNull(peer.find("wait+for+me"));

        peer.ping();
        waitUntil("sent when online", () -> peer.count(p -> p.contains("wait+for+me")) == 1);
        peer.relay(new SendMeMessages(peer.id, appContext()).buildPacket());
        waitUntil("sent on sendMeMessages", () -> peer.count(p -> p.contains("wait+for+me")) == 2);
        peer.relay(new Authorized(peer.id, appContext()).buildPacket());
        waitUntil("sent on authorized", () -> peer.count(p -> p.contains("wait+for+me")) == 3);
    }

    @Test
    public void g_listActionsOnTheMainScreen() throws Exception {
        Peer peer = trustedPeer("Phone G", "2");
        MessagesController controller = messages();
        MessageManager manager = MessageManager.getInstance();
        String me = "" + Constants.DeviceListFilter.ME.getCode();
        manager.sendMessage("g first", me);
        manager.sendMessage("g second", me);
        net.telrovex.file.MyFile file = new net.telrovex.file.MyFile();
        file.setDeviceId(peer.id);
        file.setFileName("g.txt");
        file.setSize(3);
        file.setTotalSize(-1);
        manager.addReceivedFile(file);
        net.telrovex.notification.MyNotification notification = new net.telrovex.notification.MyNotification();
        notification.setDeviceId(peer.id);
        notification.setAppName("Mail");
        notification.setTitle("g notification");
        manager.addNotification(notification, false);
        idle(300);
        MessageListAdapter adapter = (MessageListAdapter) ((androidx.recyclerview.widget.RecyclerView) activity.findViewById(
                ResourceUtils.getViewId("messagesRecycler", activity))).getAdapter();

        select(adapter, "g first");
        activity.findViewById(ResourceUtils.getViewId("copyMessageButton", activity)).performClick();
        idle(300);
        android.content.ClipboardManager clipboard = (android.content.ClipboardManager) appContext().getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("g first", String.valueOf(clipboard.getPrimaryClip().getItemAt(0).getText()));
        assertTrue("the copy clears the selection", controller.getSelectedIds().isEmpty());

        select(adapter, "g first");
        activity.findViewById(ResourceUtils.getViewId("shareMessageButton", activity)).performClick();
        idle(300);
        android.content.Intent shared = shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertNotNull("a share intent starts", shared);

        select(adapter, "g first");
        typeAndSend("", peer.id);
        yes();
        awaitPacket(peer, "g+first");

        manager.setPinned(stored("g second"), true);
        long copies = manager.getMessages().stream().filter(m -> "g first".equals(m.getText())).count();
        assertEquals("the forward is listed too", 2, copies);
        select(adapter, "g first");
        activity.findViewById(ResourceUtils.getViewId("deleteMessageButton", activity)).performClick();
        idle(200);
        yes();
        assertEquals(1, manager.getMessages().stream().filter(m -> "g first".equals(m.getText())).count());

        String path = manager.getMessages().stream().filter(MyMessage::isFile).reduce((x, y) -> y).get().getText();
        controller.confirmDeleteNonText(activity);
        yes();

        assertNull(stored(path));
        controller.confirmDeleteNotifications(activity);
        yes();
        assertNull(stored("g notification"));
        controller.confirmDeleteAll(activity);
        yes();
        assertNotNull("the pinned message stays", stored("g second"));
        assertNull(stored("g first"));
    }

    @Test
    public void h_deleteAllOnTheDeviceScreenRemovesOnlyThatDevicesMessages() throws Exception {
        Peer mine = trustedPeer("Phone H", "2");
        Peer other = trustedPeer("Laptop H", "4");
        MessageManager.getInstance().sendMessage("h for mine", mine.id);
        MessageManager.getInstance().sendMessage("h for other", other.id);
        android.content.Intent intent = new android.content.Intent(appContext(), net.telrovex.activity.DeviceActivity.class);
        intent.putExtra("deviceId", mine.id);
        net.telrovex.activity.DeviceActivity screen = org.robolectric.Robolectric.buildActivity(
                net.telrovex.activity.DeviceActivity.class, intent).setup().get();
        waitUntil("the device's messages tab is ready", () -> screen.getTabsController().getMessagesTab() != null
                && screen.getTabsController().getMessagesTab().getMessageHelper() != null);
        screen.getTabsController().getMessagesTab().getMessageHelper().confirmDeleteAll(screen);
        yes();
        assertNull(stored("h for mine"));
        assertNotNull(stored("h for other"));
    }

    @Test
    public void i_aMessageToSeveralLeavesTheQueueOnlyOnceAllConfirmedAndGoesAgainOnlyToTheRest() throws Exception {
        Peer a = trustedPeer("Phone IA", "2");
        Peer b = trustedPeer("Phone IB", "2");
        assertTrue(MessageManager.getInstance().sendMessage("to both i", "" + Constants.DeviceListFilter.AUTH_ONLINE.getCode()));
        awaitPacket(a, "to+both+i");
        awaitPacket(b, "to+both+i");
        MyMessage message = stored("to both i");
        a.relay(new MessageReplyMessage(message.getId(), a.id, appContext()).toBytes());
        waitUntil("a leaves the receivers", () -> !((List<?>) MessageManager.getInstance().waitingMessages.get(message.getId())
                .get("device_list")).contains(a.id));
        assertTrue("still queued for b", MessageManager.getInstance().waitingMessages.containsKey(message.getId()));
        a.relay(new SendMeMessages(a.id, appContext()).buildPacket());
        b.relay(new SendMeMessages(b.id, appContext()).buildPacket());
        waitUntil("b gets it again", () -> b.count(p -> p.contains("to+both+i")) == 2);
        assertEquals(1, a.count(p -> p.contains("to+both+i")));
    }

    private void select(MessageListAdapter adapter, String text) {
        androidx.recyclerview.widget.RecyclerView recycler = activity.findViewById(ResourceUtils.getViewId("messagesRecycler", activity));
        int position = -1;
        for (int i = 0; i < adapter.getItemCount(); i++) {
            recycler.scrollToPosition(i);
            idle(50);
            androidx.recyclerview.widget.RecyclerView.ViewHolder holder = recycler.findViewHolderForAdapterPosition(i);
            if (holder != null && ((MessageListAdapter.MessageViewHolder) holder).messageText.getText().toString().equals(text)) {
                position = i;
                holder.itemView.performLongClick();
                break;
            }
        }
        assertTrue("the list shows " + text, position >= 0);
        idle(100);
    }
}
