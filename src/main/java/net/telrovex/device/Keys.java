package net.telrovex.device;

import java.io.Serializable;
import java.security.SecureRandom;

/**
 * The keys this device shares with one peer. "my" keys are this device's own, sent to the peer
 * in the handshake; "receiver" keys are the ones the peer sent. Data to the peer is encrypted
 * with mySecretKey/mySecretKeyIV (AES), data from it is decrypted with the receiver pair.
 * The own secret key and IV are made when the Keys are created.
 */
public class Keys implements Serializable {

    private static final long serialVersionUID = 1L;

    private String myKey;
    private String receiverKey;
    private byte[] mySecretKey;
    private byte[] mySecretKeyIV;
    private byte[] receiverSecretKey;
    private byte[] receiverSecretKeyIV;

    public Keys() {
        SecureRandom random = new SecureRandom();
        mySecretKey = new byte[16];
        random.nextBytes(mySecretKey);
        mySecretKeyIV = new byte[16];
        random.nextBytes(mySecretKeyIV);
    }

    public String getMyKey() {
        return myKey;
    }

    public void setMyKey(String myKey) {
        this.myKey = myKey;
    }

    public String getReceiverKey() {
        return receiverKey;
    }

    public void setReceiverKey(String receiverKey) {
        this.receiverKey = receiverKey;
    }

    public byte[] getMySecretKey() {
        return mySecretKey;
    }

    public void setMySecretKey(byte[] mySecretKey) {
        this.mySecretKey = mySecretKey;
    }

    public byte[] getMySecretKeyIV() {
        return mySecretKeyIV;
    }

    public void setMySecretKeyIV(byte[] mySecretKeyIV) {
        this.mySecretKeyIV = mySecretKeyIV;
    }

    public byte[] getReceiverSecretKey() {
        return receiverSecretKey;
    }

    public void setReceiverSecretKey(byte[] receiverSecretKey) {
        this.receiverSecretKey = receiverSecretKey;
    }

    public byte[] getReceiverSecretKeyIV() {
        return receiverSecretKeyIV;
    }

    public void setReceiverSecretKeyIV(byte[] receiverSecretKeyIV) {
        this.receiverSecretKeyIV = receiverSecretKeyIV;
    }
}
