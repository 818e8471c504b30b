package net.telrovex.file;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;
import java.util.UUID;

import androidx.recyclerview.widget.RecyclerView;

import app.protocol.messages.FileAcceptedMessage;
import app.protocol.messages.FileCanceledMessage;
import app.protocol.messages.FileInfoMessage;
import app.protocol.messages.FileRejectedMessage;
import app.text.TextHelper;
import app.ui.ResourceUtils;
import net.telrovex.activity.ShareController;
import net.telrovex.activity.ShareListenerActivity;
import net.telrovex.device.DeviceManager;
import net.telrovex.message.MessageManager;
import net.telrovex.message.MyMessage;
import net.telrovex.network.ConnectionServer;
import net.telrovex.testing.AppTest;
import net.telrovex.testing.Peer;
import net.telrovex.utils.AppUtils;
import net.telrovex.utils.CryptoUtils;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

/** Sending, receiving, accepting, rejecting and cancelling files, and sharing to devices. */
public class FilesTest extends AppTest {

    private static byte[] bytes(int size) {
        byte[] data = new byte[size];
        new Random(size).nextBytes(data);
        return data;
    }

    private static File write(File dir, String name, byte[] data) throws Exception {
        dir.mkdirs();
        File file = new File(dir, name);
        Files.write(file.toPath(), data);
        return file;
    }

    private static File outside() throws Exception {
        return Files.createTempDirectory("tmsg").toFile();
    }

    /** Waits for the offer of the file named name and returns its file id. */
    private static String awaitOffer(Peer peer, String name) {
        String offer = awaitPacket(peer, "<fileName>" + name + "</fileName><elements>");
        return TextHelper.substringBetween(offer, "<fileId>", "</fileId>");
    }

    private static MyFile fileId(String id) {
        MyFile file = new MyFile();
        file.setFileId(id);
        return file;
    }

    private static void accept(Peer peer, String fileId) throws Exception {
        peer.relay(new FileAcceptedMessage(fileId(fileId), peer.id, appContext()).toBytes());
    }

