package net.telrovex.utils;

import android.app.admin.DevicePolicyManager;
import android.content.Context;
import android.media.AudioManager;
import android.os.SystemClock;
import android.view.KeyEvent;

import app.util.Logger;

/**
 * Carries out a peer's remote control commands on this device: volume through AudioManager, media
 * keys as key events to the active media session, lock through DevicePolicyManager (which needs
 * the app to be a device administrator; otherwise the failure is logged).
 */
public final class MediaKeyUtils {

    private static final String TAG = MediaKeyUtils.class.getName();

    private MediaKeyUtils() {
    }

    private static AudioManager audio(Context context) {
        return (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
    }

    public static void volumeUp(Context context) {
        audio(context).adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_RAISE, AudioManager.FLAG_SHOW_UI);
    }

    public static void volumeDown(Context context) {
        audio(context).adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_LOWER, AudioManager.FLAG_SHOW_UI);
    }

    public static void volumeOff(Context context) {
        audio(context).adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_MUTE, AudioManager.FLAG_SHOW_UI);
    }

    public static void playPause(Context context) {
        sendMediaKey(context, KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE);
    }

    public static void skipPrev(Context context) {
        sendMediaKey(context, KeyEvent.KEYCODE_MEDIA_PREVIOUS);
    }

    public static void skipNext(Context context) {
        sendMediaKey(context, KeyEvent.KEYCODE_MEDIA_NEXT);
    }

    public static void lock(Context context) {
        try {
            ((DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE)).lockNow();
        } catch (Throwable t) {
            Logger.error(TAG, "lock", t);
        }
    }

    private static void sendMediaKey(Context context, int keyCode) {
        long now = SystemClock.uptimeMillis();
        audio(context).dispatchMediaKeyEvent(new KeyEvent(now, now, KeyEvent.ACTION_DOWN, keyCode, 0));
        audio(context).dispatchMediaKeyEvent(new KeyEvent(now, now, KeyEvent.ACTION_UP, keyCode, 0));
    }
}
