/*
 * Publishes this device's current address and port to a DDNS server and looks up the addresses of
 * other authorized devices from it. register reads the address and port held by DdnsService, hides
 * them inside a 100-character random string, encrypts that with the device's common key and posts
 * it; unregister posts a delete for the same encrypted device id. resolve posts a lookup keyed by
 * the peer's id and polls a shared map that the asynchronous setHtml callback fills, then decrypts
 * and parses the answer into a HostPort. A background daemon thread clears the remembered address
 * once a day so the next register resends it.
 */
package app.ddns;

import app.util.Logger;
import app.util.Strings;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import net.droidopoulos.web.ExecuteUrlAsync;
import net.droidopoulos.web.HtmlAsync;
import net.telrovex.device.Device;
import net.telrovex.device.DeviceManager;
import net.telrovex.device.DeviceManager2;
import net.telrovex.device.MyDevice;
import net.telrovex.setting.SettingsManager2;
import net.telrovex.utils.AppUtils;
import net.telrovex.utils.Constants;
import net.telrovex.utils.CryptoUtils;
import net.telrovex.utils.DeviceUtils;

public final class DdnsClient implements HtmlAsync {
    private final String logTag = DdnsClient.class.getName();
    private final static DdnsClient instance = new DdnsClient();
    /**
     * Monitor shared by register and unregister, so each one's checks and its updates of
     * lastAddress, lastPort and registered happen as one step.
     */
    private final StringBuilder lock = new StringBuilder(0);
    /**
     * Address and port of the last registration sent; register skips sending when both match, and
     * the values null and -1 force the next send.
     */
    private String lastAddress;
    private int lastPort;
    /**
     * Raw lookup responses keyed by device id, written by setHtml and read by resolve; every
     * access synchronizes on the map itself.
     */
    private HashMap<String, String> pendingResults = new HashMap<>();
    /**
     * Set when a registration is posted and cleared when a delete is posted, so unregister does
     * nothing unless a registration was sent.
     */
    private boolean registered = false;

