/*
 * Answers another device's request for a contact photo by sending that photo back as a PNG. The
 * sender must resolve to an authorized device that has phone and SMS sharing enabled, and the
 * request must name a contact id. The photo is then loaded through the stored context, compressed,
 * wrapped in a ContactIconMessage and sent to the sender's recorded IP and port. Nothing is sent
 * when the contact has no photo.
 */
package app.command;

import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;

import app.protocol.messages.ContactIconMessage;
import app.text.TextHelper;
import app.util.Logger;

import java.io.ByteArrayOutputStream;
import java.net.Socket;

import net.telrovex.contact.ContactUtils;
import net.telrovex.device.Device;
import net.telrovex.device.DeviceManager;
import net.telrovex.utils.AppUtils;

public final class ContactIconHandler {

    private final static ContactIconHandler INSTANCE = new ContactIconHandler();
    private final String TAG = ContactIconHandler.class.getName();
    /**
     * Used only as the monitor for handleMessage, so requests are served one at a time.
     */
    protected final StringBuilder LOCK = new StringBuilder();
    protected Context context;

    private ContactIconHandler(){
    }

    public static ContactIconHandler getInstance(){
        return INSTANCE;
    }

    public void handleMessage(String xml, byte[] image, Socket socket){
        synchronized (LOCK) {
            try {
                if (xml.contains("</contactIconRequest>")) {
                    String senderDeviceId = TextHelper.substringBetween(xml, "<deviceId>", "</deviceId>");
                    // A null result ends handling quietly, and no reply is sent.
                    Device senderDevice = DeviceManager.getInstance().findAuthorizedDevice(senderDeviceId);
                    if (senderDevice==null){
                        return;
                    }
                    // Even an authorized device gets no photo unless its phone-and-SMS sharing
                    // flag is set.
                    if (!senderDevice.isSendPhoneAndSMS()){
                        return;
                    }
                    String id = TextHelper.substringBetween(xml, "<id>", "</id>");
                    if (id == null) {
                        return;
                    }
                    Bitmap icon = ContactUtils.getContactPhoto(context, id);
                    if (icon != null) {
                        ByteArrayOutputStream stream = new ByteArrayOutputStream();
                        // PNG is lossless, so Android ignores the quality value of 100 here.
                        icon.compress(Bitmap.CompressFormat.PNG, 100, stream);
                        byte[] image2 = stream.toByteArray();
                        ContactIconMessage m = new ContactIconMessage(senderDevice.getId(), id, image2, context);
                        byte[] buf = m.toBytes();
                        AppUtils.sendPacket(buf, senderDevice.getId(), senderDevice.getIp(), senderDevice.getPort());
                        // The bitmap is recycled only after its bytes have been copied into image2
                        // and the packet has been sent.
                        icon.recycle();
                    }

                }
            }
            catch (PackageManager.NameNotFoundException exc){
            }
            catch (Throwable exc){
                Logger.error(TAG, "digest", exc);
            }
        }
    }

    /**
     * Only the first non-null context is kept.
     */
    public void setContext(Context context) {
        if (this.context == null) {
            this.context = context;
        }
    }

}
