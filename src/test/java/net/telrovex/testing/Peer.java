package net.telrovex.testing;

import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.function.Predicate;

import net.telrovex.device.DeviceManager2;
import net.telrovex.device.Keys;
import net.telrovex.device.MyDevice;
import net.telrovex.network.ConnectionServer;
import net.telrovex.utils.CryptoUtils;

/**
 * Another device, played from the test on 127.0.0.1: its own id, keys and listening port. What the
 * app sends it is decrypted with the keys the app holds for it and kept as text.
 */
public final class Peer implements AutoCloseable {

    public final String id = "peer" + UUID.randomUUID().toString().replace("-", "").substring(0, 12);
    public final String name;
    public final String type;
    /** The peer's own side: mySecretKey encrypts what it sends, receiverSecretKey decrypts the app's. */
    public final Keys keys = new Keys();
    private final ServerSocket server;
    private final List<String> received = new ArrayList<>();
    private final List<byte[]> receivedData = new ArrayList<>();

    public Peer(String name, String type) throws Exception {
        this.name = name;
        this.type = type;
        server = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        Thread accept = new Thread(this::acceptLoop, "peer-" + name);
        accept.setDaemon(true);
        accept.start();
    }

    public int getPort() {
        return server.getLocalPort();
    }

    /**
     * Gives the app keys for this peer, as a finished handshake leaves them: the app's own pair
     * encrypts to the peer, the peer's pair decrypts what it sends.
     */
    public Keys shareKeys() {
        MyDevice app = DeviceManager2.getInstance().getMyDevice();
        Keys appSide = new Keys();
        appSide.setMyKey("k" + UUID.randomUUID());
        appSide.setReceiverKey("k" + UUID.randomUUID());
        appSide.setReceiverSecretKey(keys.getMySecretKey());
        appSide.setReceiverSecretKeyIV(keys.getMySecretKeyIV());
        keys.setMyKey(appSide.getReceiverKey());
        keys.setReceiverKey(appSide.getMyKey());
        keys.setReceiverSecretKey(appSide.getMySecretKey());
        keys.setReceiverSecretKeyIV(appSide.getMySecretKeyIV());
        app.getKeys().put(id, appSide);
        DeviceManager2.getInstance().save();
        return appSide;
    }

    /** The plain ping a device with keys sends: id, name, type, version, its port, its id encrypted. */
    public void ping() throws Exception {
        String encryptedId = Base64.encodeToString(CryptoUtils.encrypt(keys, id.getBytes(StandardCharsets.UTF_8)), Base64.NO_WRAP);
        sendRaw(("<ping><deviceId>" + id + "</deviceId><deviceName>" + URLEncoder.encode(name, "UTF-8")
                + "</deviceName><deviceType>" + type + "</deviceType><appVersion>3.5</appVersion><myPort>" + getPort()
                + "</myPort><time>" + System.currentTimeMillis() + "</time><deviceIdEnc>" + encryptedId
                + "</deviceIdEnc></ping>").getBytes(StandardCharsets.UTF_8));
    }

    /** Sends xml to the app in a container encrypted with this peer's keys. */
    public void send(String xml) throws Exception {
        sendRaw(container(id, CryptoUtils.encrypt(keys, xml.getBytes(StandardCharsets.UTF_8))));
    }

    /**
     * Sends a packet built by one of the app's message classes for this peer, as if this peer had
     * built it: the app's id and name in it become the peer's, and it is encrypted with the
     * peer's keys.
     */
    public void relay(byte[] builtForPeer) throws Exception {
        sendRaw(container(id, CryptoUtils.encrypt(keys, swapIdentity(builtForPeer))));
    }

    /** The text of a packet that the app built for this peer, with the peer as its sender. */
    public byte[] swapIdentity(byte[] builtForPeer) throws Exception {
        String packet = new String(builtForPeer, StandardCharsets.ISO_8859_1);
        String text;
        if (packet.startsWith("<container>")) {
            int start = packet.indexOf("</container>") + "</container>".length();
            byte[] data = new byte[builtForPeer.length - start];
            System.arraycopy(builtForPeer, start, data, 0, data.length);
            Keys appSide = DeviceManager2.getInstance().getMyDevice().getKeys().get(id);
            text = new String(decryptAsApp(appSide, data), StandardCharsets.UTF_8);
        } else {
            text = new String(builtForPeer, StandardCharsets.UTF_8);
        }
        MyDevice app = DeviceManager2.getInstance().getMyDevice();
        text = text.replace("<deviceId>" + app.getId() + "</deviceId>", "<deviceId>" + id + "</deviceId>")
                .replace("<deviceName>" + URLEncoder.encode(app.getName(), "UTF-8") + "</deviceName>",
                        "<deviceName>" + URLEncoder.encode(name, "UTF-8") + "</deviceName>");
        return text.getBytes(StandardCharsets.UTF_8);
    }

