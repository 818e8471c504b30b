package net.telrovex.network;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.util.Base64;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import app.protocol.messages.PingReplyMessage;
import app.text.TextHelper;
import app.ui.ResourceUtils;
import app.util.TemplateParser;
import net.telrovex.device.Device;
import net.telrovex.device.DeviceManager;
import net.telrovex.device.DeviceManager2;
import net.telrovex.device.Keys;
import net.telrovex.setting.SettingsManager2;
import net.telrovex.testing.AppTest;
import net.telrovex.testing.Peer;
import net.telrovex.utils.CryptoUtils;

import org.junit.Test;

/** Pairing through the handshake, and the ping family: ping, pingStealth, pingReply, encryptedId. */
public class PairingTest extends AppTest {

    private static final String[] H1 = {"</handshake1>"};
    private static final String[] H2 = {"</handshake2>"};

    /** A device with no keys yet, played by the test; its id decides which side starts the handshake. */
    private static final class Newcomer implements AutoCloseable {
        final String id;
        final String name;
        final Keys keys = new Keys();
        final ServerSocket server;

        Newcomer(String idPrefix, String name) throws Exception {
            id = idPrefix + UUID.randomUUID().toString().replace("-", "").substring(0, 12);
            this.name = name;
            keys.setMyKey("k" + UUID.randomUUID());
            server = new ServerSocket(0, 10, InetAddress.getLoopbackAddress());
            server.setSoTimeout(15000);
        }

        /** The handshake form of HandshakeManager, filled with this device's fields. */
        byte[] form(String field, boolean withKeys) throws Exception {
            Field f = HandshakeManager.class.getDeclaredField(field);
            f.setAccessible(true);
            Map<String, Object> m = new HashMap<>();
            m.put("DEVICE_ID", id);
            m.put("DEVICE_NAME", URLEncoder.encode(name, "UTF-8"));
            m.put("DEVICE_TYPE", "4");
            m.put("APP_VERSION", "3.5");
            m.put("TIME", System.currentTimeMillis());
            if (withKeys) {
                m.put("KEY", Base64.encodeToString(keys.getMyKey().getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP));
                m.put("SECRET_KEY", Base64.encodeToString(keys.getMySecretKey(), Base64.NO_WRAP));
                m.put("SECRET_KEY_IV", Base64.encodeToString(keys.getMySecretKeyIV(), Base64.NO_WRAP));
            }
            return new TemplateParser().render((String) f.get(null), m).getBytes(StandardCharsets.UTF_8);
        }

        void takeKeys(String h2) {
            keys.setReceiverKey(new String(Base64.decode(TextHelper.substringBetween(h2, "<key>", "</key>"), Base64.NO_WRAP), StandardCharsets.UTF_8));
            keys.setReceiverSecretKey(Base64.decode(TextHelper.substringBetween(h2, "<secretKey>", "</secretKey>"), Base64.NO_WRAP));
            keys.setReceiverSecretKeyIV(Base64.decode(TextHelper.substringBetween(h2, "<secretKeyIV>", "</secretKeyIV>"), Base64.NO_WRAP));
        }

        /** A plain ping; with keys it carries the id encrypted, as a paired device sends it. */
        void ping(String tag, boolean encryptedId) throws Exception {
            ping(tag, encryptedId, "3.5");
        }

        void ping(String tag, boolean encryptedId, String version) throws Exception {
            String enc = encryptedId ? "<deviceIdEnc>" + Base64.encodeToString(CryptoUtils.encrypt(keys,
                    id.getBytes(StandardCharsets.UTF_8)), Base64.NO_WRAP) + "</deviceIdEnc>" : "";
            try (Socket s = new Socket(InetAddress.getLoopbackAddress(), ConnectionServer.getInstance().getPort())) {
                s.getOutputStream().write(("<" + tag + "><deviceId>" + id + "</deviceId><deviceName>" + URLEncoder.encode(name, "UTF-8")
                        + "</deviceName><deviceType>4</deviceType><appVersion>" + version + "</appVersion><myPort>" + server.getLocalPort()
                        + "</myPort><time>" + System.currentTimeMillis() + "</time>" + enc + "</" + tag + ">").getBytes(StandardCharsets.UTF_8));
                s.shutdownOutput();
                s.getInputStream().read();
            }
        }

