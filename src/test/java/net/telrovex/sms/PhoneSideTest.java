package net.telrovex.sms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.telecom.PhoneAccountHandle;
import android.telecom.TelecomManager;
import android.telephony.SmsManager;
import android.content.ComponentName;
import android.util.Base64;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.List;

import app.protocol.messages.PhoneAnswerHandsFree;
import app.protocol.messages.PhoneAnswerMessage;
import app.protocol.messages.PhoneDisabled;
import app.protocol.messages.PhoneEnabled;
import app.protocol.messages.PhoneHangUp;
import app.protocol.messages.PhoneMicOff;
import app.protocol.messages.PhoneMicOn;
import app.protocol.messages.PhoneRingMute;
import app.protocol.messages.PhoneVolumeDownMessage;
import app.protocol.messages.PhoneVolumeUpMessage;
import app.protocol.messages.SmsDeleteMessage;
import app.protocol.messages.SmsRequestAllMessage;
import app.protocol.messages.SmsSendMessage;
import app.protocol.messages.ContactRequestMessage;
import net.telrovex.device.Device;
import net.telrovex.device.DeviceManager;
import net.telrovex.device.DeviceManager2;
import net.telrovex.testing.AppTest;
import net.telrovex.testing.Peer;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSmsManager;
import org.robolectric.shadows.ShadowTelecomManager;
import org.robolectric.util.ReflectionHelpers;

/** This device as the phone: a trusted device that may use its SMS, contacts and calls asks for them. */
@Config(shadows = PhoneSideTest.RecordingTelecom.class)
public class PhoneSideTest extends AppTest {

    /** TelecomManager as Robolectric plays it, also noting which call action was asked. */
    @Implements(TelecomManager.class)
    public static class RecordingTelecom extends ShadowTelecomManager {
        static final List<String> ACTIONS = new ArrayList<>();

        @Implementation
        @Override
        public boolean endCall() {
            ACTIONS.add("endCall");
            return super.endCall();
        }

        @Implementation
        @Override
        protected void acceptRingingCall() {
            ACTIONS.add("accept");
            super.acceptRingingCall();
        }

        @Implementation
        @Override
        protected void silenceRinger() {
            ACTIONS.add("silence");
            super.silenceRinger();
        }
    }

    @Before
    public void putProviders() {
        RowsProvider.ROWS.clear();
        RecordingTelecom.ACTIONS.clear();
        Robolectric.setupContentProvider(RowsProvider.class, "sms");
        Robolectric.setupContentProvider(RowsProvider.class, "mms");
        Robolectric.setupContentProvider(RowsProvider.class, "com.android.contacts");
    }

    /** A trusted device this phone shares its phone and SMS with. */
    private Peer viewer(String name) throws Exception {
        Peer peer = trustedPeer(name, "4");
        DeviceManager.getInstance().setSendPhoneAndSMS(peer.id, true);
        return peer;
    }

    @Test
    public void smsRequestAllAnswersWithTheProvidersSmsAndMms() throws Exception {
        RowsProvider.put("sms/inbox", "_id", "11", "address", "6945123456", "body", "hello from Anna", "date", 1700000000000L, "type", 1, "read", "1", "seen", "1");
        RowsProvider.put("sms/sent", "_id", "12", "address", "6945123456", "body", "hi Anna", "date", 1700000100000L, "type", 2);
        RowsProvider.put("mms/inbox", "_id", "30", "date", 1700000200L);
        RowsProvider.put("mms/30/addr", "address", "6977000222", "charset", "106", "type", "151");
        RowsProvider.put("mms/part", "_id", "301", "mid", "30", "ct", "text/plain", "text", "picture text", "_data", null);
        RowsProvider.put("mms/part", "_id", "302", "mid", "30", "ct", "image/jpeg", "text", null, "_data", "/x");
        Peer peer = viewer("Desk");

        peer.relay(new SmsRequestAllMessage(peer.id, appContext()).buildEncryptedMessage());

        String sms = awaitPacket(peer, "<sms>");
        assertEquals(3, sms.split("<item>").length - 1);
        assertTrue(sms, sms.indexOf("hello from Anna") < sms.indexOf("hi Anna"));
        assertTrue(sms.contains("<id>30</id>") && sms.contains("<body>picture text</body>"));
        assertTrue(sms.contains("<attachmentPartId>302</attachmentPartId><attachmentType>jpeg</attachmentType><isMMS>1</isMMS>"));
        assertTrue(sms.contains("<address>6977000222</address>"));
    }

