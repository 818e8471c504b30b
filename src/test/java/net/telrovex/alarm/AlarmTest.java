package net.telrovex.alarm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.service.notification.StatusBarNotification;

import java.util.ArrayList;
import java.util.List;

import app.protocol.messages.AlarmCancelMessage;
import app.protocol.messages.AlarmMessage;
import app.protocol.messages.AlarmStopMessage;
import app.protocol.messages.AlarmStoppedMessage;
import app.ui.ResourceUtils;
import net.telrovex.device.DeviceManager;
import net.telrovex.testing.AppTest;
import net.telrovex.testing.Peer;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowMediaPlayer;

/** Find-my-device alarm: out to one and to all (menu, widget), in with its sound, stop, cancel and resolved. */
public class AlarmTest extends AppTest {

    private final List<MediaPlayer> players = new ArrayList<>();

    @Before
    public void alarmTone() {
        // the device's default alarm tone, as the host has one: any source plays for a second
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
    }

    private MediaPlayer lastPlayer() {
        waitUntil("the alarm plays", () -> !players.isEmpty() && shadowOf(players.get(players.size() - 1)).getState() == ShadowMediaPlayer.State.STARTED);
        return players.get(players.size() - 1);
    }

    private static boolean stopped(MediaPlayer player) {
        ShadowMediaPlayer.State state = shadowOf(player).getState();
        return state == ShadowMediaPlayer.State.END || state == ShadowMediaPlayer.State.STOPPED;
    }

    private static String alarmIn(Peer from) throws Exception {
        String alarmId = "al" + System.nanoTime();
        from.relay(new AlarmMessage(alarmId, from.id, appContext()).buildPacket());
        return alarmId;
    }

    @Test
    public void alarmToOneDeviceShowsSentAndCancelSendsAlarmCancel() throws Exception {
        Peer tablet = trustedPeer("Tablet", "2");
        // the trusted row's "Alarm" item
        AlarmController.getInstance().sendAlarm(DeviceManager.getInstance().findDevice(tablet.id), null);
        String alarmId = between(awaitPacket(tablet, "<alarm>"), "alarmId");

        StatusBarNotification sent = activeNotification("Alarm sent");
        assertNotNull(sent);
        assertEquals("net.telrovex.alarm", sent.getTag());
        tap(sent, "Cancel");
        assertEquals(alarmId, between(awaitPacket(tablet, "<alarmCancel>"), "alarmId"));
        waitUntil("the sent notification goes", () -> activeNotification("Alarm sent") == null);
    }

    @Test
    public void alarmToAllFromMenuAndWidgetReachesEveryOnlineTrustedDevice() throws Exception {
        Peer phone = trustedPeer("Phone", "2");
        Peer laptop = trustedPeer("Laptop", "4");
        Peer stranger = onlinePeer("Stranger", "4");

        activity.getMainScreen().onMenuItemClick(new RoboMenuItem(ResourceUtils.getViewId("menuAlarm", activity)));
        String alarmId = between(awaitPacket(phone, "<alarm>"), "alarmId");
        assertEquals(alarmId, between(awaitPacket(laptop, "<alarm>"), "alarmId"));
        waitUntil("the sent notification shows", () -> activeNotification("Alarm sent") != null);

        Context widgetHost = activity.getApplicationContext();
        Intent tap = new Intent(widgetHost, AlarmWidget.class).setAction("alarmWidget");
        new AlarmWidget().onReceive(widgetHost, tap);
        waitUntil("the widget's alarm reaches both", () -> phone.count(p -> p.contains("<alarm>")) == 2
                && laptop.count(p -> p.contains("<alarm>")) == 2);
        assertNull(stranger.find("<alarm>"));
    }

    @Test
    public void alarmInPlaysAndCloseStopsItAndSendsAlarmStop() throws Exception {
        Peer phone = trustedPeer("Lostphone", "2");
        String alarmId = alarmIn(phone);
        MediaPlayer player = lastPlayer();
        waitUntil("the alarm notification shows", () -> activeNotification("Alarm from \"Lostphone\"") != null);

        tap(activeNotification("Alarm from \"Lostphone\""), "Close");
        assertTrue(stopped(player));
        assertEquals(alarmId, between(awaitPacket(phone, "<alarmStop>"), "alarmId"));
        waitUntil("the alarm notification goes", () -> activeNotification("Alarm from \"Lostphone\"") == null);
    }

    @Test
    public void alarmCancelFromTheSenderStopsTheAlarm() throws Exception {
        Peer phone = trustedPeer("Oldphone", "2");
        String alarmId = alarmIn(phone);
        MediaPlayer player = lastPlayer();
        phone.relay(new AlarmCancelMessage(alarmId, phone.id, appContext()).buildEncryptedMessage());
        waitUntil("the alarm stops", () -> stopped(player) && activeNotification("Alarm from \"Oldphone\"") == null);
    }

    @Test
    public void alarmsFromUntrustedOrRejectedDevicesStaySilent() throws Exception {
        Peer stranger = onlinePeer("Strangerx", "2");
        alarmIn(stranger);
        Peer muted = trustedPeer("Muted", "2");
        DeviceManager.getInstance().setRejectAlarm(muted.id, true);
        alarmIn(muted);
        idle(1500);
        assertTrue(players.stream().noneMatch(p -> shadowOf(p).getState() == ShadowMediaPlayer.State.STARTED));
        assertNull(activeNotification("Alarm from \"Strangerx\""));
        assertNull(activeNotification("Alarm from \"Muted\""));
    }

    @Test
    public void stopFromOneRecipientTellsTheOthersWhoShowResolvedBy() throws Exception {
        // this app sent the alarm: the stop of one recipient goes to the others as alarmStopped
        Peer finder = trustedPeer("Finder", "2");
        Peer other = trustedPeer("Other", "4");
        AlarmController.getInstance().sendAlarmToAll();
        String alarmId = between(awaitPacket(finder, "<alarm>"), "alarmId");
        awaitPacket(other, "<alarm>");
        finder.relay(new AlarmStopMessage(alarmId, finder.id, appContext()).buildEncryptedMessage());
        String stopped = awaitPacket(other, "<alarmStopped>");
        assertEquals(alarmId, between(stopped, "alarmId"));
        assertEquals(finder.id, between(stopped, "alarmDeviceIdStopped"));
        assertNull(finder.find("<alarmStopped>"));

        // this app rang for another device's alarm: its alarmStopped silences it and says who
        Peer owner = trustedPeer("Owner", "2");
        String ownerAlarm = alarmIn(owner);
        MediaPlayer player = lastPlayer();
        owner.relay(new AlarmStoppedMessage(ownerAlarm, owner.id, finder.id, owner.id, appContext()).buildPacket());
        waitUntil("resolved by shows", () -> activeNotification("The alarm on Owner was stopped by Finder") != null);
        assertTrue(stopped(player));
        assertNull(activeNotification("Alarm from \"Owner\""));
    }
}