        void sendRaw(byte[] bytes) throws Exception {
            try (Socket s = new Socket(InetAddress.getLoopbackAddress(), ConnectionServer.getInstance().getPort())) {
                s.getOutputStream().write(bytes);
                s.shutdownOutput();
                s.getInputStream().read();
            }
        }

        @Override
        public void close() throws Exception {
            server.close();
        }
    }

    private static String myId() {
        return DeviceManager2.getInstance().getMyDevice().getId();
    }

    /** After the handshake: both sides hold each other's keys and the device shows in the other-devices list. */
    private void assertPaired(Newcomer peer) throws Exception {
        Keys appSide = DeviceManager2.getInstance().getMyDevice().getKeys().get(peer.id);
        assertNotNull(appSide);
        assertEquals(peer.keys.getMyKey(), appSide.getReceiverKey());
        assertArrayEquals(peer.keys.getMySecretKey(), appSide.getReceiverSecretKey());
        assertEquals(appSide.getMyKey(), peer.keys.getReceiverKey());
        assertArrayEquals(appSide.getMySecretKeyIV(), peer.keys.getReceiverSecretKeyIV());

        peer.ping("ping", true);
        waitUntil("the peer is listed", () -> DeviceManager.getInstance().findDevice(peer.id) != null);
        Device d = DeviceManager.getInstance().findDevice(peer.id);
        assertEquals(peer.name, d.getName());
        assertEquals("4", d.getDeviceType());
        assertEquals("3.5", d.getAppVersionNumber());
        assertTrue(d.isOnline());
        assertFalse(DeviceManager.getInstance().isAuthorized(peer.id));
        assertTrue(DeviceManager.getInstance().getUnauthorizedDevices().contains(d));

        activity.getMainScreen().selectTemporaryDevicesTab();
        RecyclerView list = activity.findViewById(ResourceUtils.getViewId("devicesUnauthorizedRecycler", activity));
        waitUntil("the row shows", () -> rowNamed(list, peer.name) != null);
    }

