package app.protocol.messages;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.net.URLEncoder;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import app.util.TemplateParser;
import net.telrovex.device.DeviceManager2;
import net.telrovex.device.MyDevice;
import net.telrovex.file.MyFile;

import lombok.SneakyThrows;

/**
 * One part of a file for the device whose id was passed in. The part's data is encrypted on its
 * own with that device's keys and follows the container; dataSize gives its length, and
 * SocketProtocol.receiveFile reads it from there.
 */
public final class FileSendMessage {

     private MyFile file;

     private String address;
     private Context context;

     public FileSendMessage(MyFile file, String deviceId, Context context)
     {
        this.file = file;
        this.address = deviceId;
        this.context = context;
     }

    // FileSender builds parts where no checked exception is declared
    @SneakyThrows
    public byte[] toBytes() {

        MyDevice myDevice = DeviceManager2.getInstance().getDevice();

        String base = "<fileSend>" +
                "<fileId><?FILE_ID?></fileId>" +
                "<path><?PATH?></path>" +
                "<fileName><?FILE_NAME?></fileName>" +
                "<element><?ELEMENT?></element>" +
                "<size><?SIZE?></size>" +
                "<part><?PART?></part>" +
                "<parts><?PARTS?></parts>" +
                "<phoneNumber><?PHONE_NUMBER?></phoneNumber>" +
                "<dataSize><?DATA_SIZE?></dataSize>" +
                "<deviceId><?DEVICE_ID?></deviceId>" +
                "<deviceName><?DEVICE_NAME?></deviceName>" +
                "<time><?TIME?></time>" +
                "</fileSend>";

        Map<String, Object> params = new HashMap<String, Object>();
        byte[] encryptedData = MessageCrypto.encryptBytes(address, file.getData() != null ? file.getData() : new byte[0], context);
        params.put("DATA_SIZE", encryptedData.length+"");
        params.put("FILE_ID", file.getFileId());
        if (file.getPath() != null)
            params.put("PATH", file.getPath());
        if (file.getFileName() != null)
            params.put("FILE_NAME", file.getFileName());
        params.put("ELEMENT", file.getElement());
        params.put("SIZE", file.getSize());
        params.put("PART", file.getPart());
        params.put("PARTS", file.getParts());
        if (file.getPhoneNumber() != null)
            params.put("PHONE_NUMBER", file.getPhoneNumber());
        params.put("TIME", new Date().getTime());
        params.put("DEVICE_ID", myDevice.getId());
        params.put("DEVICE_NAME", URLEncoder.encode(myDevice.getName(), "UTF-8"));
        byte[] bytes = new TemplateParser().render(base, params).getBytes("UTF-8");
        byte[] container = MessageCrypto.buildContainer(myDevice.getId(), address, bytes, context);

        // the encrypted part follows the container
        ByteArrayOutputStream packetStream = new ByteArrayOutputStream();
        packetStream.write(container);
        packetStream.write(encryptedData);
        packetStream.flush();
        byte[] packet = packetStream.toByteArray();
        packetStream.close();
        return packet;
    }
}
