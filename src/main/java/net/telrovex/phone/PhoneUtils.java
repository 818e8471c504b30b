package net.telrovex.phone;

import android.content.Context;
import android.media.AudioManager;
import android.os.Build;
import android.telecom.TelecomManager;

import app.util.Logger;

/**
 * Acts on this phone's current call for a trusted device's phone-control packets: answer, hang
 * up, hands-free, ring mute and microphone. A refused permission is logged and nothing happens.
 */
public final class PhoneUtils {

    private static final String TAG = PhoneUtils.class.getName();

    private PhoneUtils() {
    }

    /**
     * Answers the ringing call (needs ANSWER_PHONE_CALLS, API 26 and later).
     */
    @SuppressWarnings("deprecation")
    public static void answerCall(Context context) {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                TelecomManager telecomManager = (TelecomManager) context.getSystemService(Context.TELECOM_SERVICE);
                telecomManager.acceptRingingCall();
            }
        } catch (Throwable t) {
            Logger.error(TAG, "answerCall", t);
        }
    }

    /**
     * Ends the ringing or active call (needs ANSWER_PHONE_CALLS, API 28 and later).
     */
    @SuppressWarnings("deprecation")
    public static void hangUpCall(Context context) {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                TelecomManager telecomManager = (TelecomManager) context.getSystemService(Context.TELECOM_SERVICE);
                telecomManager.endCall();
            }
        } catch (Throwable t) {
            Logger.error(TAG, "hangUpCall", t);
        }
    }

    /**
     * Routes the call to the loudspeaker.
     */
    @SuppressWarnings("deprecation")
    public static void enableHandsFree(Context context) {
        try {
            AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
            audioManager.setSpeakerphoneOn(true);
        } catch (Throwable t) {
            Logger.error(TAG, "enableHandsFree", t);
        }
    }

    /**
     * Silences the ringer of the incoming call without rejecting it.
     */
    public static void muteRinger(Context context) {
        try {
            TelecomManager telecomManager = (TelecomManager) context.getSystemService(Context.TELECOM_SERVICE);
            telecomManager.silenceRinger();
        } catch (Throwable t) {
            Logger.error(TAG, "muteRinger", t);
        }
    }

    /**
     * true mutes the microphone in the call, false turns it on again.
     */
    public static void setMicMute(boolean mute, Context context) {
        try {
            AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
            audioManager.setMicrophoneMute(mute);
        } catch (Throwable t) {
            Logger.error(TAG, "setMicMute", t);
        }
    }
}
