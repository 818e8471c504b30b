package net.telrovex.network;

import android.content.Context;

import app.util.Logger;
import app.util.NetworkUtils;
import app.util.Strings;
import app.ddns.DdnsClient;
import app.ddns.DdnsService;
import app.protocol.messages.PingMessage;
import app.protocol.messages.PingStealthMessage;

import java.io.IOException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.List;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

import net.telrovex.autostart.AutoStarter;
import net.telrovex.device.Device;
import net.telrovex.device.DeviceManager;
import net.telrovex.setting.SettingsManager2;
import net.telrovex.utils.AppUtils;

/**
 * Singleton that runs one discovery pass per start: a local subnet sweep, pings to known devices,
 * then direct-internet attempts. A pass ends after one round with the network ready, or after two
 * failed readiness checks.
 */
public final class NetworkScanner implements Runnable {

    private static final NetworkScanner instance = new NetworkScanner();
    private Context context;
    private String logTag = NetworkScanner.class.getName();
    private volatile boolean started = false;
    /**
     * Monitor used by setContext and startThread; the state flags themselves are also read outside
     * it.
     */
    private final StringBuilder lock = new StringBuilder();
    private boolean running = false;
    private boolean scanOnly = false;
    private boolean starting = false;

    private NetworkScanner() {
    }

    private String subnetOf(String myIP) {
        String result = null;
        if (!"0.0.0.0".equals(myIP) && !Strings.isBlank(myIP)) {
            int pos = myIP.lastIndexOf(".");
            result = myIP.substring(0, pos + 1);
        }
        return result;
    }

    public static NetworkScanner getInstance() {
        return instance;
    }

    private String lastOctetOf(String s) {
        int pos = s.lastIndexOf(".");
        s = s.substring(pos + 1);
        return s;
    }

    /**
     * Runs only with direct internet on and a DDNS port above zero. Each offline device gets one
     * ping to its configured direct address; host names are resolved first. A DDNS-based ping is
     * then scheduled 10 s later, even when the device has no direct address. Errors per device are
     * swallowed, so one bad device does not stop the loop.
     */
    private void pingDirectDevices() {
        List<Device> devices = DeviceManager.getInstance().getAuthorizedDevices();
        if (devices != null) {
            boolean directInternetConnection = SettingsManager2.getInstance().getSettings().isDirectInternetConnection();
            int ddnsPort = DdnsService.getPort();
            for (int i = 0; i < devices.size(); i++) {
                final Device device = devices.get(i);
                if (!device.isOnline()) {
                    if (directInternetConnection && ddnsPort > 0) {
                        try {
                            String ip = device.getDirectInternetIP();
                            int port = device.getDirectInternetPort();
                            if (!Strings.isBlank(ip) && port > 0) {
                                if (!NetworkUtils.isIpAddress(ip)) {
                                    ip = NetworkUtils.resolveHostAddress(ip);
                                }
                                byte[] packet = buildPacket(ip, device.getId());
                                AppUtils.sendPacket(packet, device.getId(), ip, port);
                            }
                            pingDdnsDeviceDelayed(device);
                        } catch (Throwable ignored) {
                        }
                    }
                }
            }
        }
    }

