package net.telrovex.network;

import android.util.Base64;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URLEncoder;
import java.util.Date;
import java.util.HashMap;

import net.droidopoulos.text.TextUtils;
import net.droidopoulos.utils.MyLog;
import net.droidopoulos.utils.Parser;
import net.telrovex.device.Keys;
import net.telrovex.device.MyDevice;
import net.telrovex.device.MyDeviceManager;
import net.telrovex.utils.Utils;
import net.telrovex.xml.PublicKeyXML;

public final class HandshakeManager {

    private static final String HANDSHAKE_1_XML = "<handshake1><deviceId><?DEVICE_ID?></deviceId><deviceName><?DEVICE_NAME?></deviceName><deviceType><?DEVICE_TYPE?></deviceType><appVersion><?APP_VERSION?></appVersion><time><?TIME?></time></handshake1>";
    private static final String HANDSHAKE_2_XML = "<handshake2><deviceId><?DEVICE_ID?></deviceId><deviceName><?DEVICE_NAME?></deviceName><deviceType><?DEVICE_TYPE?></deviceType><appVersion><?APP_VERSION?></appVersion><time><?TIME?></time><key><?KEY?></key><secretKey><?SECRET_KEY?></secretKey><secretKeyIV><?SECRET_KEY_IV?></secretKeyIV></handshake2>";

    private final int TIMEOUT = 60000;
    static final long REPEAT_IP_INTERVAL = 120000;

    private static final HandshakeManager instance = new HandshakeManager();
    private String className = HandshakeManager.class.getName();

    private final HashMap<String, Date> queue = new HashMap<String, Date>();

    private final String[] endString1 = {"</handshake1>"};
    private final String[] endString2 = {"</handshake2>"};

    private HandshakeManager() {

    }

    public static HandshakeManager getInstance() {

        return instance;
    }

    public boolean add(String remoteDeviceId, String remoteIP, String remoteAppVersionNumber) {

        synchronized (this) {
            try {
                if (Utils.compareVersions("2.0", remoteAppVersionNumber)==1) {

                    startOld(remoteDeviceId, remoteIP);
                    return true;
                }

                //if my device id is smaller than the other devices id, do not start handshake (the other device,
                //will ask for a handshake)
                String myDeviceId=MyDeviceManager.getInstance().get().getId();
                if (myDeviceId.compareTo(remoteDeviceId)<=0) {

                    ping(remoteIP);
                    return false;
                }

                //do not add two handshakes at the same time
                Date now=new Date();
                Date lastConnectionTime=queue.get(remoteDeviceId);

                boolean repeatIP=(lastConnectionTime!=null && now.getTime()<=(lastConnectionTime.getTime()+REPEAT_IP_INTERVAL));

                if (repeatIP) return true;

                //add end start [new thread] handshake
                queue.put(remoteDeviceId, now);
                start(remoteDeviceId, remoteIP);
                return true;
            }
            catch (Throwable e) {

                MyLog.e(className, "add", e);
                return false;
            }
        }
    }

    private void startOld(String remoteDeviceId, String remoteIP) throws Exception{

    Keys keys=getKeys(remoteDeviceId);

    if (keys.getReceiverKey()==null)
        Utils.sendMessage(new PublicKeyXML(keys).get(), remoteIP);
    }

    private void start(final String remoteDeviceId, final String remoteIP) {

        new Thread(new Runnable() {

            public void run() {

                Socket socket=null;
                InputStream inputStream = null;
                OutputStream outputStream = null;

                try {

                    socket=new Socket();
                    socket.connect(new InetSocketAddress(remoteIP, ServerManager.getInstance().getPort()), TIMEOUT);
                    socket.setSoTimeout(TIMEOUT);

                    inputStream = socket.getInputStream();
                    outputStream = socket.getOutputStream();

                    Keys keys=getKeys(remoteDeviceId);

                    sendHandshake1(outputStream);
                    ReceiverUtils.getMessage(inputStream, endString1);

                    sendHandshake2(outputStream, keys);
                    readHandshake2(inputStream, keys);

                    MyDeviceManager.getInstance().save();
                    ping(remoteIP);
                }
                catch (Throwable e) {
                    MyLog.e(className, "start", e);
                    onError(remoteDeviceId);
                }
                finally {

                    closeStreams(inputStream, outputStream, socket);
                    queue.remove(remoteDeviceId);
                }

            }
        }).start();


    }

    public void listen(String message, InputStream inputStream, OutputStream outputStream) {

        String remoteDeviceId = null;

        try {
            remoteDeviceId = TextUtils.getSubstring(message, "<deviceId>", "</deviceId>");

            Keys keys=getKeys(remoteDeviceId);

            sendHandshake1(outputStream);
            readHandshake2(inputStream, keys);
            sendHandshake2(outputStream, keys);
            MyDeviceManager.getInstance().save();
        }
        catch (Throwable e) {

            MyLog.e(className, "listen", e);
            onError(remoteDeviceId);
        }
    }

