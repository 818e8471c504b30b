package net.telrovex.utils;

import java.nio.charset.StandardCharsets;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import net.telrovex.device.Keys;

/**
 * AES/CBC/PKCS5Padding. Data to a peer is encrypted with the own secret key and IV held for it
 * (Keys.mySecretKey/mySecretKeyIV, sent to the peer in the handshake); data from a peer is
 * decrypted with the pair it sent (receiverSecretKey/receiverSecretKeyIV).
 * The String forms take a key string instead: key and IV are the two halves of its SHA-256, so
 * the same key and text always give the same hex text, on any device (the DDNS lookup id is
 * computed apart on both sides and must match).
 */
public final class CryptoUtils {

    private static final String TRANSFORMATION = "AES/CBC/PKCS5Padding";

    private CryptoUtils() {
    }

    public static byte[] encrypt(Keys keys, byte[] data) throws InvalidAlgorithmParameterException, InvalidKeyException,
            NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        return run(Cipher.ENCRYPT_MODE, keys.getMySecretKey(), keys.getMySecretKeyIV(), data);
    }

    public static byte[] encryptBytes(Keys keys, byte[] data) throws InvalidAlgorithmParameterException, InvalidKeyException,
            NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        return encrypt(keys, data);
    }

    public static byte[] decrypt(Keys keys, byte[] data) throws InvalidAlgorithmParameterException, InvalidKeyException,
            NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        return run(Cipher.DECRYPT_MODE, keys.getReceiverSecretKey(), keys.getReceiverSecretKeyIV(), data);
    }

    public static byte[] decryptBytes(Keys keys, byte[] data) throws InvalidAlgorithmParameterException, InvalidKeyException,
            NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        return decrypt(keys, data);
    }

    public static String decryptToString(Keys keys, byte[] data) throws InvalidAlgorithmParameterException, InvalidKeyException,
            NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        return new String(decrypt(keys, data), StandardCharsets.UTF_8);
    }

    public static String encrypt(String key, String text) throws InvalidAlgorithmParameterException, InvalidKeyException,
            NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        byte[] hash = hash(key);
        byte[] data = run(Cipher.ENCRYPT_MODE, Arrays.copyOfRange(hash, 0, 16), Arrays.copyOfRange(hash, 16, 32),
                text.getBytes(StandardCharsets.UTF_8));
        StringBuilder hex = new StringBuilder(data.length * 2);
        for (byte b : data) {
            hex.append(Character.forDigit((b >> 4) & 0xF, 16)).append(Character.forDigit(b & 0xF, 16));
        }
        return hex.toString();
    }

    public static String decrypt(String key, String hexText) throws InvalidAlgorithmParameterException, InvalidKeyException,
            NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        String hex = hexText.trim();
        if (hex.length() % 2 != 0) {
            throw new IllegalBlockSizeException("odd length");
        }
        byte[] data = new byte[hex.length() / 2];
        for (int i = 0; i < data.length; i++) {
            int high = Character.digit(hex.charAt(2 * i), 16);
            int low = Character.digit(hex.charAt(2 * i + 1), 16);
            if (high < 0 || low < 0) {
                throw new IllegalBlockSizeException("not hex");
            }
            data[i] = (byte) ((high << 4) | low);
        }
        byte[] hash = hash(key);
        return new String(run(Cipher.DECRYPT_MODE, Arrays.copyOfRange(hash, 0, 16), Arrays.copyOfRange(hash, 16, 32), data),
                StandardCharsets.UTF_8);
    }

    private static byte[] hash(String key) throws NoSuchAlgorithmException {
        return MessageDigest.getInstance("SHA-256").digest(key.getBytes(StandardCharsets.UTF_8));
    }

    private static byte[] run(int mode, byte[] key, byte[] iv, byte[] data) throws InvalidAlgorithmParameterException,
            InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        Cipher cipher = Cipher.getInstance(TRANSFORMATION);
        cipher.init(mode, new SecretKeySpec(key, "AES"), new IvParameterSpec(iv));
        return cipher.doFinal(data);
    }
}
