/*
 * Turns a gateway port mapping for direct internet connections on or off in the background. It
 * reports the outcome in the main screen's drawer and in user messages. setMapping claims the busy
 * flag under lock, then runs either enableMapping or disableMapping. enableMapping probes ports
 * from the configured one upward with DdnsService, retries the mapping, and starts a scan that
 * deletes higher mappings still aimed at this device. disableMapping removes the mapping and drops
 * devices reached by public addresses. The resulting port goes to DdnsService.setPort and
 * showMappingResult, and busy is cleared one second later; busy, mapped and checking are shared by
 * all threads through the single instance.
 */
package app.ddns;

import android.app.Activity;

import app.base.AppContext;
import app.base.BaseActivity;
import app.text.StringReplacer;
import app.ui.ResourceUtils;
import app.ui.ToastUtils;
import app.util.Logger;
import app.util.NetworkUtils;
import app.util.Strings;

import java.net.InetAddress;
import java.util.List;
import java.util.Map;

import net.telrovex.activity.MainActivity;
import net.telrovex.activity.MainDrawerModel;
import net.telrovex.activity.MainScreen;
import net.telrovex.device.Device;
import net.telrovex.device.DeviceManager;
import net.telrovex.network.ConnectionManager;
import net.telrovex.network.ConnectionServer;
import net.telrovex.network.NetworkScanner;
import net.telrovex.setting.SettingsManager2;

public final class DirectConnectionManager {

    /**
     * The only instance, created eagerly; the constructor is private, so getInstance is the sole
     * way in.
     */
    private static final DirectConnectionManager instance = new DirectConnectionManager();

    /**
     * Set while setMapping or resetConnection is working; a setMapping call that finds it set
     * returns at once without doing anything.
     */
    private boolean busy;

    private final String tag = DirectConnectionManager.class.getName();

    /**
     * Used only as the monitor for the busy check and for resetState, never as text.
     */
    private final StringBuilder lock = new StringBuilder(0);

    /**
     * True only after enableMapping got updateMapping to succeed; resetState and a failed enable
     * set it back to false.
     */
    private boolean mapped = false;

    /**
     * Set when a stale-mapping scan starts and cleared only by resetState, so at most one scan
     * runs between resets.
     */
    private boolean checking = false;

    private DirectConnectionManager() {
    }

    /**
     * Shows the IP and the direct-connection status in the drawer when the main screen is up; any
     * error is logged and swallowed, so the finally block in setMapping is not interrupted.
     */
    private void refreshDrawer() {
        try {
            MainDrawerModel drawerModel = getDrawerModel();
            if (drawerModel != null) {
                drawerModel.showIP();
                drawerModel.updateDirectInternetConnection();
            }
        } catch (Throwable e) {
            Logger.error(tag, "updateLayout", e);
        }
    }

