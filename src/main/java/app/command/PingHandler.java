/*
 * Handles a ping from another device. A sender this device has no complete key pair for gets a key
 * request through HandshakeManager. A sender with both keys is first checked: its encrypted id
 * must decrypt to its claimed id before it is recorded as an online device. It then gets a ping
 * reply if this device's visibility settings allow it, and possibly an EncryptedIdMessage.
 * sendPingReply is public and also builds that encrypted id message by itself.
 */
package app.command;

import android.content.Context;
import android.util.Base64;

import app.ddns.DdnsService;
import app.protocol.messages.MessageCrypto;
import app.protocol.messages.PingReplyMessage;
import app.protocol.messages.EncryptedIdMessage;
import app.text.TextHelper;
import app.util.Logger;
import app.util.Strings;
import app.util.NetworkUtils;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.Socket;
import java.net.URLDecoder;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

import net.telrovex.device.Device;
import net.telrovex.device.DeviceManager;
import net.telrovex.device.Keys;
import net.telrovex.device.DeviceManager2;
import net.telrovex.network.ConnectionServer;
import net.telrovex.network.HandshakeManager;
import net.telrovex.setting.SettingsManager2;
import net.telrovex.utils.AppUtils;
import net.telrovex.utils.VersionUtils;

public final class PingHandler {

    private final static PingHandler INSTANCE = new PingHandler();
    private final String TAG = PingHandler.class.getName();
    protected final StringBuilder LOCK = new StringBuilder();
    protected Context context;

    private PingHandler(){
    }

    public static PingHandler getInstance(){
        return INSTANCE;
    }

    /**
     * Records the sender as online only after proving the ping came from the holder of that
     * device's key.
     */
    private void addDevice(String xml, String deviceId, String appVersionNumber, String strOtherPort, Socket socket) throws UnsupportedEncodingException {
        String deviceIdOtherEnc = TextHelper.substringBetween(xml, "<deviceIdEnc>", "</deviceIdEnc>");
        byte[] raw = Base64.decode(deviceIdOtherEnc, Base64.NO_WRAP);
        String deviceIdOther = MessageCrypto.decryptToString(deviceId, raw, context);
        // A blank decryption result, or one that differs from the claimed id, returns without
        // adding the device.
        if (Strings.isBlank(deviceIdOther) || (!deviceId.equals(deviceIdOther))){
            return;
        }
        Device d = new Device();
        d.setId(deviceId);
        String deviceName = TextHelper.substringBetween(xml, "<deviceName>", "</deviceName>");
        d.setName(URLDecoder.decode(deviceName, "UTF-8"));
        String deviceType = TextHelper.substringBetween(xml, "<deviceType>", "</deviceType>");
        d.setDeviceType(deviceType);
        d.setAppVersionNumber(appVersionNumber);
        d.setIp(socket.getInetAddress().getHostAddress());
        // parsePort receives 0 as its second argument here but the local server port in
        // handleMessage, so the stored port and the reply port can differ.
        int otherPort = AppUtils.parsePort(strOtherPort, 0);
        d.setPort(otherPort);
        d.setOnline(true);
        DeviceManager.getInstance().addOnline(d);
    }

    public void handleMessage(String xml, byte[] image, Socket socket){
        synchronized (LOCK) {
            try {
                if (xml.contains("</ping>")) {
                    String deviceId = TextHelper.substringBetween(xml, "<deviceId>", "</deviceId>");
                    String appVersionNumber = TextHelper.substringBetween(xml, "<appVersion>", "</appVersion>");
                    String strOtherPort = TextHelper.substringBetween(xml, "<myPort>", "</myPort>");
                    // This port is used for both the key request and the replies.
                    int otherPort = AppUtils.parsePort(strOtherPort, ConnectionServer.getInstance().getPort());
                    if (deviceId.equals(DeviceManager2.getInstance().getLocalDevice().getId())) {
                        return;
                    }
                    // Keys are looked up by the sender id in the local device's key map; both
                    // myKey and receiverKey must be present.
                    Keys keys = (Keys) DeviceManager2.getInstance().getLocalDevice().getKeys().get(deviceId);
                    if ((keys != null) && (keys.getMyKey() != null) && (keys.getReceiverKey() != null)) {
                        addDevice(xml, deviceId, appVersionNumber, strOtherPort, socket);
                        replyIfVisible(deviceId, otherPort, socket);
                    } else {
                        // Without a full key pair, no device is added and no reply is sent; only
                        // the key request goes out.
                        HandshakeManager.getInstance().sendKeyRequest(deviceId, socket.getInetAddress().getHostAddress(), otherPort, appVersionNumber);
                        return;
                    }
                }
            } catch (Throwable exc) {
                Logger.error(TAG, "digest", exc);
            }
        }
    }
    /**
     * Whether a ping reply is sent depends on the visibility settings, but sendPingReply is called
     * either way.
     */
    private void replyIfVisible(String deviceId, int otherPort, Socket socket) throws IOException, InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        boolean visibleFromAuthorized = SettingsManager2.getInstance().getSettings().isVisibleFromAuthorized();
        boolean visibleFromUnauthorized = SettingsManager2.getInstance().getSettings().isVisibleFromUnauthorized();
        boolean authorizedSender = DeviceManager.getInstance().isAuthorized(deviceId);
        // An authorized sender gets a reply only if visibleFromAuthorized is on, and an
        // unauthorized one only if visibleFromUnauthorized is on; with both off, no ping reply is
        // sent.
        if ((visibleFromAuthorized && authorizedSender) || (visibleFromUnauthorized && (!authorizedSender))) {
            sendReply(deviceId, otherPort, socket);
        }
        // With isReply false, the encrypted id goes out only while the device has no common
        // encrypted key yet.
        sendPingReply(deviceId, otherPort, socket.getInetAddress().getHostAddress(), false);
    }
    public void sendPingReply(String otherDeviceId, int otherPort, String ipOther, boolean isReply) throws IOException, InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        Device d = DeviceManager.getInstance().findDevice(otherDeviceId);
        // Sends only for a known device whose version isCompatible accepts. The device must also
        // have a blank common key or this must be a reply; for example, a known compatible device
        // that already has a key and isReply false gets nothing.
        if ((d != null) && (VersionUtils.isCompatible(otherDeviceId, d.getAppVersionNumber())) && ((Strings.isBlank(d.getCommonEncryptedKey())) || (isReply))) {
            EncryptedIdMessage m = new EncryptedIdMessage(otherDeviceId, isReply, context);
            byte[] buf = m.toBytes();
            AppUtils.sendPacket(buf, otherDeviceId, ipOther, otherPort);
        }
    }

    /**
     * The reply goes to the sender's socket address at the port it advertised.
     */
    private void sendReply(String deviceId, int otherPort, Socket socket) throws IOException, InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        String ipOther = socket.getInetAddress().getHostAddress();
        PingReplyMessage pm = new PingReplyMessage(deviceId, context);
        // For an address outside the site-local range, the reply advertises the port from
        // DdnsService instead.
        if (!NetworkUtils.isSiteLocalAddress(ipOther)){
            pm.setPort(DdnsService.getPort());
        }
        byte[] replyBuf = pm.toBytes();
        AppUtils.sendPacket(replyBuf, deviceId, ipOther, otherPort);
    }

    public void setContext(Context context) {
        if (this.context == null) {
            this.context = context;
        }
    }

}
