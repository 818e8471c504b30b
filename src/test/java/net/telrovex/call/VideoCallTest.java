package net.telrovex.call;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.hardware.Camera;
import android.media.AudioManager;
import android.service.notification.StatusBarNotification;
import android.view.View;
import android.view.ViewGroup;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

import app.audiocall.AudioCallManager;
import app.audiocall.CallManager;
import app.protocol.messages.AudioCall;
import app.protocol.messages.AudioCallAcceptedMessage;
import app.protocol.messages.AudioCallPiece;
import app.protocol.messages.AudioCallStopped;
import app.ui.ResourceUtils;
import net.telrovex.activity.VideoCallActivity;
import net.telrovex.autostart.MyBroadcastReceiver;
import net.telrovex.device.Device;
import net.telrovex.device.DeviceManager;
import net.telrovex.network.ConnectionServer;
import net.telrovex.testing.AppTest;
import net.telrovex.testing.Peer;
import net.telrovex.utils.CryptoUtils;

import org.junit.Before;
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