    // Removes the mappings in the range that still point to this device's address
    private void removeStaleMappings(final int startPort, final boolean udp) {
        // Runs on its own thread because it may query the gateway once per port, up to 257 times.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // Skips the scan when there is no gateway link or a scan is already marked as
                    // running.
                    if (DdnsService.getLink() == null || isChecking())
                        return;
                    setChecking(true);
                    InetAddress inetAddress = DdnsService.getLink().getLocalAddress();
                    if (inetAddress == null)
                        return;
                    String ip = inetAddress.getHostAddress();
                    // Capped at 65535; for a startPort of 8081 the loop covers 8081 to 8337
                    // inclusive, which is 257 ports.
                    int endPort = Math.min(65535, startPort + 256);
                    for (int port = startPort; port <= endPort; port++) {
                        Map<String, String> mapping = DdnsService.getEntries(port, udp);
                        if (mapping != null) {
                            String internalClient = mapping.get("NewInternalClient");
                            // A mapping counts as this device's when its internal client text
                            // contains the local address string.
                            if (!Strings.isBlank(internalClient) && internalClient.contains(ip)) {
                                DdnsService.removePort(port, false);
                            }
                        }
                    }
                }
                catch (Throwable ignored) {
                }
            }
        }).start();
    }

    /**
     * Removes the mapping and clears related state, returning 0 on success and -1 if anything
     * throws. The port removed is the one DdnsService holds if positive, otherwise the configured
     * port.
     */
    private int disableMapping(int selectedPort) {
        try {
            DdnsService.removePort(DdnsService.getPort() > 0 ? DdnsService.getPort() : selectedPort, false);
            resetState();
            ConnectionManager.getInstance().refreshConnections();
            List<Device> list = DeviceManager.getInstance().getAuthorizedDevices();
            if (list != null) {
                for (int i = 0; i < list.size(); i++) {
                    Device device = list.get(i);
                    // Only online devices with a non-site-local address lose their address and
                    // port; devices on the local network keep theirs.
                    if (device.isOnline() && device.getIp() != null && !NetworkUtils.isSiteLocalAddress(device.getIp())) {
                        device.setOnline(false);
                        device.setIp(null);
                        device.setPort(0);
                    }
                }
                // Saved once after the loop, and only when the device list is not null.
                DeviceManager.getInstance().saveDevices();
            }
            return 0;
        } catch (Throwable e) {
            Logger.error(tag, "disable", e);
            return -1;
        }
    }

    /**
     * Maps an external port to the server's local port and returns that external port, or -1 when
     * no port could be mapped or an exception occurred.
     */
    private int enableMapping(int startPort) {
        try {
            resetState();
            boolean useUpnp = false;

            // look for the first port in the range that the gateway accepts
            if (DdnsService.isReady()) {
                // For a configured port of 8080 the probe tries 8080 to 8336 and keeps the first
                // port registerPort accepts as startPort.
                int endPort = Math.min(65535, startPort + 256);
                for (int port = startPort; port <= endPort; port++) {
                    useUpnp = DdnsService.registerPort(port, false);
                    if (useUpnp) {
                        startPort = port;
                        break;
                    }
                }
            }

            // Local flag that shadows the field; the field is only updated through setMapped
            // below.
            boolean mapped = false;

            if (useUpnp) {
                int attempt = 0;
                // Makes up to 11 updateMapping calls, sleeping attempt seconds after each failure.
                // That is 1 + 2 + ... + 10 = 55 seconds of waiting at most before giving up after
                // the eleventh call.
                while (!mapped) {
                    mapped = DdnsService.updateMapping(startPort, ConnectionServer.getInstance().getPort(), false);
                    attempt++;
                    if (mapped || attempt > 10) {
                        break;
                    }
                    try {
                        Thread.sleep(attempt * 1000);
                    }
                    catch (Throwable ignored) {
                    }
                }
            }

            // Published before the failure check, so isMapped reflects this attempt either way.
            setMapped(mapped);

            if (!mapped) {
                // A failed mapping also clears DdnsService state and the checking flag.
                resetState();
                return -1;
            }

            // Starts one port above the new mapping, so the scan cannot delete the mapping just
            // made.
            removeStaleMappings(startPort + 1, false);

            // May differ from the configured port; showMappingResult tells the user when it does.
            return startPort;
        }
        catch (Throwable e) {
            Logger.error(tag, "enable", e);
            return -1;
        }
    }

    public static DirectConnectionManager getInstance() {
        return instance;
    }

    /**
     * Returns null unless the current activity is a MainActivity with a main screen.
     */
    private MainDrawerModel getDrawerModel() {
        Activity activity = AppContext.getInstance().getActivity();
        if (activity instanceof MainActivity) {
            MainActivity mainActivity = (MainActivity) activity;
            if (mainActivity != null) {
                MainScreen mainFragment = mainActivity.getMainScreen();
                if (mainFragment != null)
                    return mainFragment.getDrawerModel();
            }
        }
        return null;
    }

    private boolean isChecking() {
        return checking;
    }

    /**
     * Acts only when the current activity is a MainActivity. A positive port other than the
     * configured one yields a message with $1 set to the configured port and $2 to the mapped one.
     * A negative port yields a no-UPnP toast and a reset. Port 0 from a disable, or the configured
     * port itself, shows nothing.
     */
    private void showMappingResult(int port, boolean showMessageToUser) {
        Activity activity = AppContext.getInstance().getActivity();
        if (activity instanceof MainActivity) {
            BaseActivity mainActivity = (MainActivity) activity;
            if (port > 0 && port != SettingsManager2.getInstance().getSettings().getDirectInternetConnectionPort()) {
                if (showMessageToUser && mainActivity != null) {
                    String string = ResourceUtils.getString("direct_internet_connection_other_port", mainActivity);
                    string = StringReplacer.replaceAll(string, "$1", "" + SettingsManager2.getInstance().getSettings().getDirectInternetConnectionPort());
                    string = StringReplacer.replaceAll(string, "$2", "" + port);
                    // A long toast when the activity is not active, otherwise a 10-second snackbar
                    // on the main layout.
                    if (!mainActivity.active)
                        ToastUtils.showLongToastOnMainThread(string, mainActivity);
                    else
                        ToastUtils.showSnackbar(string, 10000, "mainLayout", mainActivity);
                }
            } else if (port < 0) {
                if (showMessageToUser && mainActivity != null) {
                    String string = ResourceUtils.getString("direct_internet_connection_no_upnp", mainActivity);
                    ToastUtils.showLongToastOnMainThread(string, mainActivity);
                }

                resetState();
            }
        }
    }

    /**
     * Clears DdnsService state and both flags under the same lock that guards busy.
     */
    private void resetState() {
        synchronized (lock) {
            DdnsService.reset();
            this.mapped = false;
            this.checking = false;
        }
    }

    private void setChecking(boolean checking) {
        this.checking = checking;
    }


    private void updateIp() {
        try {
            MainDrawerModel drawerModel = getDrawerModel();
            if (drawerModel != null) {
                drawerModel.showIP();
            }
        } catch (Throwable e) {
            Logger.error(tag, "updateLayout", e);
        }
    }


    public boolean isMapped() {
        return mapped;
    }

    /**
     * Resets mapping state and refreshes the drawer on the calling thread, with the busy check
     * done under lock.
     */
    public void resetConnection() {
        synchronized (lock) {
            try {
                if (busy)
                    return;
                busy = true;
                resetState();
                refreshDrawer();
            }
            catch (Throwable e) {
                Logger.error(tag, "reset", e);
            }
            finally {
                busy = false;
            }
        }
    }

    public void setMapping(final boolean enable, final boolean showMessageToUser) {
        new Thread(new Runnable() {
            public void run() {
                boolean release = false;
                try {
                    // Checks and claims busy atomically; release records that this thread owns the
                    // flag and must clear it.
                    synchronized (lock) {
                        if (busy)
                            return;
                        release = true;
                        busy = true;
                    }
                    updateIp();

                    // The configured port is the starting point for an enable and the fallback
                    // port for a disable.
                    int port = SettingsManager2.getInstance().getSettings().getDirectInternetConnectionPort();
                    if (enable)
                        port = enableMapping(port);
                    else
                        port = disableMapping(port);

                    // Stores the outcome: the mapped port, 0 after a disable, or -1 on failure.
                    DdnsService.setPort(port);
                    showMappingResult(port, showMessageToUser);

                    // The network scanner restarts after every enable or disable attempt that does
                    // not throw.
                    NetworkScanner.getInstance().start();
                }
                catch (Throwable e) {
                    Logger.error(tag, "setDirectInternetConnection", e);
                    // Any failure leaves the mapping state reset.
                    resetState();
                }
                finally {
                    if (release) {
                        // clear the busy flag a second later
                        new Thread(new Runnable() {
                            public void run() {
                                try {
                                    Thread.sleep(1000);
                                }
                                catch (Throwable ignore) {
                                }
                                busy = false;
                            }
                        }).start();
                        // The drawer is refreshed right away, before busy is cleared.
                        refreshDrawer();
                    }
                }
            }
        }).start();
    }

    /**
     * Public setter, so callers outside this class can change the value isMapped reports.
     */
    public void setMapped(boolean mapped) {
        this.mapped = mapped;
    }
}
