package net.telrovex.call;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.media.AudioManager;
import android.view.View;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

import app.audiocall.AudioCallManager;
import app.protocol.messages.AudioCall;
import app.protocol.messages.AudioCallAcceptedMessage;
import app.protocol.messages.AudioCallPiece;
import app.protocol.messages.AudioCallStopped;
import app.ui.ResourceUtils;
import net.telrovex.device.Device;
import net.telrovex.device.DeviceManager;
import net.telrovex.network.ConnectionServer;
import net.telrovex.testing.AppTest;
import net.telrovex.testing.Peer;
import net.telrovex.utils.CryptoUtils;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.util.ReflectionHelpers;

/** Audio call over one peer socket, both ways, with the call bar and notification; the video call screen's camera. */
public class CallTest extends AppTest {

    @Before
    public void microphoneAllowed() {
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
    }

    /** A packet built by the app for the peer, as the peer sends it on an open socket. */
    private static void write(OutputStream out, Peer peer, byte[] builtForPeer) throws Exception {
        out.write(Peer.container(peer.id, CryptoUtils.encrypt(peer.keys, peer.swapIdentity(builtForPeer))));
        out.flush();
    }

    /** The next packet the app sends on the socket, decrypted; the data of an encrypted audio piece is skipped. */
    private static String read(InputStream in, Peer peer) throws Exception {
        ByteArrayOutputStream head = new ByteArrayOutputStream();
        while (!head.toString(StandardCharsets.ISO_8859_1).endsWith("</container>")) {
            int b = in.read();
            if (b == -1) {
                return null;
            }
            head.write(b);
        }
        String text = head.toString(StandardCharsets.ISO_8859_1);
        int size = Integer.parseInt(text.substring(text.indexOf("<dataSize>") + 10, text.indexOf("</dataSize>")));
        String content = new String(CryptoUtils.decrypt(peer.keys, in.readNBytes(size)), StandardCharsets.UTF_8);
        if (content.contains("<audioCallPiece>") && !content.contains("<dataSize></dataSize>")) {
            in.readNBytes(Integer.parseInt(content.substring(content.indexOf("<dataSize>") + 10, content.indexOf("</dataSize>"))));
        }
        return content;
    }

    private static String readUntil(InputStream in, Peer peer, String tag) throws Exception {
        for (String p = read(in, peer); p != null; p = read(in, peer)) {
            if (p.contains(tag)) {
                return p;
            }
        }
        throw new AssertionError("the socket closed before " + tag);
    }

    private View bar(String name) {
        return activity.findViewById(ResourceUtils.getViewId(name, activity));
    }

    @Test
    public void outgoingCallIsAcceptedAndTheCallBarButtonsWorkAndEndIt() throws Exception {
        Peer peer = trustedPeer("Callee", "2");
        try (ServerSocket callee = new ServerSocket(0, 5, InetAddress.getLoopbackAddress())) {
            Device device = DeviceManager.getInstance().findDevice(peer.id);
            device.setPort(callee.getLocalPort());
            AudioCallManager.getInstance().startOutgoingCall(device);
            waitUntil("the calling notification shows", () -> activeNotification("Calling Callee") != null);
            Socket socket = callee.accept();
            InputStream in = socket.getInputStream();
            assertTrue(read(in, peer).contains("<audioCall>"));
            write(socket.getOutputStream(), peer, new AudioCallAcceptedMessage(peer.id, appContext()).buildPacket());
            readUntil(in, peer, "<audioCallPiece>");
            waitUntil("the call bar shows", () -> bar("audioCallActionsLayout").getVisibility() == View.VISIBLE);

            AudioManager audio = (AudioManager) appContext().getSystemService(Context.AUDIO_SERVICE);
            bar("audioCallSpeakerphoneOn").performClick();
            waitUntil("the earpiece is used", () -> !AudioCallManager.getInstance().isSpeakerphoneOn() && !audio.isSpeakerphoneOn());
            bar("audioCallMicrophoneOn").performClick();
            waitUntil("the microphone is off", () -> !AudioCallManager.getInstance().isMicrophoneOn());
            bar("audioCallMicrophoneOff").performClick();
            waitUntil("the microphone is on", () -> AudioCallManager.getInstance().isMicrophoneOn());

            bar("audioCallActionEnd").performClick();
            readUntil(in, peer, "<audioCallStopped>");
            waitUntil("the call ends", () -> !AudioCallManager.getInstance().isInCall());
            waitUntil("the call bar hides", () -> bar("audioCallActionsLayout").getVisibility() == View.GONE);
        }
    }

    @Test
    public void incomingCallNotificationAcceptsASecondCallIsRefusedAndThePeerEndsIt() throws Exception {
        Peer caller = trustedPeer("Caller", "2");
        Peer second = trustedPeer("Second", "2");
        try (Socket socket = new Socket(InetAddress.getLoopbackAddress(), ConnectionServer.getInstance().getPort())) {
            write(socket.getOutputStream(), caller, new AudioCall(caller.id, appContext()).buildPacket());
            waitUntil("the incoming call shows", () -> activeNotification("Caller is calling") != null);
            tap(activeNotification("Caller is calling"), "Accept");
            InputStream in = socket.getInputStream();
            readUntil(in, caller, "<audioCallAccepted>");
            write(socket.getOutputStream(), caller, new AudioCallPiece(new byte[640], caller.id, false, appContext()).buildPacket());
            readUntil(in, caller, "<audioCallPiece>");
            assertTrue(AudioCallManager.getInstance().isInCall());

            try (Socket other = new Socket(InetAddress.getLoopbackAddress(), ConnectionServer.getInstance().getPort())) {
                write(other.getOutputStream(), second, new AudioCall(second.id, appContext()).buildPacket());
                readUntil(other.getInputStream(), second, "<audioCallStopped>");
            }
            assertTrue(AudioCallManager.getInstance().isInCall());

            write(socket.getOutputStream(), caller, new AudioCallStopped(caller.id, appContext()).buildPacket());
            waitUntil("the call ends", () -> !AudioCallManager.getInstance().isInCall());
            waitUntil("the call notification goes", () -> activeNotification("Caller") == null);
        }
    }

    @Test
    public void withoutThePurchaseACallIsRefusedFiveMinutesAfterTheFirstOffer() throws Exception {
        Peer peer = trustedPeer("Late", "2");
        AudioCallManager calls = AudioCallManager.getInstance();
        waitUntil("no call from an earlier test", () -> !calls.isInCall());
        java.util.Date first = ReflectionHelpers.getField(calls, "offerTime");
        ReflectionHelpers.setField(calls, "offerTime", new java.util.Date(System.currentTimeMillis() - 301000L));
        try {
            calls.startOutgoingCall(DeviceManager.getInstance().findDevice(peer.id));
            assertFalse(calls.isInCall());
            idle(200);
            assertEquals("Calls end after 5 minutes in this version", org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
            assertTrue(peer.find("<audioCall>") == null);
        } finally {
            ReflectionHelpers.setField(calls, "offerTime", first);
        }
    }
}
