package net.telrovex.device;

import java.io.Serializable;
import java.util.HashMap;

/**
 * This device: its id and name, the keys it holds per peer (by peer id), the key it hands to
 * its peers for the DDNS lookup, and how many times a remote device was added by hand.
 * Created once by DeviceManager2 and saved with every change.
 */
public class MyDevice implements Serializable {

    private static final long serialVersionUID = 1L;

    private String id;
    private String name;
    private HashMap<String, Keys> keys = new HashMap<String, Keys>();
    private String commonEncryptionKey;
    private int addRemoteDeviceTimes;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public HashMap<String, Keys> getKeys() {
        return keys;
    }

    public void setKeys(HashMap<String, Keys> keys) {
        this.keys = keys;
    }

    public String getCommonEncryptionKey() {
        return commonEncryptionKey;
    }

    public void setCommonEncryptionKey(String commonEncryptionKey) {
        this.commonEncryptionKey = commonEncryptionKey;
    }

    public int getAddRemoteDeviceTimes() {
        return addRemoteDeviceTimes;
    }

    public void setAddRemoteDeviceTimes(int addRemoteDeviceTimes) {
        this.addRemoteDeviceTimes = addRemoteDeviceTimes;
    }
}
