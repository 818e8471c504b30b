package net.telrovex.remote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.KeyguardManager;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import app.protocol.messages.RemoteControlDisabledMessage;
import app.protocol.messages.RemoteControlEnabledMessage;
import app.protocol.messages.RemoteControlMessage;
import app.text.TextHelper;
import app.ui.ResourceUtils;
import net.telrovex.activity.RemoteControlActivity;
import net.telrovex.activity.RemoteControlButtons;
import net.telrovex.activity.RemoteControlController;
import net.telrovex.activity.RemoteControlHandler;
import net.telrovex.device.Device;
import net.telrovex.device.DeviceManager;
import net.telrovex.testing.AppTest;
import net.telrovex.testing.Peer;
import net.telrovex.utils.Constants;
import net.telrovex.utils.CryptoUtils;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import standin.DesktopPeer;

/** The remote control screen against the desktop peer stand-in, and remote control from a peer. */
public class RemoteControlTest extends AppTest {

    private DesktopPeer desktop;
    private Peer peer;
    private RemoteControlActivity screen;
    private ActivityController<RemoteControlActivity> screenController;

    @After
    public void closeScreen() throws Exception {
        if (screenController != null) {
            screenController.pause().stop();
        }
        if (desktop != null) {
            desktop.close();
        }
    }

    /** A trusted desktop peer that accepts remote control, reached at the stand-in's port. */
    private void openScreenFor(String name) throws Exception {
        desktop = new DesktopPeer();
        peer = trustedPeer(name, "4");
        DeviceManager.getInstance().setEnabledToReceiveRemoteControl(peer.id, true);
        DeviceManager.getInstance().findDevice(peer.id).setPort(desktop.getPort());
        Intent intent = new Intent(activity, RemoteControlActivity.class).putExtra("deviceId", peer.id);
        screenController = Robolectric.buildActivity(RemoteControlActivity.class, intent).setup();
        screen = screenController.get();
        TextView selected = view("selectedDeviceName");
        waitUntil("the device is selected", () -> name.equals(selected.getText().toString()));
        assertEquals(1, desktop.await(1, 10000).size());
    }

    @SuppressWarnings("unchecked")
    private <T extends View> T view(String id) {
        return (T) screen.findViewById(ResourceUtils.getViewId(id, screen));
    }

    /** The commands the desktop got, decrypted: "t x y" each (t URL-decoded). */
    private List<String> commands() throws Exception {
        List<String> out = new ArrayList<>();
        for (byte[] packet : desktop.getReceived()) {
            String header = new String(packet, StandardCharsets.ISO_8859_1);
            int start = header.indexOf("</container>") + "</container>".length();
            String xml = new String(CryptoUtils.decrypt(peer.keys, Arrays.copyOfRange(packet, start, packet.length)), StandardCharsets.UTF_8);
            if (xml.contains("<rIE>")) {
                out.add(URLDecoder.decode(TextHelper.substringBetween(xml, "<t>", "</t>"), "UTF-8") + " "
                        + TextHelper.substringBetween(xml, "<x>", "</x>") + " " + TextHelper.substringBetween(xml, "<y>", "</y>")
                        + " " + TextHelper.substringBetween(xml, "<s>", "</s>") + TextHelper.substringBetween(xml, "<c>", "</c>"));
            }
        }
        return out;
    }

    private String next(Runnable action) throws Exception {
        int before = commands().size();
        action.run();
        idle(60);
        waitUntil("the desktop answers a command", () -> {
            try {
                return commands().size() > before;
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        });
        List<String> all = commands();
        return all.get(all.size() - 1);
    }

    private long down;

    private void touch(View v, int action, int pointers, float x, float y) {
        if (action == MotionEvent.ACTION_DOWN) {
            down = SystemClock.uptimeMillis();
        }
        MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[pointers];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[pointers];
        for (int i = 0; i < pointers; i++) {
            props[i] = new MotionEvent.PointerProperties();
            props[i].id = i;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = x + 30 * i;
            coords[i].y = y;
        }
        MotionEvent e = MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, pointers, props, coords, 0, 0, 1, 1, 0, 0, 0, 0);
        v.dispatchTouchEvent(e);
        e.recycle();
    }

