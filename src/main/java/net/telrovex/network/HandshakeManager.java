/*
 * Runs a key exchange with a peer device over a TCP socket by swapping handshake1 and handshake2
 * XML messages and storing the peer's key, secret key and IV in the Keys object kept per peer id
 * on this device's record. Outgoing requests enter through sendKeyRequest, which uses the older
 * publicKey exchange for old peers, only pings when this device's id does not sort above the
 * peer's, or starts a handshake on a worker thread. Incoming handshakes enter through listen. A
 * per-peer timestamp map, guarded by this instance's monitor, holds back duplicate outgoing
 * handshakes. Failures drop that peer's keys and save.
 */
package net.telrovex.network;

import android.util.Base64;

import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URLEncoder;
import java.util.Date;
import java.util.HashMap;

import app.text.TextHelper;
import app.util.Logger;
import app.util.TemplateParser;
import net.telrovex.device.Keys;
import net.telrovex.device.MyDevice;
import net.telrovex.device.DeviceManager2;
import net.telrovex.utils.AppUtils;
import net.telrovex.utils.DeviceUtils;
import net.telrovex.xml.PublicKeyXML;

/**
 * One shared instance; the queue map is its only mutable state, while the keys themselves live on
 * the device record from DeviceManager2.
 */
public final class HandshakeManager {

    /**
     * Placeholders written as <?NAME?> are filled by TemplateParser from the variable maps built
     * below; DEVICE_NAME is URL-encoded before it goes in.
     */
    private static final String HANDSHAKE_1_XML = "<handshake1><deviceId><?DEVICE_ID?></deviceId><deviceName><?DEVICE_NAME?></deviceName><deviceType><?DEVICE_TYPE?></deviceType><appVersion><?APP_VERSION?></appVersion><time><?TIME?></time></handshake1>";
    private static final String HANDSHAKE_2_XML = "<handshake2><deviceId><?DEVICE_ID?></deviceId><deviceName><?DEVICE_NAME?></deviceName><deviceType><?DEVICE_TYPE?></deviceType><appVersion><?APP_VERSION?></appVersion><time><?TIME?></time><key><?KEY?></key><secretKey><?SECRET_KEY?></secretKey><secretKeyIV><?SECRET_KEY_IV?></secretKeyIV></handshake2>";
    /**
     * Used only by encodeKeys: handshake2 plus the common encryption key, this device's address
     * and its ports.
     */
    private static final String HANDSHAKE_2_REMOTE_XML = "<handshake2><deviceId><?DEVICE_ID?></deviceId><deviceName><?DEVICE_NAME?></deviceName><deviceType><?DEVICE_TYPE?></deviceType><appVersion><?APP_VERSION?></appVersion><time><?TIME?></time><key><?KEY?></key><secretKey><?SECRET_KEY?></secretKey><secretKeyIV><?SECRET_KEY_IV?></secretKeyIV><encryptedDeviceKey><?ENCRYPTED_DEVICE_KEY?></encryptedDeviceKey><myIP><?MY_IP?></myIP><myPort><?MY_PORT?></myPort></handshake2>";

    /**
     * Milliseconds, used both as the connect timeout and as the socket read timeout.
     */
    private final int TIMEOUT = 60000;
    /**
     * Window in milliseconds during which a repeated request for the same peer is ignored.
     */
    static final long REPEAT_IP_INTERVAL = 120000;

    private static final HandshakeManager instance = new HandshakeManager();
    private String className = HandshakeManager.class.getName();

    /**
     * Peer id to the time its outgoing handshake was queued; entries are removed when the worker
     * thread ends, and every access holds this instance's monitor.
     */
    private final HashMap<String, Date> queue = new HashMap<String, Date>();

    /**
     * End tags handed to SocketProtocol.readUntilEndTag so it knows where each message stops.
     */
    private final String[] endString1 = {"</handshake1>"};
    private final String[] endString2 = {"</handshake2>"};

    private HandshakeManager() {

    }

    public static HandshakeManager getInstance() {

        return instance;
    }

