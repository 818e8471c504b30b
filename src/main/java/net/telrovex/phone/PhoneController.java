package net.telrovex.phone;

import android.content.Context;
import android.media.AudioManager;

import app.util.Logger;

/**
 * Volume of this phone's call for a trusted device's phoneVolumeUp/phoneVolumeDown packets.
 */
public final class PhoneController {

    private static final String TAG = PhoneController.class.getName();

    private PhoneController() {
    }

    public static void increaseVolume(Context context) {
        adjustVolume(AudioManager.ADJUST_RAISE, context);
    }

    public static void decreaseVolume(Context context) {
        adjustVolume(AudioManager.ADJUST_LOWER, context);
    }

    /**
     * The call's voice stream, one step, without showing the system volume panel.
     */
    private static void adjustVolume(int direction, Context context) {
        try {
            AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
            audioManager.adjustStreamVolume(AudioManager.STREAM_VOICE_CALL, direction, 0);
        } catch (Throwable t) {
            Logger.error(TAG, "adjustVolume", t);
        }
    }
}
