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
 * Announces a file (or a folder of elements) to the device whose id was passed in, before its
 * parts are sent. The tags are "< file>" and "< /file>", with the space, as in Constants.FILE_START
 * and FILE_END.
 */
public final class FileInfoMessage {

     private MyFile file;

     private String address;
     private Context context;

     public FileInfoMessage(MyFile file, String deviceId, Context context)
     {
        this.file = file;
        this.address = deviceId;
        this.context = context;
     }

    public byte[] toBytes() throws IOException, InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException{

        MyDevice myDevice = DeviceManager2.getInstance().getDevice();

        String base = "< file>" +
                "<fileId><?FILE_ID?></fileId>" +
                "<path><?PATH?></path>" +
                "<fileName><?FILE_NAME?></fileName>" +
                "<elements><?ELEMENTS?></elements>" +
                "<size><?SIZE?></size>" +
                "<totalSize><?TOTAL_SIZE?></totalSize>" +
                "<phoneNumber><?PHONE_NUMBER?></phoneNumber>" +
                "<deviceId><?DEVICE_ID?></deviceId>" +
                "<deviceName><?DEVICE_NAME?></deviceName>" +
                "<time><?TIME?></time>" +
                "< /file>";

        Map<String, Object> params = new HashMap<String, Object>();
        params.put("FILE_ID", file.getFileId());
        if (file.getPath() != null)
            params.put("PATH", file.getPath());
        if (file.getFileName() != null)
            params.put("FILE_NAME", file.getFileName());
        params.put("ELEMENTS", file.getElements());
        params.put("SIZE", file.getSize());
        params.put("TOTAL_SIZE", file.getTotalSize());
        if (file.getPhoneNumber() != null)
            params.put("PHONE_NUMBER", file.getPhoneNumber());
        params.put("TIME", new Date().getTime());
        params.put("DEVICE_ID", myDevice.getId());
        params.put("DEVICE_NAME", URLEncoder.encode(myDevice.getName(), "UTF-8"));
        byte[] bytes = new TemplateParser().render(base, params).getBytes("UTF-8");
        return MessageCrypto.buildContainer(myDevice.getId(), address, bytes, context);
    }
}