    @Test
    public void smsSendGoesThroughSmsManagerAndTheUpdateFollows() throws Exception {
        ReflectionHelpers.setField(SmsManager.getDefault(), "mSubId", 1);
        Peer peer = viewer("Tablet");
        RowsProvider.put("sms/sent", "_id", "40", "address", "6900000001", "body", "on my way", "date", System.currentTimeMillis(), "type", 2);
        MySMS sms = new MySMS();
        sms.setAddress("6900000001");
        sms.setBody("on my way");
        sms.setSimId("1");

        peer.relay(new SmsSendMessage(sms, peer.id, appContext()).buildEncryptedMessage());

        waitUntil("the SMS is sent", () -> shadowOf(SmsManager.getDefault()).getLastSentMultipartTextMessageParams() != null);
        ShadowSmsManager.TextMultipartParams sent = shadowOf(SmsManager.getDefault()).getLastSentMultipartTextMessageParams();
        assertEquals("6900000001", sent.getDestinationAddress());
        assertEquals("on my way", String.join("", sent.getParts()));
        assertTrue(awaitPacket(peer, "<sms>").contains("on my way"));
    }

    @Test
    public void smsDeleteAndDeleteAllRemoveFromTheProvider() throws Exception {
        RowsProvider.put("sms/inbox", "_id", "1", "address", "6900000002", "body", "a");
        RowsProvider.put("sms/inbox", "_id", "2", "address", "6900000002", "body", "b");
        RowsProvider.put("sms/sent", "_id", "3", "address", "6900000002", "body", "c");
        RowsProvider.put("sms/sent", "_id", "4", "address", "6900000002", "body", "d");
        Peer peer = viewer("Laptop");

        peer.relay(new SmsDeleteMessage(List.of("1", "3"), peer.id, appContext()).build());
        waitUntil("1 and 3 are deleted", () -> RowsProvider.ROWS.get("sms/inbox").size() == 1 && RowsProvider.ROWS.get("sms/sent").size() == 1);
        assertEquals("2", RowsProvider.ROWS.get("sms/inbox").get(0).get("_id"));

        peer.send("<smsDeleteAll><deviceId>" + peer.id + "</deviceId><time>1</time></smsDeleteAll>");
        waitUntil("all are deleted", () -> !RowsProvider.ROWS.containsKey("sms/inbox") && !RowsProvider.ROWS.containsKey("sms/sent"));
    }

    @Test
    public void anSmsThePhoneCannotDeleteIsReportedBackOnce() throws Exception {
        RowsProvider.put("sms/inbox", "_id", "5", "address", "6900000003", "body", "kept");
        Peer peer = viewer("Reporter");

        peer.relay(new SmsDeleteMessage(List.of("77"), peer.id, appContext()).build());

        String toast = awaitPacket(peer, "<toast>");
        String name = DeviceManager2.getInstance().getMyDevice().getName();
        assertTrue(toast, java.net.URLDecoder.decode(toast, "UTF-8").contains("default SMS app of " + name));
        idle(500);
        assertEquals(1, peer.count(p -> p.contains("<toast>")));
        assertEquals(1, RowsProvider.ROWS.get("sms/inbox").size());
    }

    @Test
    public void attachmentRequestAnswersWithThePartsBytes() throws Exception {
        byte[] image = {1, 2, 3, 4, 5, (byte) 200};
        shadowOf(appContext().getContentResolver()).registerInputStream(Uri.parse("content://mms/part/302"), new ByteArrayInputStream(image));
        Peer peer = viewer("Viewer");

        peer.send("<smsAttachmentRequest><id>30</id><attachmentPartId>302</attachmentPartId><deviceId>" + peer.id
                + "</deviceId><time>1</time></smsAttachmentRequest>");

        String answer = awaitPacket(peer, "<smsAttachment>");
        assertTrue(answer.contains("<id>30</id><attachmentPartId>302</attachmentPartId>"));
        String data = java.net.URLDecoder.decode(answer.substring(answer.indexOf("<smsAttachment>") + 15, answer.indexOf("</smsAttachment>")), "UTF-8");
        assertEquals(Base64.encodeToString(image, Base64.NO_WRAP), data.trim());
    }

    @Test
    public void contactRequestAllAnswersWithTheContactsAndAnIconRequestWithThePhoto() throws Exception {
        RowsProvider.put("com.android.contacts/data/phones", "contact_id", "7", "display_name", "Anna", "data1", "6945123456", "data2", "2", "photo_id", "70");
        RowsProvider.put("com.android.contacts/data/phones", "contact_id", "7", "display_name", "Anna", "data1", "2105551234", "data2", "1", "photo_id", "70");
        RowsProvider.put("com.android.contacts/data/phones", "contact_id", "8", "display_name", "Bob", "data1", "6999999999", "data2", "2");
        RowsProvider.put("com.android.contacts/contacts/7/photo", "data15", png());
        Peer peer = viewer("Contacts");

        peer.relay(new ContactRequestMessage(peer.id, appContext()).toBytes());
        String list = awaitPacket(peer, "<contactAll>");
        assertEquals(2, list.split("<contact>").length - 1);
        assertTrue(list, list.contains("<displayName>Anna</displayName><hasIcon>1</hasIcon>"));
        assertTrue(list.contains("6945123456") && list.contains("2105551234") && list.contains("6999999999"));

        peer.send("<contactIconRequest><id>7</id><deviceId>" + peer.id + "</deviceId><time>1</time></contactIconRequest>");
        assertTrue(awaitPacket(peer, "<contactIcon>").contains("<id>7</id>"));
        peer.send("<contactIconRequest><id>8</id><deviceId>" + peer.id + "</deviceId><time>1</time></contactIconRequest>");
        idle(1500);
        assertEquals("no photo, no answer", 1, peer.count(p -> p.contains("<contactIcon>")));
    }

