package net.telrovex.call;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.hardware.Camera;
import android.view.ViewGroup;

import app.audiocall.CallManager;
import app.ui.ResourceUtils;
import net.telrovex.activity.VideoCallActivity;
import net.telrovex.testing.AppTest;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.util.ReflectionHelpers;

/** The video call screen, in a JVM of its own: the screen opens from the Application the app started with. */
public class VideoCallTest extends AppTest {

    @Test
    public void videoCallScreenShowsTheCameraPreviewAndClosingReleasesTheCamera() {
        Camera.CameraInfo front = new Camera.CameraInfo();
        front.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
        ShadowCamera.addCameraInfo(0, front);
        CallManager.getInstance().openVideoCallActivity(null);
        Intent opened = shadowOf((android.app.Application) appContext()).getNextStartedActivity();
        assertEquals(VideoCallActivity.class.getName(), opened.getComponent().getClassName());
        ActivityController<VideoCallActivity> screen = Robolectric.buildActivity(VideoCallActivity.class, opened).setup();
        VideoCallActivity video = screen.get();
        idle(200);

        video.findViewById(ResourceUtils.getViewId("buttonCapture", video)).performClick();
        ViewGroup container = video.findViewById(ResourceUtils.getViewId("cameraPreviewContainer", video));
        assertEquals(1, container.getChildCount());
        Camera camera = ReflectionHelpers.getField(container.getChildAt(0), "camera");
        assertFalse(shadowOf(camera).isReleased());

        screen.pause().stop().destroy();
        assertTrue(shadowOf(camera).isReleased());
    }
}
