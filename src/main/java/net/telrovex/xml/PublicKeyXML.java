package net.telrovex.xml;

import android.util.Base64;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Date;
import java.util.HashMap;

import app.util.TemplateParser;
import net.telrovex.device.DeviceManager2;
import net.telrovex.device.Keys;
import net.telrovex.device.MyDevice;
import net.telrovex.utils.AppUtils;

/**
 * The older (before 2.0) key exchange: this device's keys for one peer, sent in clear as a
 * publicKey packet and read by PublicKeyHandler. The key goes as it is, the secret key and its IV
 * Base64-encoded.
 */
public final class PublicKeyXML {

    private static final String PUBLIC_KEY_XML = "<publicKey><deviceId><?DEVICE_ID?></deviceId><deviceName><?DEVICE_NAME?></deviceName><deviceType><?DEVICE_TYPE?></deviceType><appVersion><?APP_VERSION?></appVersion><time><?TIME?></time><key><?KEY?></key><secretKey><?SECRET_KEY?></secretKey><secretKeyIV><?SECRET_KEY_IV?></secretKeyIV></publicKey>";

    private Keys keys;

    public PublicKeyXML(Keys keys) {

        this.keys = keys;
    }

    public byte[] get() throws UnsupportedEncodingException {

        MyDevice myDevice = DeviceManager2.getInstance().get();
        HashMap<String, Object> variablesList = new HashMap<String, Object>();
        variablesList.put("TIME", new Date().getTime());
        variablesList.put("DEVICE_ID", myDevice.getId());
        variablesList.put("DEVICE_NAME", URLEncoder.encode(myDevice.getName(), "UTF-8"));
        variablesList.put("DEVICE_TYPE", AppUtils.getDeviceType());
        variablesList.put("APP_VERSION", AppUtils.getAppVersion());
        variablesList.put("KEY", keys.getMyKey());
        variablesList.put("SECRET_KEY", Base64.encodeToString(keys.getMySecretKey(), Base64.NO_WRAP));
        variablesList.put("SECRET_KEY_IV", Base64.encodeToString(keys.getMySecretKeyIV(), Base64.NO_WRAP));

        return new TemplateParser().render(PUBLIC_KEY_XML, variablesList).getBytes("UTF-8");
    }

}