    /**
     * Returns true when a handshake was started, is already queued, or the old exchange ran; false
     * when it defers to the peer or fails. The whole body holds the monitor so the queue check and
     * put cannot interleave with another request.
     */
    public boolean sendKeyRequest(String remoteDeviceId, String remoteIP, int remotePort, String remoteAppVersionNumber) {

        synchronized (this) {
            try {
                // A result of 1 when comparing "2.0" with the peer's version selects the older
                // publicKey exchange instead of the socket handshake.
                if (DeviceUtils.compareVersions("2.0", remoteAppVersionNumber)==1) {

                    startOld(remoteDeviceId, remoteIP, remotePort);
                    return true;
                }

                //if my device id is smaller than the other devices id, do not start handshake (the other device,
                //will ask for a handshake)
                String myDeviceId=DeviceManager2.getInstance().get().getId();
                // With ids "a1" here and "b2" remote, compareTo is negative, so this device only
                // pings and waits for the peer to connect; equal ids land here too. Only one side
                // opens the socket.
                if (myDeviceId.compareTo(remoteDeviceId)<=0) {

                    ping(remoteIP, remotePort);
                    return false;
                }

                //do not add two handshakes at the same time
                Date now=new Date();
                Date lastConnectionTime=queue.get(remoteDeviceId);

                // Queued at t=1000, a request at t=100000 is within 1000+120000=121000 and is
                // skipped; one at t=130000 starts a new handshake.
                boolean repeatIP=(lastConnectionTime!=null && now.getTime()<=(lastConnectionTime.getTime()+REPEAT_IP_INTERVAL));

                // A handshake already queued for this peer counts as success, so the caller gets
                // true.
                if (repeatIP) return true;

                //add end start [new thread] handshake
                queue.put(remoteDeviceId, now);
                start(remoteDeviceId, remoteIP, remotePort);
                return true;
            }
            catch (Throwable e) {

                Logger.error(className, "add", e);
                return false;
            }
        }
    }

    /**
     * Sends this device's publicKey packet only while the peer's key is still unknown; getKeys
     * creates and saves this device's key first if needed.
     */
    private void startOld(String remoteDeviceId, String remoteIP, int remotePort) throws Exception{

    Keys keys=getKeys(remoteDeviceId);

    if (keys.getReceiverKey()==null)
        AppUtils.sendPacket(new PublicKeyXML(keys).get(), remoteDeviceId, remoteIP, remotePort);
    }

    /**
     * Runs on a new thread so sendKeyRequest returns while still holding the lock. The order is:
     * send handshake1, consume the peer's handshake1, send handshake2, read the peer's handshake2,
     * save, then ping.
     */
    private void start(final String remoteDeviceId, final String remoteIP, final int remotePort) {

        new Thread(new Runnable() {

            public void run() {

                Socket socket=null;
                InputStream inputStream = null;
                OutputStream outputStream = null;

                try {

                    socket=new Socket();
                    socket.connect(new InetSocketAddress(remoteIP, remotePort), TIMEOUT);
                    socket.setSoTimeout(TIMEOUT);

                    inputStream = socket.getInputStream();
                    outputStream = socket.getOutputStream();

                    Keys keys=getKeys(remoteDeviceId);

                    sendHandshake1(outputStream);
                    // The peer's handshake1 is read only to consume it up to its end tag; its
                    // content is dropped.
                    SocketProtocol.readUntilEndTag(inputStream, endString1);

                    sendHandshake2(outputStream, keys);
                    readHandshake2(inputStream, keys);

                    // Persists the receiver values that readHandshake2 set on the Keys object
                    // stored in the device record.
                    DeviceManager2.getInstance().save();
                    ping(remoteIP, remotePort);
                }
                catch (Throwable e) {
                    Logger.error(className, "start", e);
                    // Drops this peer's keys so the next handshake begins with a freshly generated
                    // key of this device.
                    onError(remoteDeviceId);
                }
                finally {

                    closeStreams(inputStream, outputStream, socket);
                    // Taken under the same monitor as sendKeyRequest; once removed, a new request
                    // for this peer starts a handshake at once.
                    synchronized (HandshakeManager.this) {
                        queue.remove(remoteDeviceId);
                    }
                }

            }
        }).start();


    }