    /**
     * Handles offline devices that ConnectionManager reports as connectable. With a direct
     * address, each device gets its own background thread for connection attempts. Without one,
     * only the DDNS lookup is tried.
     */
    private void pingE2hDevices() {
        try {
            List<Device> devices = DeviceManager.getInstance().getAuthorizedDevices();
            if (devices != null) {
                for (int i = 0; i < devices.size(); i++) {
                    try {
                        final Device device = devices.get(i);
                        if (!device.isOnline()) {
                            if (ConnectionManager.getInstance().isConnectable(device.getId())) {
                                String ip = device.getDirectInternetIP();
                                final int port = device.getDirectInternetPort();
                                if (!Strings.isBlank(ip) && port > 0) {
                                    // Scan window is the configured port plus up to 256 more,
                                    // capped at 65535. For example, port 50000 scans 50000..50256
                                    // (257 ports), and port 65400 scans 65400..65535.
                                    final int maxPort = Math.min(65535, port + 256);
                                    if (!NetworkUtils.isIpAddress(ip)) {
                                        ip = NetworkUtils.resolveHostAddress(ip);
                                    }
                                    // The resolved address must be copied into a final variable
                                    // for the anonymous thread.
                                    final String finalIp = ip;
                                    new Thread(new Runnable() {
                                        @Override
                                        public void run() {
                                            boolean connected = false;
                                            // Try the last known endpoint first, then fall back to DDNS and a port scan
                                            int lastKnownDirectInternetPort = device.getLastKnownDirectInternetPort();
                                            if (lastKnownDirectInternetPort > 0) {
                                                connected = ConnectionManager.getInstance().tryConnect(device.getId(), finalIp, lastKnownDirectInternetPort);
                                                String lastKnownDirectInternetIp = device.getLastKnownDirectInternetIp();
                                                if (!Strings.isBlank(lastKnownDirectInternetIp)) {
                                                    connected = ConnectionManager.getInstance().tryConnect(device.getId(), lastKnownDirectInternetIp, lastKnownDirectInternetPort);
                                                }
                                            }
                                            if (!connected) {
                                                pingDdnsDevice(device);
                                                try {
                                                    // Gives the DDNS attempt 10 s to bring the device
                                                    // online. Each port-scan step checks isOnline first
                                                    // and stops on success.
                                                    Thread.sleep(10000);
                                                } catch (Throwable ignored) {
                                                }
                                                for (int portToScan = port; portToScan <= maxPort; portToScan++) {
                                                    try {
                                                        // The device came online by some path. Record the
                                                        // endpoint it actually uses so the next pass tries
                                                        // it first.
                                                        if (device.isOnline()) {
                                                            device.setLastKnownDirectInternetIp(device.getIp());
                                                            device.setLastKnownDirectInternetPort(device.getPort());
                                                            break;
                                                        }
                                                        // Stops the scan as soon as direct internet is
                                                        // switched off, checked before every port.
                                                        if (!SettingsManager2.getInstance().getSettings().isDirectInternetConnection()) {
                                                            break;
                                                        }
                                                        if (ConnectionManager.getInstance().tryConnect(device.getId(), finalIp, portToScan)) {
                                                            device.setLastKnownDirectInternetIp(finalIp);
                                                            device.setLastKnownDirectInternetPort(portToScan);
                                                            break;
                                                        }
                                                    } catch (Throwable t) {
                                                        Logger.error(logTag, "pingDirectInternetE2H", t);
                                                    }
                                                }
                                            }
                                        }
                                    }).start();
                                    // Staggers the background scans by 3 s per device instead of
                                    // starting them all at once.
                                    try {
                                        Thread.sleep(3000);
                                    } catch (Throwable ignored) {
                                    }
                                } else {
                                    pingDdnsDevice(device);
                                }
                            }
                        }
                    } catch (Throwable t) {
                        Logger.error(logTag, "pingDirectInternetE2H", t);
                    }
                }
            }
        } catch (Throwable t) {
            Logger.error(logTag, "pingDirectInternetE2H", t);
        }
    }

