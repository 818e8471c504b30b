package net.telrovex.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.ConnectivityManager;
import android.widget.EditText;

import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import app.ui.ResourceUtils;
import net.telrovex.autostart.AutoStarter;
import net.telrovex.device.DeviceManager2;
import net.telrovex.testing.AppTest;

import org.junit.After;
import org.junit.Test;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The main screen's ping-IP input and refresh. The app pings an address on its own port, so the
 * app's listener is switched off meanwhile and the test listens on that port at 127.0.0.x.
 */
public class PingAddressTest extends AppTest {

    /** Collects the pings that reach one loopback address on the app's port. */
    private static final class Catcher implements AutoCloseable {
        final ServerSocket server;
        final List<String> pings = Collections.synchronizedList(new ArrayList<>());
        final AtomicInteger closedByApp = new AtomicInteger();

        Catcher(String ip) throws Exception {
            server = new ServerSocket();
            server.setReuseAddress(true);
            server.bind(new InetSocketAddress(InetAddress.getByName(ip), ConnectionServer.getInstance().getPort()), 50);
            Thread t = new Thread(() -> {
                while (!server.isClosed()) {
                    try (Socket s = server.accept()) {
                        s.setSoTimeout(3000);
                        pings.add(SocketProtocol.readUntilEndTag(s.getInputStream(), new String[] {"</ping>", "</pingStealth>"}));
                        // the app closes its end once the ping is out
                        if (s.getInputStream().read() == -1) {
                            closedByApp.incrementAndGet();
                        }
                    } catch (Exception closed) {
                        // closed
                    }
                }
            });
            t.setDaemon(true);
            t.start();
        }

        boolean gotPingFromApp() {
            String id = "<deviceId>" + DeviceManager2.getInstance().getMyDevice().getId() + "</deviceId>";
            synchronized (pings) {
                return pings.stream().anyMatch(p -> p.contains(id));
            }
        }

        @Override
        public void close() throws Exception {
            server.close();
        }
    }

    private void stopAppListener() {
        ConnectionServer.getInstance().stop();
        idle(300);
    }

    @After
    public void restartAppListener() {
        shadowOf((ConnectivityManager) appContext().getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        shadowOf((ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        waitUntilThePortIsFree();
        ConnectionServer.getInstance().start();
        waitUntil("the app listens again", () -> ConnectionServer.getInstance().serverSocket != null);
    }

    /** The app binds its port once; the test's listeners must have let it go first. */
    private static void waitUntilThePortIsFree() {
        long end = System.currentTimeMillis() + 70000;
        while (System.currentTimeMillis() < end) {
            try (ServerSocket probe = new ServerSocket(ConnectionServer.getInstance().getPort())) {
                return;
            } catch (Exception busy) {
                idle(200);
            }
        }
    }

    private void menu(String item) {
        activity.getMainScreen().onMenuItemClick(new RoboMenuItem(ResourceUtils.getViewId(item, activity)));
        idle(100);
    }

    private void pingFromDialog(String address) {
        menu("menuActionPingIP");
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(ResourceUtils.getViewId("editText", activity))).setText(address);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(100);
    }

    @Test
    public void thePingIpInputPingsAnAddressOrEveryHostOfAPattern() throws Exception {
        stopAppListener();
        try (Catcher one = new Catcher("127.0.0.1"); Catcher nine = new Catcher("127.0.0.9");
                Catcher last = new Catcher("127.0.0.254")) {
            pingFromDialog("127.0.0.1");
            waitUntil("127.0.0.1 is pinged", one::gotPingFromApp);
            waitUntil("the app closes the connection", () -> one.closedByApp.get() == 1);
            assertFalse(nine.gotPingFromApp());

            pingFromDialog("127.0.0.*");
            waitUntil("127.0.0.9 is pinged", nine::gotPingFromApp);
            waitUntil("127.0.0.254 is pinged", last::gotPingFromApp);
            assertEquals("127.0.0.*", AutoStarter.getInstance().getPendingMessage());
        }
    }

    @Test
    public void refreshRescansAndPingsThePendingAddress() throws Exception {
        menu("menuActionRefreshDevices");
        assertEquals(ResourceUtils.getString("network_not_connected", activity), ShadowToast.getTextOfLatestToast());

        // a rescan's pass pings the pending address; with a network it also sweeps the machine's own
        // subnet, so the pass's step runs here without one
        stopAppListener();
        AutoStarter.getInstance().setPendingMessage("127.0.0.1");
        Method pendingStep = NetworkScanner.class.getDeclaredMethod("scanAutostartAddress");
        pendingStep.setAccessible(true);
        try (Catcher one = new Catcher("127.0.0.1")) {
            pendingStep.invoke(NetworkScanner.getInstance());
            waitUntil("the rescan pings the pending address", one::gotPingFromApp);
        }
    }
}