    /**
     * Responder side. The peer's handshake2 is read before this device's is sent, mirroring start,
     * where the initiator sends first and then reads. The streams are not closed here.
     */
    public void listen(String message, InputStream inputStream, OutputStream outputStream) {

        // Stays null if parsing fails, so onError then has no entry to remove.
        String remoteDeviceId = null;

        try {
            remoteDeviceId = TextHelper.substringBetween(message, "<deviceId>", "</deviceId>");

            Keys keys=getKeys(remoteDeviceId);

            sendHandshake1(outputStream);
            readHandshake2(inputStream, keys);
            sendHandshake2(outputStream, keys);
            DeviceManager2.getInstance().save();
        }
        catch (Throwable e) {

            Logger.error(className, "listen", e);
            onError(remoteDeviceId);
        }
    }

    /**
     * The older (before 2.0) exchange, on a received publicKey: makes sure keys for the peer exist
     * and, while the peer's own key is still missing, sends this device's publicKey back.
     */
    public void updateDevice(String remoteDeviceId, String remoteIP, int remotePort, String remoteAppVersionNumber) {

        try {
            startOld(remoteDeviceId, remoteIP, remotePort);
        }
        catch (Throwable e) {

            Logger.error(className, "updateDevice", e);
        }
    }

    /**
     * Keys for a peer not known yet (the caller passes a null id and stores them once the peer's
     * id is known).
     */
    public Keys createKeys(String remoteDeviceId) {

        // Only this device's key is set: 32 random characters, the same length getKeys uses.
        Keys keys=new Keys();
        keys.setMyKey(AppUtils.randomString(32));
        return keys;
    }

    /**
     * This device's half of a handshake made through the web (adding a remote device): the
     * handshake2 fields, plus the common DDNS key and, when known, the direct internet address and
     * port. The peer reads it back as a handshake2.
     */
    public String encodeKeys(Keys keys, String address, String ports) throws UnsupportedEncodingException {

        MyDevice myDevice=DeviceManager2.getInstance().get();
        HashMap<String, Object> variablesList=handshake2Variables(keys);
        // Each optional field is added only when its value is non-null.
        if (myDevice.getCommonEncryptionKey()!=null) variablesList.put("ENCRYPTED_DEVICE_KEY", myDevice.getCommonEncryptionKey());
        if (address!=null) variablesList.put("MY_IP", address);
        if (ports!=null) variablesList.put("MY_PORT", ports);

        return new TemplateParser().render(HANDSHAKE_2_REMOTE_XML, variablesList);
    }

    /**
     * Returns the Keys object stored in the device's map, creating and inserting an empty one when
     * absent, so later setters change what the next save persists. This device's key is generated
     * and saved only when it is missing.
     */
    private Keys getKeys(String remoteDeviceId) {

        HashMap<String, Keys> keysHashMap=DeviceManager2.getInstance().get().getKeys();

        Keys keys=keysHashMap.get(remoteDeviceId);

        //if none exists, create one and add it
        if (keys==null) {
            keys=new Keys();
            keysHashMap.put(remoteDeviceId, keys);
        }

        //if the keys don't have my keys, create them
        if (keys.getMyKey()==null) {
            keys.setMyKey(AppUtils.randomString(32));
            DeviceManager2.getInstance().save();
        }

        return keys;
    }

    /**
     * Handshake1 carries only identity, version and time, with no keys. The message is flushed so
     * the peer's read can reach the end tag.
     */
    private void sendHandshake1(OutputStream outputStream) throws Exception {

        MyDevice myDevice=DeviceManager2.getInstance().get();
        HashMap<String, Object> variablesList=new HashMap<String, Object>();
        variablesList.put("TIME", new Date().getTime());
        variablesList.put("DEVICE_ID", myDevice.getId());
        variablesList.put("DEVICE_NAME", URLEncoder.encode(myDevice.getName(), "UTF-8"));
        variablesList.put("DEVICE_TYPE", AppUtils.getDeviceType());
        variablesList.put("APP_VERSION", AppUtils.getAppVersion());

        String message=new TemplateParser().render(HANDSHAKE_1_XML, variablesList);
        byte[] messageByte=message.getBytes("UTF-8");

        outputStream.write(messageByte);
        outputStream.flush();
    }

