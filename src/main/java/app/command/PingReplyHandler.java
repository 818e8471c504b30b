/*
 * Records a device that answered a ping as online. The answer is ignored unless this device holds
 * both keys for the sender. Otherwise it builds a Device from the name, type, version,
 * SMS-permission flag and advertised port in the XML, uses the IP address of the socket, and
 * passes it to DeviceManager.addOnline.
 */
package app.command;

import android.content.Context;

import app.text.TextHelper;
import app.util.Logger;
import app.util.Strings;

import java.net.Socket;
import java.net.URLDecoder;

import net.telrovex.device.Device;
import net.telrovex.device.DeviceManager;
import net.telrovex.device.Keys;
import net.telrovex.device.DeviceManager2;
import net.telrovex.utils.AppUtils;

public final class PingReplyHandler {

    private final static PingReplyHandler INSTANCE = new PingReplyHandler();
    private final String TAG = PingReplyHandler.class.getName();
    protected final StringBuilder LOCK = new StringBuilder();
    protected Context context;

    private PingReplyHandler(){
    }

    public static PingReplyHandler getInstance(){
        return INSTANCE;
    }

    public void handleMessage(String xml, byte[] image, Socket socket){
        synchronized (LOCK) {
            try {
                if (xml.contains("</pingReply>")){
                    String deviceId = TextHelper.substringBetween(xml, "<deviceId>", "</deviceId>");
                    Keys keys = (Keys) DeviceManager2.getInstance().getLocalDevice().getKeys().get(deviceId);
                    // Without both keys, the reply is dropped and the device is not listed.
                    if ((keys==null) || (keys.getMyKey()==null) || (keys.getReceiverKey()==null)){
                        return;
                    }
                    String strDeviceHasSMSPerm = TextHelper.substringBetween(xml, "<deviceHasSmsPerm>", "</deviceHasSmsPerm>");
                    String strOtherPort = TextHelper.substringBetween(xml, "<myPort>", "</myPort>");
                    // parsePort receives 0 as its second argument, unlike the ping handlers, which
                    // pass the server port.
                    int otherPort = AppUtils.parsePort(strOtherPort, 0);
                    Device d = new Device();
                    d.setId(deviceId);
                    String deviceName = TextHelper.substringBetween(xml, "<deviceName>", "</deviceName>");
                    // The device name is URL-decoded as UTF-8, so "My+Phone" becomes "My Phone".
                    d.setName(URLDecoder.decode(deviceName, "UTF-8"));
                    String deviceType = TextHelper.substringBetween(xml, "<deviceType>", "</deviceType>");
                    d.setDeviceType(deviceType);
                    String appVersionNumber = TextHelper.substringBetween(xml, "<appVersion>", "</appVersion>");
                    d.setAppVersionNumber(appVersionNumber);
                    d.setIp(socket.getInetAddress().getHostAddress());
                    d.setPort(otherPort);
                    // A missing or blank flag counts as having SMS permission; only a value other
                    // than "1" clears it, for example "0" gives false.
                    if (Strings.isBlank(strDeviceHasSMSPerm) || ("1".equals(strDeviceHasSMSPerm))){
                        d.setHasSMSPermission(true);
                    }
                    else{
                        d.setHasSMSPermission(false);
                    }
                    DeviceManager.getInstance().addOnline(d);
                }
            }
            catch (Throwable exc){
                Logger.error(TAG, "digest", exc);
            }
        }
    }

    public void setContext(Context context) {
        if (this.context == null) {
            this.context = context;
        }
    }

}
