package app.protocol.messages;

import android.content.Context;

import java.io.IOException;
import java.net.URLEncoder;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

import app.util.TemplateParser;
import net.telrovex.device.DeviceManager2;
import net.telrovex.device.MyDevice;
import net.telrovex.notification.MyNotification;
import net.telrovex.notification.NotificationAction;

public final class NotificationMessage {

    private String key;
    private MyNotification notification;
    private Context context;

    public NotificationMessage(MyNotification notification, String key, Context context) {
        this.notification = notification;
        this.key = key;
        this.context = context;
    }

    public byte[] buildPacket() throws IOException, InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException, BadPaddingException,
            IllegalBlockSizeException, NoSuchPaddingException {
        MyDevice myDevice = DeviceManager2.getInstance().getMyDevice();

        HashMap<String, Object> attributes = new HashMap<String, Object>();
        attributes.put("NOTIFICATION_ID", "" + notification.getId());
        if(notification.getMyId() == null) {
            notification.setMyId("");
        }
        attributes.put("NOTIFICATION_MY_ID", URLEncoder.encode(notification.getMyId()));
        attributes.put("APP_PACKAGE", notification.getPackageName());
        attributes.put("APP_NAME", notification.getAppName());
        if(notification.getTitle() != null) {
            attributes.put("TITLE", URLEncoder.encode(notification.getTitle(), "UTF-8"));
        }
        if(notification.getTickerText() != null) {
            attributes.put("TICKER", URLEncoder.encode(notification.getTickerText(), "UTF-8"));
        }
        if(notification.getExtraText() != null) {
            attributes.put("TEXT", URLEncoder.encode(notification.getExtraText(), "UTF-8"));
        }        
        attributes.put("TIME", (new Date()).getTime());
        attributes.put("DEVICE_ID", myDevice.getId());
        attributes.put("DEVICE_NAME", URLEncoder.encode(myDevice.getName(), "UTF-8"));
        if(notification.isDialer()) {
        	attributes.put("IS_DIALER", notification.getDialerStatus());
        } else {
        	attributes.put("IS_DIALER", "0");
        }
        if(notification.isSMS()) {
            attributes.put("IS_SMS", "1");
        } else {
            attributes.put("IS_SMS", "0");
        }
        attributes.put("HAVE_REPLY", (notification.isHaveReply() ? "1" : "0"));
        if(notification.getActions() != null && notification.getActions().size() > 0) {
            List<HashMap<String, String>> items = new ArrayList<HashMap<String, String>>();
            attributes.put("ACTIONS", items);
            for(int i=0;i<notification.getActions().size();i++) {
                HashMap<String, String> attributesItem = new HashMap<String, String>();
                items.add(attributesItem);
                attributesItem.put("ACTION_TEXT", ((NotificationAction) notification.getActions().get(i)).getText());
            }
        }
        TemplateParser templateParserHandler = new TemplateParser();
        byte[] messageDataByteArray = 
                templateParserHandler.render("<notification>" +
                                             "<notificationId><?NOTIFICATION_ID?></notificationId>" +
                                             "<notificationMyId><?NOTIFICATION_MY_ID?></notificationMyId>" +
                                             "<isDialer><?IS_DIALER?></isDialer>" +
                                             "<callerName><?NOTIFICATION_CALLER_NAME?></callerName>" +
                                             "<callerNumber><?NOTIFICATION_CALLER_NUMBER?></callerNumber>" +                                             
                                             "<packageName><?APP_PACKAGE?></packageName>" +
                                             "<appName><?APP_NAME?></appName>" +
                                             "<title><?TITLE?></title>" +
                                             "<ticker><?TICKER?></ticker>" +
                                             "<text><?TEXT?></text>" +
                                             "<isSMS><?IS_SMS?></isSMS>" +
                                             "<notificationHaveReply><?HAVE_REPLY?></notificationHaveReply>" +
                                             "<notificationActions>" +
                                             "<?repeat ACTIONS?>" +
                                             "<notificationAction>" +
                                             "<actionText><?ACTION_TEXT?></actionText>" +
                                             "</notificationAction>" +
                                             "</repeat>" +
                                             "</notificationActions>" +
                                             "<deviceId><?DEVICE_ID?></deviceId>" +
                                             "<deviceName><?DEVICE_NAME?></deviceName>" +
                                             "<time><?TIME?></time>" +
                                             "</notification>", attributes).getBytes("UTF-8");
        byte[] packetDataGIP224 = MessageCrypto.buildContainer(myDevice.getId(), key, messageDataByteArray, context);
        return packetDataGIP224;
    }

}