    private void sendHandshake2(OutputStream outputStream, Keys keys) throws Exception {

        String message=new TemplateParser().render(HANDSHAKE_2_XML, handshake2Variables(keys));
        byte[] messageByte=message.getBytes("UTF-8");

        outputStream.write(messageByte);
        outputStream.flush();
    }

    /**
     * Shared by sendHandshake2 and encodeKeys. The key string is turned into UTF-8 bytes, and it,
     * the secret key and the IV are Base64-encoded with NO_WRAP so each stays on one line inside
     * its XML tag.
     */
    private HashMap<String, Object> handshake2Variables(Keys keys) throws UnsupportedEncodingException {

        MyDevice myDevice=DeviceManager2.getInstance().get();
        HashMap<String, Object> variablesList=new HashMap<String, Object>();
        variablesList.put("TIME", new Date().getTime());
        variablesList.put("DEVICE_NAME", URLEncoder.encode(myDevice.getName(), "UTF-8"));
        variablesList.put("DEVICE_TYPE", AppUtils.getDeviceType());
        variablesList.put("APP_VERSION", AppUtils.getAppVersion());
        variablesList.put("DEVICE_ID", myDevice.getId());

        //send my keys to the remote device
        variablesList.put("KEY", Base64.encodeToString(keys.getMyKey().getBytes("UTF-8"), Base64.NO_WRAP));
        variablesList.put("SECRET_KEY", Base64.encodeToString(keys.getMySecretKey(), Base64.NO_WRAP));
        variablesList.put("SECRET_KEY_IV", Base64.encodeToString(keys.getMySecretKeyIV(), Base64.NO_WRAP));
        return variablesList;
    }

    /**
     * Reads up to </handshake2>, decodes the three Base64 fields and stores them as the receiver
     * values. The key bytes become a UTF-8 string again, reversing the encoding of KEY in
     * handshake2Variables.
     */
    private void readHandshake2(InputStream inputStream, Keys keys) throws Exception {

        String message=SocketProtocol.readUntilEndTag(inputStream , endString2);
        byte[] key = Base64.decode(TextHelper.substringBetween(message, "<key>", "</key>"), Base64.NO_WRAP);
        byte[] secretKey = Base64.decode(TextHelper.substringBetween(message, "<secretKey>", "</secretKey>"), Base64.NO_WRAP);
        byte[] secretKeyIV = Base64.decode(TextHelper.substringBetween(message, "<secretKeyIV>", "</secretKeyIV>"), Base64.NO_WRAP);

        keys.setReceiverKey(new String(key, "UTF-8"));
        keys.setReceiverSecretKey(secretKey);
        keys.setReceiverSecretKeyIV(secretKeyIV);
    }

    private void ping(String remoteIP, int remotePort) throws Exception {

        // Sends a NetworkScanner packet built for the peer's address, with no device id attached.
        AppUtils.sendPacket(NetworkScanner.getInstance().buildPacket(remoteIP, null), null, remoteIP, remotePort);
    }

    /**
     * Removes the peer's whole Keys entry and saves; a failure here is only logged, so the
     * caller's error handling is not interrupted.
     */
    private void onError(String remotDeviceId) {

        if (remotDeviceId!=null) {

            try {

                MyDevice myDevice=DeviceManager2.getInstance().get();
                myDevice.getKeys().remove(remotDeviceId);
                DeviceManager2.getInstance().save();
            }
            catch (Throwable e) {
                Logger.error(className, "onError", e);
            }
        }
    }

    /**
     * Each close has its own try so a failure on one still lets the others close; nulls are
     * skipped for resources that were never opened before an earlier failure.
     */
    private void closeStreams(InputStream inputStream, OutputStream outputStream, Socket socket) {

        if (inputStream!=null) {
            try {
                inputStream.close();
            }
            catch (Throwable e) {
                Logger.error(className, "closeStreams", e);
            }
        }

        if (outputStream!=null) {
            try {

                outputStream.close();
            }
            catch (Throwable e) {
                Logger.error(className, "closeStreams", e);
            }
        }

        if (socket!=null) {
            try {

                socket.close();
            }
            catch (Throwable e) {
                Logger.error(className, "closeStreams", e);
            }
        }
    }

}