    /**
     * Runs once for the static instance, so only one refresher thread is started; it is a daemon,
     * so it never keeps the JVM alive.
     */
    private DdnsClient() {
        // Forces a fresh registration once a day
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    while (true) {
                        try {
                            // 86400000 ms is 24 hours; an interrupt only ends the sleep early, and
                            // the reset below still happens.
                            Thread.sleep(86400000L);
                        } catch (Throwable t) {
                        }
                        // Clearing the remembered values makes register's change check pass even
                        // when the address has not changed.
                        lastAddress = null;
                        lastPort = -1;
                        register();
                    }
                } catch (Throwable t) {
                }
            }
        });
        thread.setDaemon(true);
        thread.start();
    }

    /**
     * Removes every ASCII letter, leaving digits, dots, the colon and any other characters; blank
     * or null input is returned unchanged.
     */
    private String stripLetters(String message) {
        String base64 = message;
        if (!Strings.isBlank(message)) {
            base64 = message.replaceAll("[a-zA-Z]", "");
        }
        return base64;
    }

    public static DdnsClient getInstance() {
        return instance;
    }

    // Scatters "address:port" at sorted random positions inside 100 random characters
    private String buildPayload(String address, int port) {
        String buffer = AppUtils.randomString(100);
        String connData = address + ":" + port;
        int random = 0;
        boolean found = false;
        List indexes = new ArrayList();
        // Draws distinct indexes in 0..99, one per character of address:port, and retries whenever
        // a drawn index is already taken.
        while (indexes.size() < connData.length()) {
            found = false;
            random = AppUtils.randomInt(100);
            for (int cnt = 0; cnt < indexes.size(); cnt++) {
                if (((Integer) indexes.get(cnt)).intValue() == random) {
                    found = true;
                    break;
                }
            }
            if (!found) {
                indexes.add(random);
            }
        }
        // Sorting makes each insertion land to the right of the earlier ones, so no inserted
        // character is shifted and each ends at exactly its drawn index; e.g. indexes 3 and 7 put
        // the first two characters at positions 3 and 7.
        Collections.sort(indexes);
        StringBuilder result = new StringBuilder(buffer);
        for (int cnt = 0; cnt < indexes.size(); cnt++) {
            result.insert(((Integer) indexes.get(cnt)).intValue(), connData.charAt(cnt));
        }
        buffer = result.toString();
        // All inserted characters sit below index 100, so cutting back to 100 drops only random
        // characters that were pushed past the end.
        buffer = buffer.substring(0, 100);
        return buffer;
    }

    public void register() {
        synchronized (this.lock) {
            try {
                // Reads the values last stored through DdnsService.setAddress and setPort.
                String address = DdnsService.getAddress();
                int port = DdnsService.getPort();
                // Sends only when the address is non-blank and either the address or the port
                // differs from the last one sent.
                if (DeviceUtils.isAvailable() && SettingsManager2.getInstance().getSettings().isInternalDDNS() && !Strings.isBlank(address) && (!address.equals(this.lastAddress) || port != this.lastPort)) {
                    MyDevice myDevice = DeviceManager2.getInstance().getMyDevice();
                    String remoteIdEncrypted = CryptoUtils.encrypt(myDevice.getCommonEncryptionKey(), myDevice.getId());
                    String connData = buildPayload(address, port);
                    String encryptedData = CryptoUtils.encrypt(DeviceManager2.getInstance().getMyDevice().getCommonEncryptionKey(), connData);
                    // The caller key ADD makes setHtml discard the server's response.
                    ExecuteUrlAsync executeUrlAsync = new ExecuteUrlAsync(Constants.serverUrl(Constants.DDNS_ADD_URL), this, HtmlAsync.class, "ADD");
                    executeUrlAsync.setPostParameters("connId=" + remoteIdEncrypted + "&connData=" + encryptedData);
                    executeUrlAsync.setTimeout(60000);
                    executeUrlAsync.setReferer("ejap");
                    executeUrlAsync.doIt();
                    // The remembered values are updated once the request is started, not after the
                    // server answers, so a failed post is not repeated until the address or port
                    // changes or the daily reset runs.
                    this.lastAddress = address;
                    this.lastPort = port;
                    this.registered = true;
                }
            } catch (Throwable t) {
                // A failure before the remembered values are updated leaves them untouched, so the
                // next call tries again.
                Logger.error(this.logTag, "send", t);
            }
        }
    }

    public void unregister() {
        synchronized (this.lock) {
            try {
                if (DeviceUtils.isAvailable() && this.registered) {
                    MyDevice myDevice = DeviceManager2.getInstance().getMyDevice();
                    String remoteIdEncrypted = CryptoUtils.encrypt(myDevice.getCommonEncryptionKey(), myDevice.getId());
                    ExecuteUrlAsync executeUrlAsync = new ExecuteUrlAsync(Constants.serverUrl(Constants.DDNS_DELETE_URL), this, HtmlAsync.class, "DELETE");
                    executeUrlAsync.setPostParameters("connId=" + remoteIdEncrypted);
                    executeUrlAsync.setTimeout(60000);
                    executeUrlAsync.setReferer("ejap");
                    executeUrlAsync.doIt();
                    // Clearing the remembered values makes the next register send even for the
                    // same address and port.
                    this.lastAddress = null;
                    this.lastPort = -1;
                    this.registered = false;
                }
            } catch (Throwable t) {
                Logger.error(this.logTag, "delete", t);
            }
        }
    }

    /**
     * Blocks the calling thread for up to about 60 seconds; it returns a HostPort with null host
     * and port when the device is not authorized, no answer arrives in time or the answer does not
     * parse.
     */
    public HostPort resolve(String id) {
        String host = null;
        String port = null;
        String connId = null;
        String connData = null;
        int cnt = 0;
        try {
            Device device = DeviceManager.getInstance().findAuthorizedDevice(id);
            if (DeviceUtils.isAvailable() && device != null) {
                synchronized (this.pendingResults) {
                    // Drops any stale answer for this device so the poll below cannot pick up an
                    // older result.
                    this.pendingResults.remove(device.getId());
                }
                connId = CryptoUtils.encrypt(device.getCommonEncryptedKey(), device.getId());
                // The device id serves as the caller key, which is how setHtml files the answer
                // under this device.
                ExecuteUrlAsync executeUrlAsync = new ExecuteUrlAsync(Constants.serverUrl(Constants.DDNS_GET_URL), this, HtmlAsync.class, device.getId());
                executeUrlAsync.setPostParameters("connId=" + connId);
                executeUrlAsync.setTimeout(60000);
                executeUrlAsync.setReferer("ejap");
                executeUrlAsync.doIt();
                // Waits up to 60 seconds for setHtml to deliver the answer
                while (peekResult(device.getId()) == null && cnt < 600) {
                    try {
                        Thread.sleep(100L);
                    } catch (Throwable t) {
                    }
                    cnt++;
                }
                synchronized (this.pendingResults) {
                    // Removing the entry consumes the answer, so a later resolve for the same
                    // device needs a new request.
                    connData = this.pendingResults.remove(device.getId());
                }
                if (!Strings.isBlank(connData)) {
                    connData = CryptoUtils.decrypt(device.getCommonEncryptedKey(), connData);
                    if (!Strings.isBlank(connData)) {
                        connData = stripLetters(connData);
                        if (!Strings.isBlank(connData)) {
                            String[] addressParams = connData.split(":");
                            if (addressParams.length == 2) {
                                host = addressParams[0];
                                port = addressParams[1];
                            }
                        }
                    }
                }
            }
        } catch (Throwable t) {
            Logger.error(this.logTag, "get", t);
        }
        // The port is returned as a string and is not parsed.
        HostPort hostPort = new HostPort(host, port);
        return hostPort;
    }

    @Override
    public void setHtml(String html, String userURL, String callerKey, int responseCode) {
        // Answers to register and unregister are discarded; every other key is a device id from
        // resolve. A null html is stored but reads back as null, so resolve keeps waiting until
        // its timeout.
        if (!"ADD".equals(callerKey) && !"DELETE".equals(callerKey)) {
            synchronized (this.pendingResults) {
                this.pendingResults.put(callerKey, html);
            }
        }
    }

    private String peekResult(String id) {
        synchronized (this.pendingResults) {
            return this.pendingResults.get(id);
        }
    }

    /**
     * Result of resolve; host and port are both null when resolution failed, and toString then
     * gives null:null.
     */
    public final class HostPort {
        private String host;
        private String port;

        private HostPort(String host, String port) {
            this.host = host;
            this.port = port;
        }

        public String getHost() {
            return this.host;
        }

        public String getPort() {
            return this.port;
        }

        @Override
        public String toString() {
            return this.host + ":" + this.port;
        }
    }
}
