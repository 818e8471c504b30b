package app.protocol.messages;

import android.content.Context;

import java.io.IOException;
import java.net.URLEncoder;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

import app.util.TemplateParser;
import net.telrovex.device.DeviceManager2;
import net.telrovex.device.MyDevice;
import net.telrovex.file.MyFile;

/**
 * Tells the sending device whose id was passed in that the file, named by its MyFile id, was
 * rejected.
 */
public final class FileRejectedMessage {

     private MyFile file;

     private String address;
     private Context context;

     public FileRejectedMessage(MyFile file, String deviceId, Context context)
     {
        this.file = file;
        this.address = deviceId;
        this.context = context;
     }

    public byte[] toBytes() throws IOException, InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException{

        MyDevice myDevice = DeviceManager2.getInstance().getDevice();

        String base = "<fileRejected>" +
                "<fileId><?FILE_ID?></fileId>" +
                "<deviceId><?DEVICE_ID?></deviceId>" +
                "<deviceName><?DEVICE_NAME?></deviceName>" +
                "<time><?TIME?></time>" +
                "</fileRejected>";

        Map<String, Object> params = new HashMap<String, Object>();
        params.put("FILE_ID", file.getFileId());
        params.put("TIME", new Date().getTime());
        params.put("DEVICE_ID", myDevice.getId());
        params.put("DEVICE_NAME", URLEncoder.encode(myDevice.getName(), "UTF-8"));
        byte[] bytes = new TemplateParser().render(base, params).getBytes("UTF-8");
        return MessageCrypto.buildContainer(myDevice.getId(), address, bytes, context);
    }
}