    /** The data the peer got in the parts of one transfer, in order. */
    private static byte[] partsOf(Peer peer, String fileId, String fileName) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        List<String> packets = peer.received();
        List<byte[]> data = peer.receivedData();
        for (int i = 0; i < packets.size(); i++) {
            if (packets.get(i).contains("<fileSend><fileId>" + fileId + "</fileId>")
                    && packets.get(i).contains("<fileName>" + fileName + "</fileName>")) {
                out.write(data.get(i));
            }
        }
        return out.toByteArray();
    }

    private static Notification notification(String text) {
        NotificationManager nm = (NotificationManager) appContext().getSystemService(Context.NOTIFICATION_SERVICE);
        for (Notification n : shadowOf(nm).getAllNotifications()) {
            String all = n.extras.getCharSequence(Notification.EXTRA_TEXT) + "|" + n.extras.getCharSequence(Notification.EXTRA_BIG_TEXT);
            if (all.contains(text)) {
                return n;
            }
        }
        return null;
    }

    private static void press(Notification n, String label) throws Exception {
        for (Notification.Action action : n.actions) {
            if (label.equals(String.valueOf(action.title))) {
                action.actionIntent.send();
                idle(300);
                return;
            }
        }
        throw new AssertionError("no button " + label);
    }

    private static MyFile offer(String name, int size) {
        MyFile file = new MyFile();
        file.setFileId("f" + UUID.randomUUID().toString().replace("-", ""));
        file.setPath("");
        file.setFileName(name);
        file.setElements(1);
        file.setSize(size);
        file.setTotalSize(-1);
        return file;
    }

    /** The peer's parts of one file on one connection, as a sender writes them; reads an ack per part. */
    private static void sendParts(Peer peer, MyFile file, String path, String name, byte[] data) throws Exception {
        int parts = Math.max(1, (data.length + 245759) / 245760);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int part = 1; part <= parts; part++) {
            byte[] piece = Arrays.copyOfRange(data, (part - 1) * 245760, Math.min(data.length, part * 245760));
            byte[] encrypted = CryptoUtils.encrypt(peer.keys, piece);
            String xml = "<fileSend><fileId>" + file.getFileId() + "</fileId><path>" + path + "</path><fileName>" + name
                    + "</fileName><element>1</element><size>" + data.length + "</size><part>" + part + "</part><parts>" + parts
                    + "</parts><phoneNumber></phoneNumber><dataSize>" + encrypted.length + "</dataSize><deviceId>" + peer.id
                    + "</deviceId><deviceName>" + peer.name + "</deviceName><time>" + System.currentTimeMillis() + "</time></fileSend>";
            out.write(Peer.container(peer.id, CryptoUtils.encrypt(peer.keys, xml.getBytes(StandardCharsets.UTF_8))));
            out.write(encrypted);
        }
        try (Socket socket = new Socket(InetAddress.getLoopbackAddress(), ConnectionServer.getInstance().getPort())) {
            socket.setSoTimeout(15000);
            OutputStream output = socket.getOutputStream();
            output.write(out.toByteArray());
            output.flush();
            InputStream input = socket.getInputStream();
            for (int i = 0; i < parts && input.read() != -1; i++) {
                // one ack a part
            }
        }
    }

    @Test
    public void aPickedFileIsOfferedSentInPartsAfterAcceptanceShownAndListed() throws Exception {
        Peer peer = trustedPeer("Laptop S", "4");
        byte[] data = bytes(300000);
        File file = write(outside(), "picked.bin", data);
        FileTransferManager.getInstance().sendFile(file, new ArrayList<>(List.of(peer.id)), 1, 1);
        String id = awaitOffer(peer, "picked.bin");
        assertNotNull("the sending notification shows", notification("picked.bin"));
        accept(peer, id);
        waitUntil("both parts arrive", () -> {
            try {
                return Arrays.equals(data, partsOf(peer, id, "picked.bin"));
            } catch (Exception e) {
                return false;
            }
        });
        String finished = ResourceUtils.getString("sending_file_finished_text", appContext()).replace("$1", "picked.bin");
        waitUntil("the end shows", () -> notification(finished.substring(0, finished.indexOf("$2"))) != null);
        MyMessage entry = null;
        for (MyMessage m : new ArrayList<>(MessageManager.getInstance().getMessages())) {
            if (file.getAbsolutePath().equals(m.getText())) {
                entry = m;
            }
        }
        assertNotNull("the message list has the file", entry);
        assertTrue(entry.isFile());
        MyMessage listed = entry;
        waitUntil("the entry is marked sent", listed::isSend);
    }

    @Test
    public void aFolderAndSeveralFilesGoOneAfterAnother() throws Exception {
        Peer peer = trustedPeer("Laptop M", "4");
        File base = outside();
        File folder = new File(base, "album");
        byte[] one = bytes(1000);
        byte[] two = bytes(2000);
        write(new File(folder, "sub"), "one.bin", one);
        write(folder, "two.bin", two);
        byte[] three = bytes(3000);
        File single = write(base, "three.bin", three);
        ShareController.sendFilesViaBroadcast(new ArrayList<>(List.of(peer.id)),
                new ArrayList<>(List.of(folder.getAbsolutePath(), single.getAbsolutePath())), activity);
        idle(200);
        String folderOffer = awaitPacket(peer, "<path>album</path>");
        assertTrue(folderOffer.contains("<elements>2</elements>"));
        String folderId = TextHelper.substringBetween(folderOffer, "<fileId>", "</fileId>");
        idle(1500);
        assertNull("the next file waits for the folder", peer.find("<fileName>three.bin</fileName><elements>"));
        accept(peer, folderId);
        waitUntil("the folder's files arrive", () -> {
            try {
                return Arrays.equals(one, partsOf(peer, folderId, "one.bin")) && Arrays.equals(two, partsOf(peer, folderId, "two.bin"));
            } catch (Exception e) {
                return false;
            }
        });
        assertNotNull(peer.find("<path>sub/</path><fileName>one.bin</fileName>"));
        String fileId = awaitOffer(peer, "three.bin");
        accept(peer, fileId);
        waitUntil("the single file arrives", () -> {
            try {
                return Arrays.equals(three, partsOf(peer, fileId, "three.bin"));
            } catch (Exception e) {
                return false;
            }
        });
    }

    @Test
    public void aRejectedOfferEndsWithItsNotificationAndCancelSendsFileCanceled() throws Exception {
        Peer peer = trustedPeer("Phone R", "2");
        File dir = outside();
        FileTransferManager.getInstance().sendFile(write(dir, "refused.bin", bytes(500)), new ArrayList<>(List.of(peer.id)), 1, 1);
        String refused = awaitOffer(peer, "refused.bin");
        peer.relay(new FileRejectedMessage(fileId(refused), peer.id, appContext()).toBytes());
        waitUntil("the rejection shows", () -> notification(ResourceUtils.getString("sending_file_cancelled_receiver", appContext())
                .replace("$1", "Phone R")) != null);
        assertTrue(FileTransferManager.getInstance().isReadyToSend(refused));

        // 98 parts: Cancel is tapped while they are still in flight
        FileTransferManager.getInstance().sendFile(write(dir, "stopped.bin", bytes(24000000)), new ArrayList<>(List.of(peer.id)), 1, 1);
        String stopped = awaitOffer(peer, "stopped.bin");
        accept(peer, stopped);
        waitUntil("the first part arrives", () -> peer.find("<fileSend><fileId>" + stopped) != null);
        press(notification("stopped.bin"), ResourceUtils.getString("cancel", appContext()));
        assertTrue(awaitPacket(peer, "<fileCanceled>").contains(stopped));
        idle(3000);
        assertTrue("parts were in flight", peer.count(p -> p.contains("<fileSend><fileId>" + stopped)) < 98);
        assertNull("no notification for the cancelled send", notification("stopped.bin"));
    }

    @Test
    public void anOfferWithAutoAcceptIsWrittenUnderTheReceiveFolderWithTheSameBytes() throws Exception {
        Peer peer = trustedPeer("Laptop A", "4");
        DeviceManager.getInstance().setAutoFileIn(peer.id, true);
        byte[] data = bytes(300000);
        MyFile file = offer("incoming.bin", data.length);
        peer.relay(new FileInfoMessage(file, peer.id, appContext()).toBytes());
        assertTrue(awaitPacket(peer, "<fileAccepted>").contains(file.getFileId()));
        sendParts(peer, file, "", "incoming.bin", data);
        File written = new File(AppUtils.getReceiveDirPath("incoming.bin", false, appContext()), "incoming.bin");
        waitUntil("the file is written", () -> written.length() == data.length);
        assertArrayEquals(data, Files.readAllBytes(written.toPath()));
        waitUntil("the list has it", () -> new ArrayList<>(MessageManager.getInstance().getMessages()).stream()
                .anyMatch(m -> written.getAbsolutePath().equals(new File(m.getText()).getAbsolutePath())));
    }

    @Test
    public void withoutAutoAcceptTheDialogAcceptsAndTheNotificationRejects() throws Exception {
        Peer peer = trustedPeer("Phone D", "2");
        MyFile first = offer("asked.bin", 10);
        peer.relay(new FileInfoMessage(first, peer.id, appContext()).toBytes());
        waitUntil("the dialog shows", () -> ShadowAlertDialog.getLatestAlertDialog() != null
                && ShadowAlertDialog.getLatestAlertDialog().isShowing());
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(awaitPacket(peer, "<fileAccepted>").contains(first.getFileId()));

        controller.pause().stop();
        MyFile second = offer("later.bin", 10);
        peer.relay(new FileInfoMessage(second, peer.id, appContext()).toBytes());
        waitUntil("the incoming notification shows", () -> notification("later.bin") != null);
        press(notification("later.bin"), ResourceUtils.getString("reject", appContext()));
        assertTrue(awaitPacket(peer, "<fileRejected>").contains(second.getFileId()));
        controller.restart().resume();
    }

    @Test
    public void aNameThatClimbsOutOfTheReceiveFolderIsRefused() throws Exception {
        Peer peer = trustedPeer("Laptop X", "4");
        DeviceManager.getInstance().setAutoFileIn(peer.id, true);
        MyFile file = offer("climb.bin", 5);
        peer.relay(new FileInfoMessage(file, peer.id, appContext()).toBytes());
        awaitPacket(peer, "<fileAccepted>");
        sendParts(peer, file, "../../", "climb.bin", bytes(5));
        assertTrue(awaitPacket(peer, "<fileRejected>").contains(file.getFileId()));
        File receive = new File(AppUtils.getReceiveDirPath("climb.bin", false, appContext()));
        assertFalse(new File(receive, "../../climb.bin").exists());
        assertFalse(FileReceiveManager.getInstance().isReceiving(file.getFileId()));
    }

    @Test
    public void fileCanceledFromTheSenderStopsReceivingAndSaysSo() throws Exception {
        Peer peer = trustedPeer("Phone Q", "2");
        DeviceManager.getInstance().setAutoFileIn(peer.id, true);
        MyFile file = offer("halted.bin", 300000);
        peer.relay(new FileInfoMessage(file, peer.id, appContext()).toBytes());
        awaitPacket(peer, "<fileAccepted>");
        assertTrue(FileReceiveManager.getInstance().isReceiving(file.getFileId()));
        peer.relay(new FileCanceledMessage(fileId(file.getFileId()), peer.id, appContext()).toBytes());
        waitUntil("receiving stops", () -> !FileReceiveManager.getInstance().isReceiving(file.getFileId()));
        assertNotNull(notification(ResourceUtils.getString("receiving_file_cancelled_sender", appContext()).replace("$1", "Phone Q")));
    }

    @Test
    public void anOfferFromAnUntrustedDeviceIsIgnoredUnlessFilesFromAll() throws Exception {
        Peer stranger = onlinePeer("Stranger U", "4");
        MyFile file = offer("unasked.bin", 10);
        stranger.relay(new FileInfoMessage(file, stranger.id, appContext()).toBytes());
        idle(1500);
        assertFalse(FileReceiveManager.getInstance().isReceiving(file.getFileId()));
        assertNull(notification("unasked.bin"));
        assertNull(stranger.find("<fileAccepted>"));
    }

    @Test
    public void anUntrustedReceiverGetsTheSameBytesPartByPartWithAcks() throws Exception {
        Peer stranger = onlinePeer("Stranger T", "4");
        byte[] data = bytes(500000);
        FileTransferManager.getInstance().sendFile(write(outside(), "acked.bin", data), new ArrayList<>(List.of(stranger.id)), 1, 1);
        String id = awaitOffer(stranger, "acked.bin");
        accept(stranger, id);
        waitUntil("all three parts arrive", () -> {
            try {
                return Arrays.equals(data, partsOf(stranger, id, "acked.bin"));
            } catch (Exception e) {
                return false;
            }
        });
    }

    @Test
    public void anEmptyFileStillGoesAsOnePartAndAFileForAnOfflineDeviceIsNotOffered() throws Exception {
        Peer peer = trustedPeer("Laptop E", "4");
        File dir = outside();
        FileTransferManager.getInstance().sendFile(write(dir, "empty.bin", new byte[0]), new ArrayList<>(List.of(peer.id)), 1, 1);
        accept(peer, awaitOffer(peer, "empty.bin"));
        assertTrue(awaitPacket(peer, "<fileName>empty.bin</fileName><element>").contains("<part>1</part>"));

        DeviceManager.getInstance().findDevice(peer.id).setOnline(false);
        FileTransferManager.getInstance().sendFile(write(dir, "unsent.bin", bytes(10)), new ArrayList<>(List.of(peer.id)), 1, 1);
        waitUntil("the offline notice shows", () -> notification(ResourceUtils.getString("sending_file_device_offline", appContext())
                .replace("$1", "Laptop E")) != null);
        assertNull(peer.find("<fileName>unsent.bin</fileName>"));
    }

    private ShareListenerActivity share(Intent intent, Peer peer) {
        // the picker opens with the last selection, which a long press would clear
        net.telrovex.setting.SettingsManager2.getInstance().getSettings().setLastSelectedDeviceId4Share(",");
        net.telrovex.setting.SettingsManager2.getInstance().save();
        ShareListenerActivity screen = Robolectric.buildActivity(ShareListenerActivity.class, intent).setup().get();
        RecyclerView devices = screen.findViewById(ResourceUtils.getViewId("devices4ShareRecycler", screen));
        waitUntil("the device list shows", () -> devices.getAdapter() != null);
        boolean picked = false;
        for (int i = 0; i < devices.getAdapter().getItemCount() && !picked; i++) {
            devices.scrollToPosition(i);
            idle(50);
            RecyclerView.ViewHolder row = devices.findViewHolderForAdapterPosition(i);
            android.widget.TextView name = row == null ? null : row.itemView.findViewById(ResourceUtils.getViewId("deviceName", screen));
            if (name != null && peer.name.equals(name.getText().toString())) {
                row.itemView.findViewById(ResourceUtils.getViewId("deviceContainer", screen)).performLongClick();
                picked = true;
            }
        }
        assertTrue("the picker lists " + peer.name, picked);
        screen.findViewById(ResourceUtils.getViewId("action_share", screen)).performClick();
        idle(300);
        return screen;
    }

    @Test
    public void aSharedTextGoesAsAMessageAndSharedFilesAsFileSends() throws Exception {
        Peer peer = trustedPeer("Tablet Share", "2");
        Intent text = new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, "shared words");
        assertTrue(share(text, peer).isFinishing());
        awaitPacket(peer, "<text>shared+words</text>");

        File dir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "shared" + peer.id);
        Uri first = Uri.fromFile(write(dir, "s1.bin", bytes(100)));
        Uri second = Uri.fromFile(write(dir, "s2.bin", bytes(200)));
        Intent files = new Intent(Intent.ACTION_SEND_MULTIPLE).setType("*/*")
                .putParcelableArrayListExtra(Intent.EXTRA_STREAM, new ArrayList<>(List.of(first, second)));
        android.content.ClipData clip = android.content.ClipData.newRawUri("", first);
        clip.addItem(new android.content.ClipData.Item(second));
        files.setClipData(clip);
        assertTrue(share(files, peer).isFinishing());
        String id = awaitOffer(peer, "s1.bin");
        accept(peer, id);
        awaitOffer(peer, "s2.bin");
    }
}
