package net.telrovex.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityThread;
import android.app.Application;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;

import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import app.protocol.messages.ToastMessage;
import net.telrovex.device.DeviceManager;
import net.telrovex.testing.AppTest;
import net.telrovex.testing.Peer;
import net.telrovex.utils.CryptoUtils;

import org.junit.Test;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** An incoming container reaches its handler; junk is dropped; toast, openInBrowser, appIconRequest. */
public class DispatchTest extends AppTest {

    /** What the app's singletons started: they hold the first test's Application and its instrumentation. */
    private static Intent nextStartedFromAppContext() {
        Object thread = ReflectionHelpers.getField(((Application) appContext()).getBaseContext(), "mMainThread");
        ShadowInstrumentation instrumentation = Shadow.extract(((ActivityThread) thread).getInstrumentation());
        Intent next;
        do { // the start's own permission requests are not the app's doing here
            next = ReflectionHelpers.callInstanceMethod(instrumentation, "getNextStartedActivity");
        } while (next != null && "android.content.pm.action.REQUEST_PERMISSIONS".equals(next.getAction()));
        return next;
    }

    @Test
    public void aContainerReachesItsHandlerAfterJunkOnTheSameConnectionIsDropped() throws Exception {
        Peer peer = onlinePeer("Laptop", "4");
        peer.sendRaw("no end tag at all".getBytes(StandardCharsets.UTF_8));
        peer.send("<nonsense><deviceId>" + peer.id + "</deviceId></nonsense>");
        peer.sendRaw(Peer.container("nobody-knows-me", CryptoUtils.encrypt(peer.keys, "<toast><text>x</text></toast>".getBytes(StandardCharsets.UTF_8))));
        idle(300);
        assertTrue(!"x".equals(ShadowToast.getTextOfLatestToast()));

        byte[] toast = peer.swapIdentity(new ToastMessage("after the junk", peer.id, appContext()).buildPacket());
        try (Socket s = new Socket(InetAddress.getLoopbackAddress(), ConnectionServer.getInstance().getPort())) {
            OutputStream out = s.getOutputStream();
            out.write(Peer.container(peer.id, new byte[] {1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16}));
            out.write(Peer.container(peer.id, CryptoUtils.encrypt(peer.keys, toast)));
            out.flush();
            s.shutdownOutput();
            s.getInputStream().read();
        }
        waitUntil("the toast shows", () -> "after the junk".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(ConnectionServer.getInstance().isAccepting());
    }

    @Test
    public void toastShowsItsText() throws Exception {
        Peer peer = onlinePeer("Phone", "2");
        peer.relay(new ToastMessage("Hello <there> & 100%", peer.id, appContext()).buildPacket());
        waitUntil("the toast shows", () -> "Hello <there> & 100%".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void openInBrowserOpensTheLinkOnlyForADeviceThatAllowsItAndAddsAMessage() throws Exception {
        Peer peer = trustedPeer("Work PC", "4");
        String url = "http://127.0.0.1/page?q=" + peer.id;
        String packet = "<openInBrowser><deviceId>" + peer.id + "</deviceId><text>%s</text><time>1700000000000</time></openInBrowser>";

        DeviceManager.getInstance().setAutoOpenLink(peer.id, false);
        peer.send(String.format(packet, URLEncoder.encode(url + "&a", "UTF-8")));
        waitUntil("a message with the link", () -> stored(url + "&a") != null);
        assertNull(nextStartedFromAppContext());

        DeviceManager.getInstance().setAutoOpenLink(peer.id, true);
        peer.send(String.format(packet, URLEncoder.encode(url, "UTF-8")));
        waitUntil("a message with the link", () -> stored(url) != null);
        Intent view = nextStartedFromAppContext();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(url, view.getDataString());
    }

    @Test
    public void appIconRequestIsAnsweredWithTheIcon() throws Exception {
        Peer peer = trustedPeer("Icon PC", "4");
        DeviceManager.getInstance().setSendNotifications(peer.id, true);
        String pkg = appContext().getPackageName();
        shadowOf(appContext().getPackageManager()).setApplicationIcon(pkg, new ColorDrawable(0xff2266aa));
        peer.send("<appIconRequest><deviceId>" + peer.id + "</deviceId><packageName>" + pkg + "</packageName></appIconRequest>");
        String icon = awaitPacket(peer, "<appIcon>");
        assertTrue(icon.contains(pkg));
        String data = icon.substring(icon.indexOf("<iconDataStart>") + 15, icon.indexOf("</iconDataEnd>"));
        assertTrue(data.length() > 20);
    }
}