    /**
     * Resolves the device through DDNS on a background thread and calls tryConnect with the
     * result. Skipped when the device has no common encrypted key. isOnline is checked again after
     * the lookup because the device may have connected meanwhile. A non-numeric port makes
     * parseInt throw, and the error is logged.
     */
    private void pingDdnsDevice(final Device device) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    if (!device.isOnline()) {
                        if (!Strings.isBlank(device.getCommonEncryptedKey())) {
                            DdnsClient.HostPort hostPort = DdnsClient.getInstance().resolve(device.getId());
                            if (hostPort != null) {
                                if (!Strings.isBlank(hostPort.getHost()) && !Strings.isBlank(hostPort.getPort())) {
                                    if (!device.isOnline()) {
                                        String ip = hostPort.getHost();
                                        int port = Integer.parseInt(hostPort.getPort());
                                        ConnectionManager.getInstance().tryConnect(device.getId(), ip, port);
                                    }
                                }
                            }
                        }
                    }
                } catch (Throwable t) {
                    Logger.error(logTag, "pingDirectInternetE2HUsingDDNS", t);
                }
            }
        }).start();
    }

    /**
     * Path used when this side has a DDNS port. Pings the last known endpoints, then every port in
     * the window of each offline device that has extended ports enabled. One packet is built per
     * device and reused for all ports.
     */
    private void scanDirectPorts() {
        List<Device> devices = DeviceManager.getInstance().getAuthorizedDevices();
        if (devices != null) {
            for (int i = 0; i < devices.size(); i++) {
                try {
                    final Device device = devices.get(i);
                    if (!device.isOnline() && device.isDirectInternetPortsExtend() && DdnsService.getPort() > 0) {
                        String ip = device.getDirectInternetIP();
                        int port = device.getDirectInternetPort();
                        if (!Strings.isBlank(ip) && port > 0) {
                            // Same window as pingE2hDevices: up to 257 ports, capped at 65535.
                            int maxPort = Math.min(65535, port + 256);
                            if (!NetworkUtils.isIpAddress(ip)) {
                                ip = NetworkUtils.resolveHostAddress(ip);
                            }
                            int i2 = 0;
                            byte[] packet = buildPacket(ip, device.getId());
                            int lastKnownDirectInternetPort = device.getLastKnownDirectInternetPort();
                            if (lastKnownDirectInternetPort > 0) {
                                AppUtils.sendPacket(packet, device.getId(), ip, lastKnownDirectInternetPort);
                                String lastKnownDirectInternetIp = device.getLastKnownDirectInternetIp();
                                if (!Strings.isBlank(lastKnownDirectInternetIp)) {
                                    AppUtils.sendPacket(packet, device.getId(), lastKnownDirectInternetIp, lastKnownDirectInternetPort);
                                }
                            }
                            // Pause briefly after every 8 packets
                            for (int portToScan = port; portToScan <= maxPort; portToScan++) {
                                AppUtils.sendPacket(packet, device.getId(), ip, portToScan);
                                i2++;
                                // With 257 ports this pauses 32 times at 500 ms, adding up to
                                // about 16 s per device.
                                if (i2 == 8) {
                                    try {
                                        Thread.sleep(500);
                                    } catch (Throwable ignored) {
                                    }
                                    i2 = 0;
                                }
                                // Only the port is recorded here. The last known IP is left as it
                                // was.
                                if (device.isOnline()) {
                                    device.setLastKnownDirectInternetPort(device.getPort());
                                    break;
                                }
                                if (!SettingsManager2.getInstance().getSettings().isDirectInternetConnection()) {
                                    break;
                                }
                            }
                        }
                    }
                } catch (Throwable t) {
                    Logger.error(logTag, "pingDirectInternetH2HExtendedScan", t);
                }
            }
        }
    }

    /**
     * Like pingDdnsDevice, but waits 10 s first so the direct ping sent just before can be
     * answered. It then sends a ping packet instead of calling tryConnect.
     */
    private void pingDdnsDeviceDelayed(final Device device) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    Thread.sleep(10000);
                } catch (Throwable ignored) {
                }
                try {
                    if (!device.isOnline()) {
                        if (!Strings.isBlank(device.getCommonEncryptedKey())) {
                            DdnsClient.HostPort hostPort = DdnsClient.getInstance().resolve(device.getId());
                            if (hostPort != null) {
                                if (!Strings.isBlank(hostPort.getHost()) && !Strings.isBlank(hostPort.getPort())) {
                                    if (!device.isOnline()) {
                                        String ip = hostPort.getHost();
                                        int port = Integer.parseInt(hostPort.getPort());
                                        byte[] packet = buildPacket(ip, device.getId());
                                        AppUtils.sendPacket(packet, device.getId(), ip, port);
                                    }
                                }
                            }
                        }
                    }
                } catch (Throwable t) {
                    Logger.error(logTag, "pingDirectInternetDDNS", t);
                }
            }
        }).start();

    }

    /**
     * Pings .1 through .254 under the given prefix, skipping this device's own last octet. For
     * example, prefix "192.168.1." with own octet 23 gives 253 packets. Any exception silently
     * ends the rest of the sweep. Skipped in scanOnly mode.
     */
    private void scanLocalSubnet(String subnet, int myLastOctet) {
        if (!scanOnly) {
            try {
                int port = ConnectionServer.getInstance().getPort();
                for (int i = 1; i < 255; i++) {
                    if (myLastOctet != i) {
                        String ip = subnet + i;
                        AppUtils.sendPacket(buildPacket(ip, null), null, ip, port);
                    }
                }
            } catch (Throwable ignored) {
            }
        }
    }

    /**
     * Pings the stored internal IP of each offline device on the server port. The packet carries
     * no device id, as in the subnet sweep. Skipped in scanOnly mode.
     */
    private void pingLocalDevices() {
        if (!scanOnly) {
            List<Device> devices = DeviceManager.getInstance().getAuthorizedDevices();
            if (devices != null) {
                int port = ConnectionServer.getInstance().getPort();
                for (int i = 0; i < devices.size(); i++) {
                    Device device = devices.get(i);
                    if (!device.isOnline()) {
                        try {
                            String ip = device.getInternalIP();
                            if (NetworkUtils.isIpAddress(ip)) {
                                AppUtils.sendPacket(buildPacket(ip, null), device.getId(), device.getInternalIP(), port);
                            }
                        } catch (Throwable ignored) {
                        }
                    }
                }
            }
        }
    }

    /**
     * The AutoStarter pending message is passed to scanAddress, so it may be a single address or a
     * "x.y.z.*" pattern.
     */
    private void scanAutostartAddress() {
        if (!scanOnly) {
            try {
                String address = AutoStarter.getInstance().getPendingMessage();
                scanAddress(address);
            } catch (Throwable ignored) {
            }
        }
    }

    /**
     * Blocks until setContext has run. Nothing starts unless the server is accepting. While
     * holding the lock, it waits in 1 s steps for a previous pass to clear running, so concurrent
     * callers queue behind it.
     */
    private void startThread(boolean scanOnly) {
        waitForStart();
        try {
            synchronized (lock) {
                if (!running || !starting) {
                    if (ConnectionServer.getInstance().isAccepting()) {
                        if (running && starting) {
                            return;
                        }
                        starting = true;
                        while (running) {
                            try {
                                Thread.sleep(1000);
                            } catch (Throwable ignored) {
                            }
                        }
                        this.scanOnly = scanOnly;
                        running = true;
                        new Thread(this).start();
                    }
                }
            }
        } catch (Throwable t) {
            Logger.error(logTag, "start", t);
        }
    }

    /**
     * Spins in 10 ms steps. Never returns if setContext is never called.
     */
    private void waitForStart() {
        while (!started) {
            try {
                Thread.sleep(10);
            } catch (Throwable ignored) {
            }
        }
    }

    /**
     * PingMessage is used only when visible to both authorized and unauthorized devices; otherwise
     * PingStealthMessage. Site-local targets get no port. Any other target carries the DDNS port.
     */
    byte[] buildPacket(String serverIP, String serverDeviceId) throws IOException, InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        byte[] packet;
        boolean visibleFromAuthorized = SettingsManager2.getInstance().getSettings().isVisibleFromAuthorized();
        boolean visibleFromUnauthorized = SettingsManager2.getInstance().getSettings().isVisibleFromUnauthorized();
        if (visibleFromAuthorized && visibleFromUnauthorized) {
            PingMessage msg = new PingMessage(serverDeviceId, context);
            if (NetworkUtils.isSiteLocalAddress(serverIP)) {
                packet = msg.toBytes();
            } else {
                msg.setPort(DdnsService.getPort());
                packet = msg.toBytes();
            }
        } else {
            PingStealthMessage msg = new PingStealthMessage(serverDeviceId, context);
            if (NetworkUtils.isSiteLocalAddress(serverIP)) {
                packet = msg.toBytes();
            } else {
                msg.setPort(DdnsService.getPort());
                packet = msg.toBytes();
            }
        }
        return packet;
    }

    /**
     * Pings a single address, or every host from .1 to .254 when the address ends with ".*".
     */
    public void scanAddress(String serverIP) {
        try {
            if (!Strings.isBlank(serverIP) && serverIP.endsWith(".*")) {
                int pos = serverIP.lastIndexOf(".");
                String subnet = serverIP.substring(0, pos);
                subnet += ".";
                if (NetworkUtils.isIpAddress(subnet + "0")) {
                    for (int i = 1; i < 255; i++) {
                        String ip = subnet + i;
                        AppUtils.sendPacket(buildPacket(ip, null), null, ip, ConnectionServer.getInstance().getPort());
                    }
                }
            } else {
                if (NetworkUtils.isIpAddress(serverIP)) {
                    AppUtils.sendPacket(buildPacket(serverIP, null), null, serverIP, ConnectionServer.getInstance().getPort());
                }
            }
        } catch (Throwable ignored) {
        }
    }

    /**
     * Like scanAddress, but the packet carries the given device id and goes to the given port.
     * Nothing is sent for port <= 0.
     */
    public void pingAddressWithKey(final String serverDeviceId, final String serverIP, final int port) {
        try {
            if (NetworkUtils.isIpAddress(serverIP) && port > 0) {
                AppUtils.sendPacket(buildPacket(serverIP, serverDeviceId), null, serverIP, port);
            }
        } catch (Throwable ignored) {
        }
    }

    /**
     * Unlike pingAddressWithKey, this calls ConnectionManager.tryConnect instead of sending a ping
     * packet.
     */
    public void pingStoredAddress(final String serverDeviceId, final String serverIP, final int port) {
        try {
            if (NetworkUtils.isIpAddress(serverIP) && port > 0) {
                ConnectionManager.getInstance().tryConnect(serverDeviceId, serverIP, port);
            }
        } catch (Throwable ignored) {
        }
    }

    /**
     * With a DDNS port, this side scans the peers' ports. Without one, it relies on connection
     * attempts, and only when isConnectable(null) is true.
     */
    public void pingDirectInternet() {
        if (SettingsManager2.getInstance().getSettings().isDirectInternetConnection()) {
            if (DdnsService.getPort() > 0) {
                scanDirectPorts();
            } else {
                if (ConnectionManager.getInstance().isConnectable(null)) {
                    pingE2hDevices();
                }
            }
        }
    }

    @Override
    public void run() {
        try {
            int times = 0;
            while (true) {
                if (AppUtils.isNetworkReady(context)) {
                    boolean searchSubnet = false;
                    String myIP = NetworkUtils.getLocalIpAddress();
                    // The subnet sweep runs only from a site-local own address. A blank prefix or
                    // octet breaks out of the loop, so the direct-internet steps are skipped as
                    // well.
                    if (NetworkUtils.isSiteLocalAddress(myIP)) {
                        searchSubnet = true;
                        String subnet = subnetOf(myIP);
                        if (Strings.isBlank(subnet)) {
                            break;
                        }
                        String myLastOctet = lastOctetOf(myIP);
                        if (Strings.isBlank(myLastOctet)) {
                            break;
                        }
                        // A non-numeric octet throws here. The exception is logged in the catch
                        // and ends the pass.
                        scanLocalSubnet(subnet, Integer.parseInt(myLastOctet));
                        pingLocalDevices();
                    }
                    scanAutostartAddress();
                    // The 3 s pause lets local devices answer first. Devices already online are
                    // then skipped by the direct-internet steps.
                    if (!scanOnly) {
                        if (searchSubnet) {
                            try {
                                Thread.sleep(3000);
                            } catch (Throwable ignored) {
                            }
                        }
                    }
                    pingDirectDevices();
                    pingDirectInternet();
                    break;
                } else {
                    Thread.sleep(10000);
                }
                // With the network not ready, one 10 s wait and one retry are allowed. After the
                // second failed check the pass ends without pinging.
                times += 1;
                if (times > 1) {
                    break;
                }
            }
        } catch (Throwable t) {
            Logger.error(logTag, "run", t);
        } finally {
            // Clearing both flags releases the wait loop in startThread and allows the next pass.
            starting = false;
            running = false;
        }
    }

    /**
     * Only the first call stores the context. It also releases waitForStart.
     */
    public void setContext(Context context) {
        if (!started) {
            synchronized (lock) {
                if (!started) {
                    this.context = context;
                    started = true;
                }
            }
        }
    }

    /**
     * Starts a full pass; scanOnly is false.
     */
    public void start() {
        startThread(false);
    }

}
