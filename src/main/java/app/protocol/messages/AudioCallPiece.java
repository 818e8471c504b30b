/*
 * Builds one packet of an audio stream for a peer device, in one of two shapes chosen by hasData.
 * When true, the audio is encrypted on its own with the peer's key, its encrypted length goes into
 * the XML message, and the encrypted audio is appended after the container. When false, the audio
 * is text-encoded by AppUtils inside the message and nothing follows the container. Both shapes
 * encrypt the message through MessageCrypto.buildContainer.
 */
package app.protocol.messages;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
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
import net.telrovex.utils.AppUtils;

public final class AudioCallPiece {

    private byte[] audioData;
    private String deviceId;
    /**
     * Selects the packet shape in buildPacket: true appends encrypted audio after the container,
     * false embeds audioData inside the message.
     */
    private boolean hasData;
    private Context context;

    public AudioCallPiece(byte[] audioData, String deviceId, boolean hasData, Context context){
        this.audioData=audioData;
        this.deviceId=deviceId;
        this.hasData=hasData;
        this.context=context;
    }

    public byte[] buildPacket() throws IOException,
            InvalidAlgorithmParameterException, InvalidKeyException,
            NoSuchAlgorithmException, BadPaddingException,
            IllegalBlockSizeException, NoSuchPaddingException
    {
        MyDevice myDevice= DeviceManager2.getInstance().getMyDevice();
        TemplateParser tp=new TemplateParser();
        Map<String, Object> map=new HashMap<String, Object>();
        byte[] marshedData=null;

        byte[] encryptedData=null;
        if(hasData){
            // Encrypted before rendering because DATA_SIZE must hold the encrypted length, not the
            // raw audio length.
            encryptedData=MessageCrypto.encryptBytes(this.deviceId, audioData, this.context);
            map.put("DATA_SIZE", encryptedData.length+"");
        }else{
            // Only one of AUDIO_CALL_DATA and DATA_SIZE is put into the map on each call.
            map.put("AUDIO_CALL_DATA", AppUtils.encodeBytes(this.audioData));
        }

        long dateAsLong = new Date().getTime();
        map.put("TIME", dateAsLong);
        map.put("DEVICE_ID", myDevice.getId());
        map.put("DEVICE_NAME", java.net.URLEncoder.encode(myDevice.getName(),"UTF-8"));
        String marshaledMessage = tp.render("<audioCallPiece><audioCallData><?AUDIO_CALL_DATA?></audioCallData><dataSize><?DATA_SIZE?></dataSize><deviceId><?DEVICE_ID?></deviceId><deviceName><?DEVICE_NAME?></deviceName><time><?TIME?></time></audioCallPiece>",map);
        marshedData=marshaledMessage.getBytes("UTF-8");

        String myDeviceId = myDevice.getId();
        if(hasData){
           // los datos de audio cifrados van a continuación del container
           byte containerHeader[] = MessageCrypto.buildContainer(myDeviceId, this.deviceId, marshedData, context);

            // For example, a 60-byte container plus 320 encrypted audio bytes gives 380 bytes; the
            // header's dataSize bounds the encrypted message, and the dataSize inside that message
            // gives the 320 that follow.
            ByteArrayOutputStream containerStream = new ByteArrayOutputStream();
            containerStream.write(containerHeader);
            containerStream.write(encryptedData);
            containerStream.flush();
            byte container[]=containerStream.toByteArray();
            containerStream.close();

            return container;
        }else{
            return MessageCrypto.buildContainer(myDeviceId, this.deviceId, marshedData, context);
        }
    }
}