    private View rowNamed(RecyclerView list, String name) {
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView t = list.getChildAt(i).findViewById(ResourceUtils.getViewId("deviceUnauthorizedName", activity));
            if (t != null && t.getText().toString().contains(name)) {
                return t;
            }
        }
        return null;
    }

    @Test
    public void aDeviceWithNoKeysPairsThroughTheHandshakeTheAppStarts() throws Exception {
        try (Newcomer peer = new Newcomer("-", "Old Laptop")) {
            assertTrue(myId().compareTo(peer.id) > 0);
            peer.ping("ping", false);
            // the app, with the larger id, connects and starts: h1 out, h1 in, h2 out, h2 in
            try (Socket s = peer.server.accept()) {
                InputStream in = s.getInputStream();
                OutputStream out = s.getOutputStream();
                String h1 = SocketProtocol.readUntilEndTag(in, H1);
                assertTrue(h1.contains("<deviceId>" + myId() + "</deviceId>"));
                out.write(peer.form("HANDSHAKE_1_XML", false));
                peer.takeKeys(SocketProtocol.readUntilEndTag(in, H2));
                out.write(peer.form("HANDSHAKE_2_XML", true));
                out.flush();
                assertEquals(-1, in.read());
            }
            // then pings the peer again
            try (Socket s = peer.server.accept()) {
                assertTrue(SocketProtocol.readUntilEndTag(s.getInputStream(), new String[] {"</ping>", "</pingStealth>"}).contains(myId()));
            }
            assertPaired(peer);
        }
    }

    @Test
    public void theDeviceWithTheSmallerIdPingsBackAndTheOtherStarts() throws Exception {
        try (Newcomer peer = new Newcomer("z", "Desk PC")) {
            peer.ping("pingStealth", false);
            try (Socket s = peer.server.accept()) {
                assertTrue(SocketProtocol.readUntilEndTag(s.getInputStream(), new String[] {"</ping>", "</pingStealth>"}).contains(myId()));
            }
            assertNull(DeviceManager2.getInstance().getMyDevice().getKeys().get(peer.id));
            try (Socket s = new Socket(InetAddress.getLoopbackAddress(), ConnectionServer.getInstance().getPort())) {
                InputStream in = s.getInputStream();
                OutputStream out = s.getOutputStream();
                out.write(peer.form("HANDSHAKE_1_XML", false));
                assertTrue(SocketProtocol.readUntilEndTag(in, H1).contains(myId()));
                out.write(peer.form("HANDSHAKE_2_XML", true));
                peer.takeKeys(SocketProtocol.readUntilEndTag(in, H2));
            }
            waitUntil("the app saved the keys", () -> {
                Keys k = DeviceManager2.getInstance().getMyDevice().getKeys().get(peer.id);
                return k != null && k.getReceiverKey() != null;
            });
            assertPaired(peer);
        }
    }

    @Test
    public void aDeviceBefore2PairsThroughTheOlderPublicKeyForm() throws Exception {
        try (Newcomer peer = new Newcomer("-", "Old Phone")) {
            peer.ping("ping", false, "1.9");
            String theirs;
            try (Socket s = peer.server.accept()) {
                theirs = SocketProtocol.readUntilEndTag(s.getInputStream(), new String[] {"</publicKey>"});
            }
            Keys appSide = DeviceManager2.getInstance().getMyDevice().getKeys().get(peer.id);
            assertEquals(appSide.getMyKey(), TextHelper.substringBetween(theirs, "<key>", "</key>"));
            peer.keys.setReceiverKey(appSide.getMyKey());
            peer.keys.setReceiverSecretKey(Base64.decode(TextHelper.substringBetween(theirs, "<secretKey>", "</secretKey>"), Base64.NO_WRAP));
            peer.keys.setReceiverSecretKeyIV(Base64.decode(TextHelper.substringBetween(theirs, "<secretKeyIV>", "</secretKeyIV>"), Base64.NO_WRAP));

            Map<String, Object> m = new HashMap<>();
            m.put("DEVICE_ID", peer.id);
            m.put("DEVICE_NAME", "Old+Phone");
            m.put("DEVICE_TYPE", "2");
            m.put("APP_VERSION", "1.9");
            m.put("KEY", peer.keys.getMyKey());
            m.put("SECRET_KEY", Base64.encodeToString(peer.keys.getMySecretKey(), Base64.NO_WRAP));
            m.put("SECRET_KEY_IV", Base64.encodeToString(peer.keys.getMySecretKeyIV(), Base64.NO_WRAP));
            Field form = net.telrovex.xml.PublicKeyXML.class.getDeclaredField("PUBLIC_KEY_XML");
            form.setAccessible(true);
            peer.sendRaw(new TemplateParser().render((String) form.get(null), m).getBytes(StandardCharsets.UTF_8));
            waitUntil("the app stores the peer's key", () -> peer.keys.getMyKey().equals(appSide.getReceiverKey()));
            assertArrayEquals(peer.keys.getMySecretKey(), appSide.getReceiverSecretKey());

            peer.ping("ping", true, "1.9");
            waitUntil("the peer is listed", () -> DeviceManager.getInstance().findDevice(peer.id) != null);
            assertEquals("1.9", DeviceManager.getInstance().findDevice(peer.id).getAppVersionNumber());
        }
    }

    @Test
    public void aPingRepliesOnlyWhereVisibleAndSendsTheEncryptedIdOnce() throws Exception {
        Peer peer = onlinePeer("Tablet", "2");
        awaitPacket(peer, "<pingReply>");
        assertTrue(awaitPacket(peer, "<encryptedId>").contains("<isReply>0</isReply>"));

        SettingsManager2.getInstance().getSettings().setVisibleFromUnauthorized(false);
        try {
            int replies = peer.count(p -> p.contains("<pingReply>"));
            int ids = peer.count(p -> p.contains("<encryptedId>"));
            peer.ping();
            waitUntil("a second encryptedId", () -> peer.count(p -> p.contains("<encryptedId>")) > ids);
            idle(300);
            assertEquals(replies, peer.count(p -> p.contains("<pingReply>")));
            assertTrue(DeviceManager.getInstance().findDevice(peer.id).isOnline());

            DeviceManager.getInstance().authorize(DeviceManager.getInstance().findDevice(peer.id));
            waitUntil("trusted", () -> DeviceManager.getInstance().isAuthorized(peer.id));
            peer.ping();
            waitUntil("a reply to the trusted peer", () -> peer.count(p -> p.contains("<pingReply>")) > replies);
        } finally {
            SettingsManager2.getInstance().getSettings().setVisibleFromUnauthorized(true);
        }

        // the peer's common key is stored; a first message is answered once, a reply is not
        peer.send("<encryptedId><deviceId>" + peer.id + "</deviceId><encryptedDeviceKey>common-" + peer.id
                + "</encryptedDeviceKey><isReply>0</isReply><time>1</time></encryptedId>");
        awaitPacket(peer, "<isReply>1</isReply>");
        assertEquals("common-" + peer.id, DeviceManager.getInstance().findDevice(peer.id).getCommonEncryptedKey());
        peer.send("<encryptedId><deviceId>" + peer.id + "</deviceId><encryptedDeviceKey>common-" + peer.id
                + "</encryptedDeviceKey><isReply>1</isReply><time>2</time></encryptedId>");
        int ids = peer.count(p -> p.contains("<encryptedId>"));
        peer.ping();
        waitUntil("the ping is answered", () -> peer.count(p -> p.contains("<pingReply>")) > 2);
        idle(300);
        assertEquals(ids, peer.count(p -> p.contains("<encryptedId>")));
    }

    @Test
    public void pingsAreAnsweredOnlyWhenTheEncryptedIdMatches() throws Exception {
        Peer peer = new Peer("Stealthy", "2");
        peer.shareKeys();
        String good = Base64.encodeToString(CryptoUtils.encrypt(peer.keys, peer.id.getBytes(StandardCharsets.UTF_8)), Base64.NO_WRAP);
        String bad = Base64.encodeToString(CryptoUtils.encrypt(peer.keys, "someone-else".getBytes(StandardCharsets.UTF_8)), Base64.NO_WRAP);
        String stealth = "<pingStealth><deviceId>" + peer.id + "</deviceId><deviceName>Stealthy</deviceName><deviceType>2</deviceType>"
                + "<appVersion>3.5</appVersion><myPort>" + peer.getPort() + "</myPort><time>1</time><deviceIdEnc>%s</deviceIdEnc></pingStealth>";
        peer.sendRaw(String.format(stealth, bad).getBytes(StandardCharsets.UTF_8));
        idle(500);
        assertNull(peer.find("<pingReply>"));
        // a plain ping is still answered (as subnet pings with no encrypted id are), but adds no device
        peer.sendRaw(String.format(stealth.replace("pingStealth>", "ping>"), bad).getBytes(StandardCharsets.UTF_8));
        awaitPacket(peer, "<pingReply>");
        assertNull(DeviceManager.getInstance().findDevice(peer.id));
        int replies = peer.count(p -> p.contains("<pingReply>"));
        peer.sendRaw(String.format(stealth, good).getBytes(StandardCharsets.UTF_8));
        waitUntil("the stealth ping is answered", () -> peer.count(p -> p.contains("<pingReply>")) > replies);
    }

    @Test
    public void aPingReplyMarksAKeyedDeviceOnline() throws Exception {
        Peer peer = new Peer("Answering Phone", "2");
        peer.shareKeys();
        peer.relay(new PingReplyMessage(peer.id, appContext()).toBytes());
        waitUntil("online", () -> DeviceManager.getInstance().findDevice(peer.id) != null);
        Device d = DeviceManager.getInstance().findDevice(peer.id);
        assertTrue(d.isOnline());
        assertEquals("Answering Phone", d.getName());
        assertEquals("2", d.getDeviceType());
    }
}
