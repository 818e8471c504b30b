package net.telrovex.activity;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import app.ui.ResourceUtils;
import net.telrovex.theme.ThemeUtils;

/**
 * The video call screen opened by CallManager: VideoCallCaptureHelper drives the front camera and
 * its preview; closing the screen releases the camera.
 */
public final class VideoCallActivity extends AppCompatActivity {

    private final VideoCallCaptureHelper captureHelper = new VideoCallCaptureHelper();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        ThemeUtils.applyTheme(this);
        super.onCreate(savedInstanceState);
        setContentView(ResourceUtils.getLayoutId("activity_video_call", this));
        captureHelper.attach(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // a camera taken while the screen was away is opened again
        captureHelper.release();
    }

    @Override
    protected void onDestroy() {
        captureHelper.exit();
        super.onDestroy();
    }
}