    private Keys getKeys(String remoteDeviceId) {

        HashMap<String, Keys> keysHashMap=MyDeviceManager.getInstance().get().getKeys();

        Keys keys=keysHashMap.get(remoteDeviceId);

        //if none exists, create one and add it
        if (keys==null) {
            keys=new Keys();
            keysHashMap.put(remoteDeviceId, keys);
        }

        //if the keys don't have my keys, create them
        if (keys.getMyKey()==null) {
            keys.setMyKey(Utils.getEncryptionKey());
            MyDeviceManager.getInstance().save();
        }

        return keys;
    }

    private void sendHandshake1(OutputStream outputStream) throws Exception {

        MyDevice myDevice=MyDeviceManager.getInstance().get();
        HashMap<String, Object> variablesList=new HashMap<String, Object>();
        variablesList.put("TIME", new Date().getTime());
        variablesList.put("DEVICE_ID", myDevice.getId());
        variablesList.put("DEVICE_NAME", URLEncoder.encode(myDevice.getName(), "UTF-8"));
        variablesList.put("DEVICE_TYPE", Utils.getDeviceType());
        variablesList.put("APP_VERSION", Utils.getAppVersionNumber());

        String message=new Parser().substitute(HANDSHAKE_1_XML, variablesList);
        byte[] messageByte=message.getBytes("UTF-8");

        outputStream.write(messageByte);
        outputStream.flush();
    }

    private void sendHandshake2(OutputStream outputStream, Keys keys) throws Exception {

        MyDevice myDevice=MyDeviceManager.getInstance().get();
        HashMap<String, Object> variablesList=new HashMap<String, Object>();
        variablesList.put("TIME", new Date().getTime());
        variablesList.put("DEVICE_NAME", URLEncoder.encode(myDevice.getName(), "UTF-8"));
        variablesList.put("DEVICE_TYPE", Utils.getDeviceType());
        variablesList.put("APP_VERSION", Utils.getAppVersionNumber());
        variablesList.put("DEVICE_ID", myDevice.getId());

        //send my keys to the remote device
        variablesList.put("KEY", Base64.encodeToString(keys.getMyKey().getBytes("UTF-8"), Base64.NO_WRAP));
        variablesList.put("SECRET_KEY", Base64.encodeToString(keys.getMySecretKey(), Base64.NO_WRAP));
        variablesList.put("SECRET_KEY_IV", Base64.encodeToString(keys.getMySecretKeyIV(), Base64.NO_WRAP));

        String message=new Parser().substitute(HANDSHAKE_2_XML, variablesList);
        byte[] messageByte=message.getBytes("UTF-8");

        outputStream.write(messageByte);
        outputStream.flush();
    }

    private void readHandshake2(InputStream inputStream, Keys keys) throws Exception {

        String message=ReceiverUtils.getMessage(inputStream , endString2);
        byte[] key = Base64.decode(TextUtils.getSubstring(message, "<key>", "</key>"), Base64.NO_WRAP);
        byte[] secretKey = Base64.decode(TextUtils.getSubstring(message, "<secretKey>", "</secretKey>"), Base64.NO_WRAP);
        byte[] secretKeyIV = Base64.decode(TextUtils.getSubstring(message, "<secretKeyIV>", "</secretKeyIV>"), Base64.NO_WRAP);

        keys.setReceiverKey(new String(key, "UTF-8"));
        keys.setReceiverSecretKey(secretKey);
        keys.setReceiverSecretKeyIV(secretKeyIV);
    }

    private void ping(String remoteIP) throws Exception {

        Utils.sendMessage(ScanNetworkManager.getInstance().getMessage(), remoteIP);
    }

    private void onError(String remotDeviceId) {

        if (remotDeviceId!=null) {

            try {

                MyDevice myDevice=MyDeviceManager.getInstance().get();
                myDevice.getKeys().remove(remotDeviceId);
                MyDeviceManager.getInstance().save();
            }
            catch (Throwable e) {
                MyLog.e(className, "onError", e);
            }
        }
    }

    private void closeStreams(InputStream inputStream, OutputStream outputStream, Socket socket) {

        if (inputStream!=null) {
            try {
                inputStream.close();
            }
            catch (Throwable e) {
                MyLog.e(className, "closeStreams", e);
            }
        }

        if (outputStream!=null) {
            try {

                outputStream.close();
            }
            catch (Throwable e) {
                MyLog.e(className, "closeStreams", e);
            }
        }

        if (socket!=null) {
            try {

                socket.close();
            }
            catch (Throwable e) {
                MyLog.e(className, "closeStreams", e);
            }
        }
    }

}
