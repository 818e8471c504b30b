package net.telrovex.device;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.io.File;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import app.files.ContainerStorage;
import app.protocol.messages.StatusMessage;
import app.protocol.messages.StatusRequest;
import net.telrovex.status.Status;
import net.telrovex.testing.AppTest;
import net.telrovex.testing.Peer;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

/** This device's identity, the device lists, pokes and status. */
public class DeviceTest extends AppTest {

    private static DeviceManager dm() {
        return DeviceManager.getInstance();
    }

    private static List<String> storedIds(String name) {
        List<String> ids = new ArrayList<>();
        for (Device d : ((DeviceContainer) ContainerStorage.load(name, null, appContext())).get()) {
            ids.add(d.getId());
        }
        return ids;
    }

    @Test
    public void identityIsCreatedOnceAndSurvivesARestart() throws Exception {
        MyDevice before = DeviceManager2.getInstance().getMyDevice();
        Peer peer = onlinePeer("Tablet", "2");
        String key = before.getKeys().get(peer.id).getMyKey();

        DeviceManager2.getInstance().init(RuntimeEnvironment.getApplication()); // read back from storage, as on a new start
        MyDevice after = DeviceManager2.getInstance().getMyDevice();
        assertEquals(before.getId(), after.getId());
        assertEquals(before.getName(), after.getName());
        assertEquals(before.getCommonEncryptionKey(), after.getCommonEncryptionKey());
        assertEquals(key, after.getKeys().get(peer.id).getMyKey());

        // a saved file that can't be read is kept aside, not written over
        File file = new File(RuntimeEnvironment.getApplication().getFilesDir(), "my_device");
        byte[] cut = Arrays.copyOf(Files.readAllBytes(file.toPath()), 40);
        Files.write(file.toPath(), cut);
        DeviceManager2.getInstance().init(RuntimeEnvironment.getApplication());
        assertArrayEquals(cut, Files.readAllBytes(new File(file.getPath() + ".unreadable").toPath()));
    }

    @Test
    public void onlineDeviceIsAuthorizedRemovedBannedAndUnbanned() throws Exception {
        Peer peer = onlinePeer("Desk", "4");
        Device device = dm().findDevice(peer.id);
        assertTrue(dm().getUnauthorizedDevices().contains(device));
        assertFalse(dm().isAuthorized(peer.id));

        dm().authorize(device);
        assertTrue(dm().isAuthorized(peer.id));
        assertFalse(dm().getUnauthorizedDevices().contains(device));
        assertNotNull(awaitPacket(peer, "<authorized>"));
        assertTrue(storedIds("authorized_device_container").contains(peer.id));

        dm().removeAuthorized(device);
        assertFalse(dm().isAuthorized(peer.id));
        assertFalse(storedIds("authorized_device_container").contains(peer.id));
        assertTrue("still online, so listed again as another device", dm().getUnauthorizedDevices().contains(device));

        dm().ban(device);
        assertTrue(dm().isBanned(peer.id));
        assertTrue(storedIds("banned_device_container").contains(peer.id));

        dm().unban(peer.id);
        assertFalse(dm().isBanned(peer.id));
        assertFalse(storedIds("banned_device_container").contains(peer.id));
    }

    @Test
    public void devicesSilentForOver50SecondsGoOffline() throws Exception {
        Peer early = trustedPeer("Early", "4");
        Peer late = trustedPeer("Late", "4");
        Peer other = onlinePeer("Other", "2");
        long now = System.currentTimeMillis();
        dm().findDevice(early.id).setLastOnlineTime(new Date(now - 48000));
        dm().findDevice(late.id).setLastOnlineTime(new Date(now - 52000));
        dm().findDevice(other.id).setLastOnlineTime(new Date(now - 52000));

        checkOnlineStatusWithNetwork();

        assertTrue(dm().findDevice(early.id).isOnline());
        assertFalse(dm().findDevice(late.id).isOnline());
        assertTrue("a trusted device stays listed", dm().isAuthorized(late.id));
        assertEquals(null, dm().findDevice(other.id));
    }

    /** The ping thread's check (every 30 s) run now, on a connected network. */
    private static void checkOnlineStatusWithNetwork() throws Exception {
        ConnectivityManager cm = (ConnectivityManager) appContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        try {
            Method check = DeviceManager.class.getDeclaredMethod("checkOnlineStatus");
            check.setAccessible(true);
            check.invoke(dm());
        } finally {
            shadowOf(cm).setActiveNetworkInfo(null);
        }
    }

    @Test
    public void pokeGoesToOneDeviceAndToAList() throws Exception {
        Peer one = onlinePeer("One", "4");
        Peer two = trustedPeer("Two", "2");
        Peer three = onlinePeer("Three", "4");

        dm().sendPoke(dm().findDevice(one.id));
        assertNotNull(awaitPacket(one, "<poke>"));

        dm().sendPokeToDevices(Arrays.asList(two.id, three.id, "unknown-id"));
        assertNotNull(awaitPacket(two, "<poke>"));
        assertNotNull(awaitPacket(three, "<poke>"));
    }

    @Test
    public void statusGoesToAnAskingDeviceAndAPeersStatusUpdatesItsDevice() throws Exception {
        shadowOf(appContext().getPackageManager()).setSystemFeature(PackageManager.FEATURE_TELEPHONY, true);
        Peer peer = trustedPeer("Phone", "2");
        dm().setSendStatus(peer.id, true);
        dm().setBatteryLevelAlert(peer.id, true);
        dm().setBatteryLevelAlertLess(peer.id, 20);

        peer.relay(new StatusRequest(peer.id, appContext()).buildPacket());
        String sent = awaitPacket(peer, "<status>");
        assertTrue(sent.contains("<batteryLevel>"));

        Device device = dm().findDevice(peer.id);
        sendStatus(peer, device, 15.6f);
        assertEquals(15.6f, device.getBatteryLevel(), 0.01f);
        assertEquals(31.5f, device.getTemperature(), 0.01f);
        assertTrue("battery alert shown", alerted("16%"));
    }

    @Test
    public void batteryAlertShowsOnceUntilTheLevelIsBackInRange() throws Exception {
        Peer peer = trustedPeer("Watch", "2");
        dm().setBatteryLevelAlert(peer.id, true);
        dm().setBatteryLevelAlertLess(peer.id, 20);
        Device device = dm().findDevice(peer.id);
        sendStatus(peer, device, 19f);
        assertTrue(alerted("19%"));
        sendStatus(peer, device, 17f);
        assertFalse("no second alert while still low", alerted("17%"));
        sendStatus(peer, device, 40f);
        sendStatus(peer, device, 12f);
        assertTrue("alerts again after recovering", alerted("12%"));
    }

    private static void sendStatus(Peer peer, Device device, float battery) throws Exception {
        Status status = new Status();
        status.setBatteryLevel(battery);
        status.setTemperature(31.5f);
        status.setBatteryCharging(false);
        peer.relay(new StatusMessage(peer.id, status, appContext()).buildPacket());
        waitUntil("the battery level arrives", () -> Math.abs(device.getBatteryLevel() - battery) < 0.01f);
        idle(100);
    }

    private static boolean alerted(String level) {
        return activeNotification(": " + level) != null;
    }
}
