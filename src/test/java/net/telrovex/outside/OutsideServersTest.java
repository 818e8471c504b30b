package net.telrovex.outside;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.util.Base64;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TableLayout;
import android.widget.TextView;

import com.google.android.material.tabs.TabLayout;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicReference;

import app.ddns.DdnsClient;
import app.ddns.DdnsService;
import app.ui.ResourceUtils;
import net.droidopoulos.web.ExecuteUrlAsync;
import net.telrovex.activity.AddRemoteDeviceActivity;
import net.telrovex.activity.FileBrowserActivity;
import net.telrovex.activity.MainActivity;
import net.telrovex.activity.SettingActivity;
import net.telrovex.activity.SettingsController;
import net.telrovex.device.Device;
import net.telrovex.device.DeviceManager;
import net.telrovex.device.DeviceManager2;
import net.telrovex.device.MyDevice;
import net.telrovex.message.MessageManager;
import net.telrovex.message.MyMessage;
import net.telrovex.network.ConnectionServer;
import net.telrovex.network.NetworkScanner;
import net.telrovex.setting.SettingsManager2;
import net.telrovex.testing.AppTest;
import net.telrovex.testing.Peer;
import net.telrovex.utils.AppUtils;
import net.telrovex.utils.Constants;
import net.telrovex.utils.CryptoUtils;

import org.junit.Test;
import org.robolectric.Robolectric;

/** The jobs that talk to the maker's servers, against the stand-in on 127.0.0.1, and the debug Test tab. */
public class OutsideServersTest extends AppTest {

    private Activity screen;

    @Test
    public void addRemoteDevicePairsThroughThePairingPageStoresKeysAuthorizesAndPings() throws Exception {
        SettingsManager2.getInstance().getSettings().setDirectInternetConnection(true);
        MyDevice me = DeviceManager2.getInstance().getMyDevice();
        int added = me.getAddRemoteDeviceTimes();
        Peer peer = new Peer("Remote PC", "4");
        peer.keys.setMyKey(AppUtils.randomString(32));
        String[] ids = startPairing();
        String myConnId = ids[0];

        // the other side: its handshake2 encrypted with its own id, ids swapped
        String peerHalf = "<handshake2><deviceId>" + peer.id + "</deviceId><deviceName>Remote+PC</deviceName><key>"
                + b64(peer.keys.getMyKey().getBytes(StandardCharsets.UTF_8)) + "</key><secretKey>" + b64(peer.keys.getMySecretKey())
                + "</secretKey><secretKeyIV>" + b64(peer.keys.getMySecretKeyIV()) + "</secretKeyIV><encryptedDeviceKey>peercommon"
                + peer.id + "</encryptedDeviceKey><myIP>127.0.0.1</myIP><myPort>" + peer.getPort() + "</myPort></handshake2>";
        String appHalf = CryptoUtils.decrypt(myConnId, answer(ids, peerHalf).trim());
        assertTrue(appHalf, appHalf.startsWith("<handshake2>") && appHalf.contains(me.getId()));
        peer.keys.setReceiverKey(new String(Base64.decode(between(appHalf, "key"), Base64.NO_WRAP), StandardCharsets.UTF_8));
        peer.keys.setReceiverSecretKey(Base64.decode(between(appHalf, "secretKey"), Base64.NO_WRAP));
        peer.keys.setReceiverSecretKeyIV(Base64.decode(between(appHalf, "secretKeyIV"), Base64.NO_WRAP));

        waitUntil("the remote device is authorized", () -> DeviceManager.getInstance().isAuthorized(peer.id));
        assertEquals(peer.keys.getMyKey(), me.getKeys().get(peer.id).getReceiverKey());
        assertEquals(added + 1, me.getAddRemoteDeviceTimes());
        assertEquals("peercommon" + peer.id, DeviceManager.getInstance().findDevice(peer.id).getCommonEncryptedKey());
        // the app reaches it at the address it gave, with the exchanged keys
        waitUntil("the app contacts the remote device", () -> !peer.received().isEmpty());
    }

