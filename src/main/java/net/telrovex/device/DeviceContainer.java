package net.telrovex.device;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * One saved device list (trusted or blocked), written and read whole by ContainerStorage.
 */
public class DeviceContainer implements Serializable {

    private static final long serialVersionUID = 1L;

    private ArrayList<Device> devices;

    public ArrayList<Device> get() {
        return devices;
    }

    public void set(ArrayList<Device> devices) {
        this.devices = devices;
    }
}
