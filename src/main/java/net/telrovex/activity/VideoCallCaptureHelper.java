/*
 * Wires a capture button in a video call screen to a lazily created CameraController. One lock
 * serializes button presses against release and exit.
 */
package net.telrovex.activity;

import android.view.View;
import android.widget.Button;

import app.audiocall.CameraController;
import app.ui.ResourceUtils;
import app.util.Logger;

public final class VideoCallCaptureHelper {

    private final String TAG = VideoCallCaptureHelper.class.getName();
    private VideoCallActivity activity;
    private CameraController capture;
    /**
     * Monitor shared by captureFrame, exit and release, so the controller is never created and
     * released at the same time.
     */
    private final StringBuilder lock = new StringBuilder(0);
    private boolean enabled;

    public VideoCallCaptureHelper() {
        enabled = true;
    }

    /**
     * The first tap creates the controller; every tap toggles capture.
     */
    private void captureFrame() {
        synchronized (lock) {
            if (enabled) {
                if (capture == null) {
                    capture = new CameraController(activity);
                }
                capture.toggleCapture();
            }
        }
    }

    private void setupCaptureButton() {
        var btn = (Button) activity.findViewById(ResourceUtils.getViewId("buttonCapture", activity));
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                captureFrame();
            }
        });
    }

    /**
     * Stores the activity and posts button setup to the UI thread from a short-lived thread, so
     * setup runs after attach returns.
     */
    public void attach(VideoCallActivity activity) {
        this.activity = activity;
        var thread = new Thread(new Runnable() {
            @Override
            public void run() {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        setupCaptureButton();
                    }
                });
            }
        });
        thread.start();
    }

    void exit() {
        synchronized (lock) {
            Logger.logInfo(TAG, "onExit", "");
            synchronized (lock) {
                if (enabled && capture != null) {
                    capture.releaseCapture();
                }
            }
        }
    }

    /**
     * Releases and immediately restarts capture, unlike exit, which only releases. Does nothing
     * before the first tap.
     */
    void release() {
        synchronized (lock) {
            if (enabled && capture != null) {
                capture.releaseCapture();
                capture.startCapture();
            }
        }
    }
}