    private void pause() {
        try {
            Thread.sleep(40);
        } catch (InterruptedException ignored) {
        }
    }

    @Test
    public void withoutThePurchaseTheScreenOffersOnlyTheBarePanel() throws Exception {
        openScreenFor("Office PC");
        assertEquals(View.GONE, view("keyboard").getVisibility());
        assertEquals(View.GONE, view("textContainer").getVisibility());
        assertEquals(View.GONE, view("touchPadContainer").getVisibility());
        assertEquals(View.VISIBLE, view("remoteControlsContainer").getVisibility());
        view("volumeUp").performClick();
        view("mousePad").performClick();
        idle(500);
        assertEquals(1, desktop.getReceived().size());
    }

    @Test
    public void behindTheGateEachControlSendsItsCodeToTheDesktop() throws Exception {
        openScreenFor("Media PC");
        Field f = RemoteControlActivity.class.getDeclaredField("controller");
        f.setAccessible(true);
        RemoteControlController rc = (RemoteControlController) f.get(screen);
        new RemoteControlHandler(screen, rc).start();
        new RemoteControlButtons(screen, rc).setup();

        View pad = view("mousePad");
        assertEquals("-1 13 26 10", next(() -> {
            touch(pad, MotionEvent.ACTION_DOWN, 1, 100, 100);
            touch(pad, MotionEvent.ACTION_MOVE, 1, 100, 100);
            pause();
            touch(pad, MotionEvent.ACTION_MOVE, 1, 110, 120);
            touch(pad, MotionEvent.ACTION_UP, 1, 110, 120);
        }));
        assertEquals("-2 0 0 10", next(() -> {
            touch(pad, MotionEvent.ACTION_DOWN, 1, 50, 50);
            touch(pad, MotionEvent.ACTION_UP, 1, 52, 52);
        }));
        assertEquals("-3 0 0 10", next(() -> {
            touch(pad, MotionEvent.ACTION_DOWN, 1, 50, 50);
            touch(pad, MotionEvent.ACTION_MOVE, 2, 50, 50);
            touch(pad, MotionEvent.ACTION_UP, 1, 50, 50);
        }));
        assertEquals("-4 0 40 10", next(() -> {
            touch(pad, MotionEvent.ACTION_DOWN, 1, 200, 200);
            touch(pad, MotionEvent.ACTION_MOVE, 2, 200, 200);
            pause();
            touch(pad, MotionEvent.ACTION_MOVE, 2, 202, 240);
            touch(pad, MotionEvent.ACTION_UP, 1, 202, 240);
        }));
        assertEquals("-2 0 0 10", next(() -> {
            touch(view("mouseLeftClick"), MotionEvent.ACTION_DOWN, 1, 5, 5);
            touch(view("mouseLeftClick"), MotionEvent.ACTION_UP, 1, 5, 5);
        }));
        assertEquals("-3 0 0 10", next(() -> {
            touch(view("mouseRightClick"), MotionEvent.ACTION_DOWN, 1, 5, 5);
            touch(view("mouseRightClick"), MotionEvent.ACTION_UP, 1, 5, 5);
        }));

        EditText text = view("rcInputText");
        assertEquals("hello there 0 0 01", next(() -> {
            text.setText("hello there");
            text.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER));
        }));
        assertEquals("", text.getText().toString());
        assertEquals("-11 0 0 10", next(() -> text.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DEL))));

        String[] buttons = {"volumeUp", "-25", "volumeDown", "-26", "volumeMute", "-27", "powerStandby", "-20",
            "powerShutdown", "-21", "powerHibernate", "-22", "powerRestart", "-23", "screenLock", "-24",
            "key0", "-30", "key1", "-31", "key2", "-32", "key3", "-33", "key4", "-34", "key5", "-35", "key6", "-36",
            "key7", "-37", "key8", "-38", "key9", "-39", "keyReturn", "-10", "channelUp", "-40", "channelDown", "-41",
            "previousPage", "-42", "exit", "-43", "up", "-44", "down", "-45", "left", "-46", "right", "-47", "ok", "-48",
            "nextTrack", "-51", "previousTrack", "-52", "playPause", "-53", "stop", "-56", "info", "-57"};
        for (int i = 0; i < buttons.length; i += 2) {
            String id = buttons[i];
            assertEquals(id, buttons[i + 1] + " 0 0 10", next(() -> view(id).performClick()));
        }

        // with the device gone offline the code's toast asks for a device
        DeviceManager.getInstance().findDevice(peer.id).setOnline(false);
        int before = desktop.getReceived().size();
        view("volumeUp").performClick();
        String ask = ResourceUtils.getString("message_device_select_one", screen);
        waitUntil("the toast asks for a device", () -> ask.equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(before, desktop.getReceived().size());
    }

    @Test
    public void remoteControlFromATrustedDeviceThatAllowsItActsOnThisDevice() throws Exception {
        Peer pc = trustedPeer("Living room PC", "4");
        AudioManager audio = (AudioManager) appContext().getSystemService(Context.AUDIO_SERVICE);
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 5, 0);
        shadowOf(audio).clearDispatchedMediaKeyEvents();

        // not allowed for this device yet: ignored
        pc.relay(new RemoteControlMessage(Constants.SystemCommand.VolumeUp.getCode(), pc.id, appContext()).toBytes());
        idle(300);
        assertEquals(5, audio.getStreamVolume(AudioManager.STREAM_MUSIC));

        DeviceManager.getInstance().setRemoteControl(pc.id, true);
        pc.relay(new RemoteControlMessage(Constants.SystemCommand.VolumeUp.getCode(), pc.id, appContext()).toBytes());
        waitUntil("louder", () -> audio.getStreamVolume(AudioManager.STREAM_MUSIC) == 6);
        pc.relay(new RemoteControlMessage(Constants.SystemCommand.VolumeDown.getCode(), pc.id, appContext()).toBytes());
        waitUntil("quieter", () -> audio.getStreamVolume(AudioManager.STREAM_MUSIC) == 5);
        pc.relay(new RemoteControlMessage(Constants.SystemCommand.VolumeOff.getCode(), pc.id, appContext()).toBytes());
        waitUntil("muted", () -> audio.isStreamMute(AudioManager.STREAM_MUSIC));
        for (Constants.SystemCommand c : new Constants.SystemCommand[] {Constants.SystemCommand.PlayPause,
                Constants.SystemCommand.SkipPrev, Constants.SystemCommand.SkipNext}) {
            pc.relay(new RemoteControlMessage(c.getCode(), pc.id, appContext()).toBytes());
        }
        waitUntil("three keys pressed", () -> shadowOf(audio).getDispatchedMediaKeyEvents().size() == 6);
        List<Integer> codes = new ArrayList<>();
        for (KeyEvent e : shadowOf(audio).getDispatchedMediaKeyEvents()) {
            codes.add(e.getKeyCode());
        }
        assertEquals(Arrays.asList(KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE, KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE,
                KeyEvent.KEYCODE_MEDIA_PREVIOUS, KeyEvent.KEYCODE_MEDIA_PREVIOUS,
                KeyEvent.KEYCODE_MEDIA_NEXT, KeyEvent.KEYCODE_MEDIA_NEXT), codes);
        KeyguardManager keyguard = (KeyguardManager) appContext().getSystemService(Context.KEYGUARD_SERVICE);
        assertFalse(keyguard.isKeyguardLocked());
        pc.relay(new RemoteControlMessage(Constants.SystemCommand.Lock.getCode(), pc.id, appContext()).toBytes());
        waitUntil("locked", keyguard::isKeyguardLocked);
    }

    @Test
    public void remoteControlEnabledAndDisabledSetTheDevicesFlag() throws Exception {
        Peer pc = trustedPeer("Study PC", "4");
        Device d = DeviceManager.getInstance().findDevice(pc.id);
        assertFalse(d.isEnabledToReceiveRemoteControl());
        pc.relay(new RemoteControlEnabledMessage(pc.id, appContext()).toBytes());
        waitUntil("enabled", () -> DeviceManager.getInstance().findDevice(pc.id).isEnabledToReceiveRemoteControl());
        pc.relay(new RemoteControlDisabledMessage(pc.id, appContext()).toBytes());
        waitUntil("disabled", () -> !DeviceManager.getInstance().findDevice(pc.id).isEnabledToReceiveRemoteControl());
        assertTrue(DeviceManager.getInstance().isAuthorized(pc.id));
    }
}