    /** A real 4x4 PNG, as the contacts provider keeps a photo. */
    private static byte[] png() throws Exception {
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        javax.imageio.ImageIO.write(new java.awt.image.BufferedImage(4, 4, java.awt.image.BufferedImage.TYPE_INT_RGB), "png", out);
        return out.toByteArray();
    }

    @Test
    public void phonePacketsActOnTheCallAndItsAudio() throws Exception {
        Context context = appContext();
        AudioManager audio = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        TelecomManager telecom = (TelecomManager) context.getSystemService(Context.TELECOM_SERVICE);
        telecom.addNewIncomingCall(new PhoneAccountHandle(new ComponentName("x", "y"), "sim"), new Bundle());
        Peer peer = viewer("Watch");

        peer.relay(new PhoneRingMute(peer.id, context).buildPacket());
        waitUntil("the ringer is silenced", () -> RecordingTelecom.ACTIONS.contains("silence"));
        peer.relay(new PhoneAnswerMessage(peer.id, context).buildPacket());
        waitUntil("the call is answered", () -> RecordingTelecom.ACTIONS.contains("accept"));
        assertFalse(shadowOf(telecom).isRinging());
        peer.relay(new PhoneAnswerHandsFree(peer.id, context).buildPacket());
        waitUntil("hands-free is on", audio::isSpeakerphoneOn);
        peer.relay(new PhoneMicOff(peer.id, context).buildPacket());
        waitUntil("the mic is muted", audio::isMicrophoneMute);
        peer.relay(new PhoneMicOn(peer.id, context).buildPacket());
        waitUntil("the mic is on", () -> !audio.isMicrophoneMute());
        audio.setStreamVolume(AudioManager.STREAM_VOICE_CALL, 3, 0);
        int volume = 3;
        peer.relay(new PhoneVolumeUpMessage(peer.id, context).toBytes());
        waitUntil("the call is louder", () -> audio.getStreamVolume(AudioManager.STREAM_VOICE_CALL) == volume + 1);
        peer.relay(new PhoneVolumeDownMessage(peer.id, context).toBytes());
        waitUntil("the call is quieter", () -> audio.getStreamVolume(AudioManager.STREAM_VOICE_CALL) == volume);
        peer.relay(new PhoneHangUp(peer.id, context).buildPacket());
        waitUntil("the call is ended", () -> RecordingTelecom.ACTIONS.contains("endCall"));

        Application[] apps = {(Application) context, RuntimeEnvironment.getApplication()};
        for (Application app : apps) {
            shadowOf(app).grantPermissions(Manifest.permission.CALL_PHONE);
        }
        peer.send("<phoneCall><phoneNumber>6945123456</phoneNumber><deviceId>" + peer.id + "</deviceId><time>1</time></phoneCall>");
        Intent[] call = new Intent[1];
        waitUntil("the call is started", () -> {
            // the app's managers keep the first test's Application, whose thread records what it starts
            android.app.ActivityThread thread = ReflectionHelpers.getField(((Application) context).getBaseContext(), "mMainThread");
            Intent next = ReflectionHelpers.callInstanceMethod(shadowOf(thread.getInstrumentation()), "peekNextStartedActivity");
            for (Application app : apps) {
                next = next != null ? next : shadowOf(app).peekNextStartedActivity();
            }
            if (next != null && Intent.ACTION_CALL.equals(next.getAction())) {
                call[0] = next;
            }
            return call[0] != null;
        });
        assertEquals("tel:6945123456", call[0].getDataString());
    }

    @Test
    public void phonePacketsFromADeviceNotAllowedDoNothing() throws Exception {
        Peer peer = trustedPeer("Stranger", "4");
        AudioManager audio = (AudioManager) appContext().getSystemService(Context.AUDIO_SERVICE);
        audio.setMicrophoneMute(false);

        peer.relay(new PhoneMicOff(peer.id, appContext()).buildPacket());
        peer.relay(new PhoneHangUp(peer.id, appContext()).buildPacket());
        idle(1500);

        assertFalse(audio.isMicrophoneMute());
        assertTrue(RecordingTelecom.ACTIONS.isEmpty());
    }

    @Test
    public void phoneEnabledAndDisabledSetTheDevicesFlag() throws Exception {
        Peer peer = trustedPeer("Phone", "2");
        Device device = DeviceManager.getInstance().findAuthorizedDevice(peer.id);
        assertFalse(device.isEnabledToReceivePhoneAndSMS());

        peer.relay(new PhoneEnabled(peer.id, appContext()).buildPacket());
        waitUntil("the flag is on", device::isEnabledToReceivePhoneAndSMS);
        peer.relay(new PhoneDisabled(peer.id, appContext()).buildPacket());
        waitUntil("the flag is off", () -> !device.isEnabledToReceivePhoneAndSMS());
    }
}
