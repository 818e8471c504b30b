/*
 * Encrypts and decrypts payloads with per-peer keys, and wraps encrypted messages in the container
 * envelope that AudioCall, ToastMessage and the other builders return. Keys come from the map held
 * by this device's MyDevice object in DeviceManager2, looked up by peer device id. buildContainer
 * encrypts with the destination's key and prefixes a plain XML header naming the source and the
 * encrypted length. The decrypt methods turn any failure into null.
 */
package app.protocol.messages;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

import app.util.TemplateParser;
import net.telrovex.device.DeviceManager2;
import net.telrovex.device.Keys;
import net.telrovex.utils.CryptoUtils;

/**
 * Helpers de cifrado para el wire, con las claves guardadas por dispositivo.
 *
 * Container format (envelope):
 *   <container><deviceId>{sourceId}</deviceId><dataSize>{N}</dataSize></container>[N bytes data]
 */
public final class MessageCrypto {

    /** Construye container: cabecera XML + datos cifrados. */
    public static byte[] buildContainer(String sourceDeviceId, String destinationDeviceId,
                                        byte rawData[], Context context)
            throws IOException, InvalidAlgorithmParameterException, InvalidKeyException,
                   NoSuchAlgorithmException, BadPaddingException,
                   IllegalBlockSizeException, NoSuchPaddingException {
        // Encryption must come first because the header states the encrypted length, which can
        // differ from rawData.length.
        byte[] encryptedData = MessageCrypto.encryptBytes(destinationDeviceId, rawData, context);

        TemplateParser tp=new TemplateParser();
        Map<String, Object> map=new HashMap<String, Object>();
        map.put("DEVICE_ID", sourceDeviceId);
        map.put("DATA_SIZE", encryptedData.length+"");
        // For source id "A" and 48 encrypted bytes this renders
        // <container><deviceId>A</deviceId><dataSize>48</dataSize></container>; this header is not
        // encrypted.
        String marshaledMessage = tp.render("<container><deviceId><?DEVICE_ID?></deviceId><dataSize><?DATA_SIZE?></dataSize></container>",map);
        byte[] marshedData = marshaledMessage.getBytes("UTF-8");

        ByteArrayOutputStream containerStream = new ByteArrayOutputStream();
        // Order matters: dataSize counts the bytes that follow the closing container tag.
        containerStream.write(marshedData);
        containerStream.write(encryptedData);
        containerStream.flush();
        byte container[]=containerStream.toByteArray();
        containerStream.close();

        return container;
    }

    /** Descifra bytes a String con la clave de {@code targetDeviceId}; null si falla. */
    public static String decryptToString(String targetDeviceId, byte rawData[], Context context) {
        try {
            // A null input skips decryption and falls through to return null, the same result as a
            // failure.
            if(rawData!=null){
                Map dk=DeviceManager2.getInstance().getMyDevice().getKeys();
                // An id with no stored key yields a null Keys here; if decryption then throws, the
                // catch turns that into null.
                Keys k=(Keys) dk.get(targetDeviceId);
                return CryptoUtils.decryptToString(k, rawData);
            }
        } catch (Throwable t) {
        }
        // Because Throwable is caught, every error ends here as null, so a caller cannot tell a
        // missing key from unreadable data.
        return null;
    }

    /** Descifra bytes raw; null si falla. */
    public static byte[] decryptBytes(String targetDeviceId, byte rawData[], Context context) {
        try {
            if(rawData!=null){
                Map dk=DeviceManager2.getInstance().getMyDevice().getKeys();
                Keys k=(Keys) dk.get(targetDeviceId);
                // Same key lookup and null-on-failure rules as decryptToString, but returns raw
                // plaintext bytes.
                return CryptoUtils.decryptBytes(k, rawData);
            }
        } catch (Throwable t) {
        }
        return null;
    }

    /** Cifra bytes con la clave de {@code targetDeviceId}. */
    public static byte[] encryptBytes(String targetDeviceId, byte rawData[], Context context)
            throws InvalidAlgorithmParameterException, InvalidKeyException,
                   NoSuchAlgorithmException, BadPaddingException,
                   IllegalBlockSizeException, NoSuchPaddingException {
        // Unlike the decrypt methods, nothing is caught here: crypto exceptions reach the message
        // builders, which declare them in their throws clauses.
        Map dk=DeviceManager2.getInstance().getMyDevice().getKeys();
        Keys k=(Keys) dk.get(targetDeviceId);
        return CryptoUtils.encryptBytes(k, rawData);
    }
}