    @Test
    public void shortOrEqualIdsAndASixthAddWithoutThePurchaseAreRefused() throws Exception {
        openAddRemoteDevice();
        int requests = server.getRequestCount();
        EditText remote = (EditText) view("remoteConnectionID");
        remote.setText("tooshort");
        assertFalse(view("addRemoteDevice").isClickable());
        click("addRemoteDevice");
        remote.setText(text("myConnectionID"));
        assertEquals("", remote.getText().toString()); // our own id is cleared
        EditText mine = (EditText) view("myConnectionID");
        String myId = mine.getText().toString();
        mine.setText(""); // both ids empty: the remote one is not cleared again and again
        assertFalse(view("addRemoteDevice").isClickable());
        mine.setText(myId);
        click("addRemoteDevice");
        idle(300);
        assertEquals(requests, server.getRequestCount());

        MyDevice me = DeviceManager2.getInstance().getMyDevice();
        int before = me.getAddRemoteDeviceTimes();
        me.setAddRemoteDeviceTimes(5);
        try {
            remote.setText(AppUtils.randomString(16));
            click("addRemoteDevice");
            idle(300);
            assertEquals(requests, server.getRequestCount());
            assertNotNull("the purchase message shows", findText(screen.getWindow().getDecorView(),
                    ResourceUtils.getString("device_settings_buy_text", screen)));
        } finally {
            me.setAddRemoteDeviceTimes(before);
        }
    }

    @Test
    public void updateCheckSendsNothingInThisEditionAndReadsAFetchedUpdateXml() throws Exception {
        screen = Robolectric.buildActivity(SettingActivity.class).setup().get();
        idle(300);
        int requests = server.getRequestCount();
        click("updateCheck");
        idle(500);
        assertEquals("the standard edition asks no server", requests, server.getRequestCount());
        assertFalse(view("updateCheck").isEnabled());

        server.setUpdateVersion("99.1");
        new ExecuteUrlAsync(Constants.serverUrl(Constants.CHECK_UPDATE_ESSENTIAL_URL) + "?1", SettingsController.getInstance()).doIt();
        waitUntil("the newer version shows", () -> view("updateResultExistNewerVersion").getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, view("updateResultNotExistNewerVersion").getVisibility());
        assertTrue(text("updateResultExistNewerVersion").contains("99.1"));
        click("updateResultExistNewerVersion");
        assertEquals(server.getBaseUrl() + "/download/essential.html", started(screen, Intent.ACTION_VIEW).getDataString());

        server.setUpdateVersion(AppUtils.getAppVersion());
        new ExecuteUrlAsync(Constants.serverUrl(Constants.CHECK_UPDATE_GO_URL) + "?2", SettingsController.getInstance()).doIt();
        waitUntil("the same version says so", () -> view("updateResultNotExistNewerVersion").getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, view("updateResultExistNewerVersion").getVisibility());
    }

