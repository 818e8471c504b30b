/*
 * Shows the camera preview on its own surface and also redraws every preview frame onto a second
 * surface view named remoteCameraSurface. The surface callbacks start the preview. surfaceChanged
 * also queues a callback buffer and registers a frame callback. That callback decodes each NV21
 * frame to a bitmap through JPEG, then rotates, mirrors and stretches it to screen size before
 * drawing it.
 */
package app.audiocall;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.ImageFormat;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.YuvImage;
import android.hardware.Camera;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.ImageView;

import app.ui.ResourceUtils;
import app.util.Logger;
import app.util.UiUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

public class CameraPreview extends SurfaceView implements SurfaceHolder.Callback {

    public final String tag=SurfaceView.class.getName();
    private int orientation;

    private SurfaceHolder holder;
    private Camera camera;

    private Activity activity;

    public CameraPreview(Activity context, Camera camera, int orientation) {
        super(context);
        this.activity=context;
        this.camera=camera;
        this.orientation=orientation;
        this.holder=getHolder();
        this.holder.addCallback(this);
        this.holder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
    } // CameraPreview

    /**
     * Treats the buffer as NV21, compresses it to JPEG at quality 80 and decodes that back into a
     * Bitmap. Returns null when any step fails.
     */
    private Bitmap decodeYuvToBitmap(byte[] buffer, Camera.Size previewSize) {
        ByteArrayOutputStream baos=null;
        Bitmap bitmap=null;
        try {
            YuvImage yuvImage=new YuvImage(buffer,ImageFormat.NV21,previewSize.width,previewSize.height,null);
            baos=new ByteArrayOutputStream();
            yuvImage.compressToJpeg(new Rect(0,0,previewSize.width,previewSize.height),80,baos);
            byte[] jpegByteArray = baos.toByteArray();
            bitmap=BitmapFactory.decodeByteArray(jpegByteArray,0,jpegByteArray.length);
        } catch (Throwable th) {
            Logger.logError(tag,"getBitmap",th);
        } finally {
            if (baos!=null)
                try { baos.close(); } catch (Throwable th) {}
        }
        return bitmap;
    } // decodeYuvToBitmap

    private void startPreviewCallback() {

        final ImageView imageView=(ImageView)this.activity.findViewById(ResourceUtils.getViewId("remoteCameraImage",this.activity));
        final SurfaceView surfaceView=(SurfaceView) this.activity.findViewById(ResourceUtils.getViewId("remoteCameraSurface",this.activity));
        final Camera.Size previewSize=camera.getParameters().getPreviewSize();
        // Bytes per frame come from the format's bits per pixel. NV21 uses 12, so a 640x480
        // preview needs 307200*1.5 = 460800 bytes.
        int bufferSize=(int)(previewSize.height*previewSize.width*(ImageFormat.getBitsPerPixel(camera.getParameters().getPreviewFormat())/8.0));
        // Queues a single buffer up front. With setPreviewCallbackWithBuffer, the camera delivers
        // frames only while a queued buffer is available.
        for (int i=0; i<1; i++) {
            byte[] b = new byte[bufferSize];
            camera.addCallbackBuffer(b);
        }

        final int width=UiUtils.getScreenWidth(this.activity);
        final int height=UiUtils.getScreenHeight(this.activity);

        final int bufferSize2=bufferSize;
        camera.setPreviewCallbackWithBuffer(new Camera.PreviewCallback() {
            @Override
            public void onPreviewFrame(byte[] data, Camera camera) {
                // A fresh buffer is queued before drawing so the next frame has somewhere to land.
                // Without it, frames stop arriving once the first buffer is used.
                camera.addCallbackBuffer(new byte[bufferSize2]);
                showFrame(data,camera,previewSize,bufferSize2,width,height,surfaceView);
            } // onPreviewFrame
        });

    } // startPreviewCallback

    private void drawScaledFrame(Bitmap bitmap, int width, int height, final SurfaceView surfaceView) {
        try {
            Matrix matrix = new Matrix();
            // Rotation comes first, then a horizontal flip about the bitmap centre. The result is
            // stretched to the current screen width and height.
            matrix.postRotate(-this.orientation);
            matrix.postScale(-1, 1, bitmap.getWidth() / (float) 2, bitmap.getHeight() / (float) 2);
            Canvas canvas = surfaceView.getHolder().lockCanvas();
            Bitmap bitmap2=Bitmap.createBitmap(bitmap,0,0,bitmap.getWidth(),bitmap.getHeight(), matrix,true);
            Bitmap bitmap3=Bitmap.createScaledBitmap(bitmap2, UiUtils.getScreenWidth(this.activity),
                    UiUtils.getScreenHeight(this.activity), true);
            // A null canvas or bitmap throws here and ends in the catch, which only logs it, so
            // that frame is skipped.
            canvas.drawBitmap(bitmap3, 0, 0,null);
            surfaceView.getHolder().unlockCanvasAndPost(canvas);
            bitmap2.recycle();
            bitmap3.recycle();
        } catch (Throwable th) {
            Logger.logError(tag,"showFrameScaledByBitmap",th);
        }
    } // drawScaledFrame

    private void showFrame(byte[] buffer, Camera camera, Camera.Size previewSize, int bufferSize, int width, int height, final SurfaceView surfaceView) {
        try {
            Bitmap bitmap=decodeYuvToBitmap(buffer,previewSize);
            drawScaledFrame(bitmap,width,height,surfaceView);
            // When decoding failed, bitmap is null and this call throws, which the catch logs.
            bitmap.recycle();
        } catch (Throwable th) {
            Logger.logError(tag,"showMyPreviewInSurfaceView",th);
        }
    } // showFrame

    @Override
    public void surfaceChanged(SurfaceHolder surfaceHolder, int format, int width, int height) {
        if (this.holder.getSurface() == null)
            return;
        // Stopping may fail when no preview is running yet, so that error is ignored before the
        // preview restarts.
        try {
            this.camera.stopPreview();
        } catch (Exception e){
        }
        try {
            this.camera.setPreviewDisplay(this.holder);
            this.camera.startPreview();
            // Each surface change registers the frame callback again and queues another buffer.
            startPreviewCallback();
        } catch (Exception e){
            Logger.logError(tag,"surfaceChanged",e);
        }
    } // surfaceChanged

    @Override
    public void surfaceCreated(SurfaceHolder surfaceHolder) {
        try {
            this.camera.setPreviewDisplay(surfaceHolder);
            this.camera.startPreview();
        } catch (IOException e) {
            Logger.logError(tag,"surfaceCreated",e);
        }
   } // surfaceCreated

    @Override
    public void surfaceDestroyed(SurfaceHolder surfaceHolder) {
    }

} // CameraPreview
