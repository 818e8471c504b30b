/*
 * Answers a stealth ping without listing the sender as an online device. When this device holds
 * both keys for the sender and the sender's encrypted id decrypts to its claimed id, a
 * PingReplyMessage is sent to the socket address at the advertised port. When either key is
 * missing, a key request is sent through HandshakeManager instead. Messages carrying the local
 * device's own id are ignored.
 */
package app.command;

import android.content.Context;
import android.util.Base64;

import app.ddns.DdnsService;
import app.protocol.messages.MessageCrypto;
import app.protocol.messages.PingReplyMessage;
import app.text.TextHelper;
import app.util.Logger;
import app.util.NetworkUtils;
import app.util.Strings;

import java.net.Socket;

import net.telrovex.device.Keys;
import net.telrovex.device.DeviceManager2;
import net.telrovex.network.ConnectionServer;
import net.telrovex.network.HandshakeManager;
import net.telrovex.utils.AppUtils;

public final class PingStealthHandler {

    private final static PingStealthHandler INSTANCE = new PingStealthHandler();
    private final String TAG = PingStealthHandler.class.getName();
    protected final StringBuilder LOCK = new StringBuilder();
    protected Context context;

    private PingStealthHandler(){
    }

    public static PingStealthHandler getInstance(){
        return INSTANCE;
    }

    public void handleMessage(String xml, byte[] image, Socket socket){
        synchronized (LOCK) {
            try {
                if (xml.contains("</pingStealth>")) {
                    String deviceId = TextHelper.substringBetween(xml, "<deviceId>", "</deviceId>");
                    if (deviceId.equals(DeviceManager2.getInstance().getLocalDevice().getId())) {
                        return;
                    }
                    // A null result or a missing key selects the key-request branch below.
                    Keys keys = (Keys) DeviceManager2.getInstance().getLocalDevice().getKeys().get(deviceId);
                    String strOtherPort = TextHelper.substringBetween(xml, "<myPort>", "</myPort>");
                    // parsePort receives the local server port as its second argument, and this
                    // port is used in both branches.
                    int otherPort = AppUtils.parsePort(strOtherPort, ConnectionServer.getInstance().getPort());
                    if ((keys != null) && (keys.getMyKey() != null) && (keys.getReceiverKey() != null)) {
                        String deviceIdOtherEnc = TextHelper.substringBetween(xml, "<deviceIdEnc>", "</deviceIdEnc>");
                        byte[] raw = Base64.decode(deviceIdOtherEnc, Base64.NO_WRAP);
                        String deviceIdOther = MessageCrypto.decryptToString(deviceId, raw, context);
                        // A blank decryption result, or one that differs from the claimed id, ends
                        // handling without any reply.
                        if (Strings.isBlank(deviceIdOther) || (!deviceId.equals(deviceIdOther))) {
                            return;
                        }
                        String ipOther = socket.getInetAddress().getHostAddress();
                        PingReplyMessage pm = new PingReplyMessage(deviceId, context);
                        // For an address outside the site-local range, the reply advertises the
                        // port from DdnsService.
                        if (!NetworkUtils.isSiteLocalAddress(ipOther)){
                            pm.setPort(DdnsService.getPort());
                        }
                        byte[] replyBuf = pm.toBytes();
                        AppUtils.sendPacket(replyBuf, deviceId, ipOther, otherPort);
                    } else {
                        String appVersionNumber = TextHelper.substringBetween(xml, "<appVersion>", "</appVersion>");
                        // The app version is read only in this branch, where it goes along with
                        // the key request.
                        HandshakeManager.getInstance().sendKeyRequest(deviceId, socket.getInetAddress().getHostAddress(), otherPort, appVersionNumber);
                    }
                }
            } catch (Throwable exc) {
                Logger.error(TAG, "digest", exc);
            }
        }
    }

    /**
     * Only the first non-null context is kept; the decryption and the reply message read it.
     */
    public void setContext(Context context) {
        if (this.context == null) {
            this.context = context;
        }
    }

}