    @Test
    public void ddnsRegistersResolvesAndTheScannerPingsThere() throws Exception {
        SettingsManager2.getInstance().getSettings().setInternalDDNS(true);
        MyDevice me = DeviceManager2.getInstance().getMyDevice();
        String myConnId = CryptoUtils.encrypt(me.getCommonEncryptionKey(), me.getId());
        DdnsService.setAddress("127.0.0.1");
        DdnsService.setPort(ConnectionServer.getInstance().getPort());
        try {
            waitUntil("this device is registered", () -> server.getDdnsEntry(myConnId) != null);
            String entry = server.getDdnsEntry(myConnId);
            String data = CryptoUtils.decrypt(me.getCommonEncryptionKey(), entry);
            assertEquals("127.0.0.1:" + ConnectionServer.getInstance().getPort(), data.replaceAll("[a-zA-Z]", ""));
            DdnsService.setAddress("127.0.0.2"); // a new address on the same port is sent again
            DdnsService.setPort(ConnectionServer.getInstance().getPort());
            waitUntil("the new address is registered", () -> !entry.equals(server.getDdnsEntry(myConnId)));
            assertTrue(CryptoUtils.decrypt(me.getCommonEncryptionKey(), server.getDdnsEntry(myConnId)).replaceAll("[a-zA-Z]", "").startsWith("127.0.0.2:"));
            DdnsService.setAddress("127.0.0.1");
        } finally {
            DdnsService.setPort(0);
        }
        waitUntil("the entry is deleted", () -> server.getDdnsEntry(myConnId) == null);

        Peer peer = trustedPeer("Far", "4");
        String common = "farkey" + peer.id;
        DeviceManager.getInstance().setEncryptedKey(peer.id, common, false);
        assertEquals("OK", post("/php/ddns/add.php", "connId=" + CryptoUtils.encrypt(common, peer.id)
                + "&connData=" + CryptoUtils.encrypt(common, "xq127.0.0.1zz:" + peer.getPort() + "ab")));
        AtomicReference<DdnsClient.HostPort> resolved = new AtomicReference<>();
        new Thread(() -> resolved.set(DdnsClient.getInstance().resolve(peer.id))).start();
        waitUntil("the peer is resolved", () -> resolved.get() != null);
        assertEquals("127.0.0.1:" + peer.getPort(), resolved.get().toString());

        Device device = DeviceManager.getInstance().findDevice(peer.id);
        device.setOnline(false);
        int before = peer.received().size();
        Method ping = NetworkScanner.class.getDeclaredMethod("pingDdnsDeviceDelayed", Device.class);
        ping.setAccessible(true);
        ping.invoke(NetworkScanner.getInstance(), device);
        long end = System.currentTimeMillis() + 25000;
        while (peer.received().size() == before && System.currentTimeMillis() < end) {
            idle(200);
        }
        assertTrue("the scanner pings the peer where DDNS says", peer.received().size() > before
                && peer.received().get(before).contains("<ping>"));
    }

    @Test
    public void debugTestTabRunsItsButtons() throws Exception {
        AppUtils.debugMode = true;
        try {
            controller.pause().stop();
            controller = Robolectric.buildActivity(MainActivity.class).setup();
            activity = controller.get();
            screen = activity;
            idle(500);
            TabLayout tabs = (TabLayout) view("tabs");
            assertEquals(4, tabs.getTabCount());
            tabs.getTabAt(3).select();
            idle(500);
            waitUntil("the Test tab is set up", () -> view("showConnectionsTest") != null
                    && activity.getMainScreen().getTestFragment() != null
                    && activity.getMainScreen().getTestFragment().getLogView() != null);

            TableLayout log = (TableLayout) view("serverLog");
            int rows = log.getChildCount();
            click("showConnectionsTest");
            waitUntil("the log shows the addresses", () -> log.getChildCount() >= rows + 2);

            int messages = MessageManager.getInstance().getMessages().size();
            click("fileOutTest");
            waitUntil("the test message is stored", () -> MessageManager.getInstance().getMessages().size() > messages);
            MyMessage last = MessageManager.getInstance().getMessages().get(MessageManager.getInstance().getMessages().size() - 1);
            assertEquals("/storage/emulated/0/Download/fb.jpg", last.getText());

            click("fileBrowserTest");
            Intent browser = shadowOf(activity).getNextStartedActivity();
            while (browser != null && browser.getComponent() == null) { // a permission request may come first
                browser = shadowOf(activity).getNextStartedActivity();
            }
            assertEquals(FileBrowserActivity.class.getName(), browser.getComponent().getClassName());
        } finally {
            AppUtils.debugMode = false;
        }
    }

    // ------------------------------------------------------------------ rules

    @Test
    public void aPairingReplyNamingThisDeviceItselfIsRefusedAndNothingIsStored() throws Exception {
        MyDevice me = DeviceManager2.getInstance().getMyDevice();
        int added = me.getAddRemoteDeviceTimes();
        int keys = me.getKeys().size();
        answer(startPairing(), "<handshake2><deviceId>" + me.getId() + "</deviceId><deviceName>Me</deviceName><key>a2V5</key>"
                + "<secretKey>a2V5</secretKey><secretKeyIV>a2V5</secretKeyIV></handshake2>");
        waitUntil("the error shows", () -> org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog() != null
                && ResourceUtils.getString("add_remote_device_ko", screen).equals(String.valueOf(
                        shadowOf(org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog()).getMessage())));
        assertEquals(added, me.getAddRemoteDeviceTimes());
        assertEquals(keys, me.getKeys().size());
    }

