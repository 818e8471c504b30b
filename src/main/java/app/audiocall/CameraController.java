/*
 * Drives the device camera for an activity. startCapture opens the front-facing camera, sets its
 * display rotation and places a CameraPreview into the cameraPreviewContainer layout, and
 * releaseCapture undoes those steps. The capturing flag, guarded by lock, decides which of the two
 * toggleCapture runs. Each change of state relabels the capture button.
 */
package app.audiocall;

import android.app.Activity;
import android.hardware.Camera;
import android.view.Surface;
import android.widget.Button;
import android.widget.FrameLayout;

import app.ui.ResourceUtils;
import app.util.Logger;

public final class CameraController {

    private Camera camera;
    private Activity activity;
    private final String tag=CameraController.class.getName();
    private CameraPreview preview;
    private final StringBuilder lock=new StringBuilder(0);
    private boolean capturing=false;
    private int cameraId;
    private int displayOrientation;

    public CameraController(Activity activity) {
        this.activity=activity;
    }

    /**
     * If no camera faces the front, cameraId keeps its earlier value (0 at first), so that camera
     * is opened instead. Any failure is logged and null is returned.
     */
    private Camera openCamera() {
        Camera camera=null;
        try {
            // Searches for the front camera.
            for (int i=0; i<Camera.getNumberOfCameras(); i++) {
                Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
                Camera.getCameraInfo(i,cameraInfo);
                if (cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                    cameraId=i;
                    break;
                }
            }
            camera=Camera.open(cameraId);
        } catch (Throwable th) {
            Logger.logError(tag,"getCameraInstance",th);
        }
        return camera;
    } // openCamera

    private void updateCaptureButton() {
        Button button=(Button) activity.findViewById(ResourceUtils.getViewId("buttonCapture",activity));
        button.setText(capturing ? "Stop capture": "Capture");
    } // updateCaptureButton

    private void setCameraDisplayOrientation() {
        if (camera==null)
            return;
        android.hardware.Camera.CameraInfo info=new android.hardware.Camera.CameraInfo();
        android.hardware.Camera.getCameraInfo(cameraId,info);
        int rotation=activity.getWindowManager().getDefaultDisplay().getRotation();
        int degrees=0;
        switch (rotation) {
            case Surface.ROTATION_0: degrees=0; break;
            case Surface.ROTATION_90: degrees=90; break;
            case Surface.ROTATION_180: degrees=180; break;
            case Surface.ROTATION_270: degrees=270; break;
        }
        int result;
        if (info.facing==Camera.CameraInfo.CAMERA_FACING_FRONT) {
            // Example: a front camera mounted at 270 with the display rotated 90 gives
            // (270+90)%360 = 0, then (360-0)%360 = 0. The same camera at rotation 0 gives 270,
            // then 90.
            result=(info.orientation + degrees) % 360;
            result=(360-result) % 360;  // compensate the mirror
        } else
            result=(info.orientation-degrees+360) % 360;
        Logger.logInfo(tag,"setCameraDisplayOrientation","degrees="+degrees+", result="+result);
        displayOrientation=result;
        camera.setDisplayOrientation(result);
    } // setCameraDisplayOrientation

    public void startCapture() {
        synchronized (lock) {
            Logger.logInfo(tag,"start","");
            if (!capturing) {
                // Clears any camera left over before opening a new one; capturing then records
                // whether the open succeeded.
                releaseCapture();
                camera=openCamera();
                capturing=camera!=null;
                if (camera!=null) {
                    setCameraDisplayOrientation();
                    preview = new CameraPreview(activity,camera,displayOrientation);
                    FrameLayout frameLayout = (FrameLayout) activity.findViewById(ResourceUtils.getViewId("cameraPreviewContainer", activity));
                    frameLayout.addView(preview);
                }
                updateCaptureButton();
            }
        }
    } // startCapture

    public void toggleCapture() {
        synchronized (lock) {
            // Entering the lock again inside startCapture is allowed because Java monitors are
            // reentrant.
            if (!capturing)
                startCapture();
            else
                releaseCapture();
        }
    } // toggleCapture

    public void releaseCapture() {
        Logger.logInfo(tag,"captureRelease","");
        // The preview callback is cleared and the surface callback removed before release, so no
        // frame or surface event reaches a released camera. With no camera, the button is left
        // unchanged.
        if (camera!=null) {
            camera.setPreviewCallback(null);
            preview.getHolder().removeCallback(preview);
            FrameLayout frameLayout = (FrameLayout) activity.findViewById(ResourceUtils.getViewId("cameraPreviewContainer", activity));
            frameLayout.removeView(preview);
            camera.release();
            camera=null;
            capturing=false;
            updateCaptureButton();
        }
    } // releaseCapture

} // CameraController