    private static Keys mirror(Keys appSide) {
        Keys k = new Keys();
        k.setReceiverSecretKey(appSide.getMySecretKey());
        k.setReceiverSecretKeyIV(appSide.getMySecretKeyIV());
        return k;
    }

    private static byte[] decryptAsApp(Keys appSide, byte[] data) throws Exception {
        return CryptoUtils.decrypt(mirror(appSide), data);
    }

    /** The container header of a packet from senderId (its id and the data's length), then the encrypted data. */
    public static byte[] container(String senderId, byte[] data) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(("<container><deviceId>" + senderId + "</deviceId><dataSize>" + data.length + "</dataSize></container>")
                .getBytes(StandardCharsets.UTF_8));
        out.write(data);
        return out.toByteArray();
    }

    /** Writes bytes to the app's port on one new connection and closes it. */
    public void sendRaw(byte[] bytes) throws Exception {
        try (Socket socket = new Socket(InetAddress.getLoopbackAddress(), ConnectionServer.getInstance().getPort())) {
            OutputStream out = socket.getOutputStream();
            out.write(bytes);
            out.flush();
            socket.shutdownOutput();
            socket.getInputStream().read(new byte[1]);
        }
    }

    /** Every packet the app sent this peer so far, decrypted. */
    public synchronized List<String> received() {
        return new ArrayList<>(received);
    }

    /** The decrypted data that followed each received packet (file parts), in order; empty for others. */
    public synchronized List<byte[]> receivedData() {
        return new ArrayList<>(receivedData);
    }

    /** The first packet received so far that contains text, or null. */
    public synchronized String find(String text) {
        for (String packet : received) {
            if (packet.contains(text)) {
                return packet;
            }
        }
        return null;
    }

    public synchronized int count(Predicate<String> matches) {
        int n = 0;
        for (String packet : received) {
            if (matches.test(packet)) {
                n++;
            }
        }
        return n;
    }

    private void acceptLoop() {
        while (!server.isClosed()) {
            try {
                Socket socket = server.accept();
                Thread reader = new Thread(() -> read(socket), "peer-connection");
                reader.setDaemon(true);
                reader.start();
            } catch (Exception closed) {
                return;
            }
        }
    }

    private void read(Socket socket) {
        try (Socket s = socket; InputStream in = s.getInputStream(); OutputStream out = s.getOutputStream()) {
            ByteArrayOutputStream packet = new ByteArrayOutputStream();
            int b;
            while ((b = in.read()) != -1) {
                packet.write(b);
                String text = packet.toString(StandardCharsets.ISO_8859_1);
                if (text.endsWith("</container>")) {
                    int size = Integer.parseInt(text.substring(text.indexOf("<dataSize>") + 10, text.indexOf("</dataSize>")));
                    byte[] data = in.readNBytes(size);
                    byte[] plain = CryptoUtils.decrypt(keys, data);
                    keep(new String(plain, StandardCharsets.UTF_8), in, out);
                    packet.reset();
                } else if (text.endsWith("</ping>") || text.endsWith("</pingStealth>") || text.endsWith("</handshake1>")
                        || text.endsWith("</publicKey>")) {
                    keep(new String(packet.toByteArray(), StandardCharsets.UTF_8), in, out);
                    packet.reset();
                }
            }
        } catch (Exception ignored) {
            // the app closed the connection
        }
    }

    /** A fileSend part's encrypted data follows it; the sender waits for one byte after each part. */
    private void keep(String text, InputStream in, OutputStream out) throws Exception {
        byte[] data = new byte[0];
        if (text.contains("<fileSend>")) {
            int size = Integer.parseInt(text.substring(text.indexOf("<dataSize>") + 10, text.indexOf("</dataSize>")));
            data = CryptoUtils.decrypt(keys, in.readNBytes(size));
            out.write(36);
            out.flush();
        }
        synchronized (this) {
            received.add(text);
            receivedData.add(data);
            notifyAll();
        }
    }

    @Override
    public void close() throws Exception {
        server.close();
    }
}