    @Test
    public void aBrokenUpdateReplyAndAnUnknownDdnsIdGiveNothing() throws Exception {
        screen = Robolectric.buildActivity(SettingActivity.class).setup().get();
        idle(300);
        SettingsController.getInstance().setHtml("<Update><AppVersion>99", null, null, 200);
        assertEquals(View.VISIBLE, view("updateResultNotExistNewerVersion").getVisibility());
        assertEquals(View.GONE, view("updateResultExistNewerVersion").getVisibility());

        Peer peer = trustedPeer("Nowhere", "4");
        DeviceManager.getInstance().setEncryptedKey(peer.id, "nowherekey" + peer.id, false);
        AtomicReference<DdnsClient.HostPort> resolved = new AtomicReference<>();
        new Thread(() -> resolved.set(DdnsClient.getInstance().resolve(peer.id))).start();
        waitUntil("the lookup ends", () -> resolved.get() != null);
        assertEquals("null:null", resolved.get().toString());
    }

    // ------------------------------------------------------------------ helpers

    /** Opens the screen, enters a new remote id and presses add; gives {this side's id, the remote id}. */
    private String[] startPairing() {
        openAddRemoteDevice();
        String[] ids = {text("myConnectionID"), AppUtils.randomString(16)};
        ((EditText) view("remoteConnectionID")).setText(ids[1]);
        assertTrue(view("addRemoteDevice").isClickable());
        click("addRemoteDevice");
        return ids;
    }

    /** The other side's request to the pairing page: its ids swapped, its keys encrypted with its own id. */
    private static String answer(String[] ids, String handshake2) throws Exception {
        return post("/php/remoteDevice/add.php", "myConnId=" + CryptoUtils.encrypt(ids[0], ids[1]) + "&remoteConnId="
                + CryptoUtils.encrypt(ids[1], ids[0]) + "&encKeys=" + CryptoUtils.encrypt(ids[1], handshake2));
    }

    private void openAddRemoteDevice() {
        screen = Robolectric.buildActivity(AddRemoteDeviceActivity.class).setup().get();
        waitUntil("the screen shows a connection id", () -> view("myConnectionID") != null && text("myConnectionID").length() == 16);
    }

    private View view(String name) {
        return screen.findViewById(ResourceUtils.getViewId(name, screen));
    }

    private String text(String name) {
        return ((TextView) view(name)).getText().toString();
    }

    private void click(String name) {
        assertTrue(name, view(name).performClick());
        idle(200);
    }

    private static String b64(byte[] bytes) {
        return Base64.encodeToString(bytes, Base64.NO_WRAP);
    }

    private static TextView findText(View view, String text) {
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
            return (TextView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                TextView found = findText(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** A form POST to the stand-in, sent as the app sends its own; waits while the main looper runs. */
    private static String post(String path, String body) throws Exception {
        AtomicReference<Object> result = new AtomicReference<>();
        Thread thread = new Thread(() -> {
            try {
                HttpURLConnection c = (HttpURLConnection) new URL(server.getBaseUrl() + path).openConnection();
                c.setRequestMethod("POST");
                c.setDoOutput(true);
                c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                try (OutputStream out = c.getOutputStream()) {
                    out.write(body.getBytes(StandardCharsets.UTF_8));
                }
                ByteArrayOutputStream buffer = new ByteArrayOutputStream();
                if (c.getResponseCode() == 200) {
                    try (InputStream in = c.getInputStream()) {
                        in.transferTo(buffer);
                    }
                }
                result.set(buffer.toString("UTF-8"));
            } catch (Exception e) {
                result.set(e);
            }
        });
        thread.start();
        waitUntil("the stand-in answers " + path, () -> result.get() != null);
        if (result.get() instanceof Exception) {
            throw (Exception) result.get();
        }
        return (String) result.get();
    }
}
