package net.telrovex.view;

import android.graphics.Matrix;
import android.graphics.PointF;
import android.view.MotionEvent;
import android.widget.ImageView;

/**
 * Pinch zoom of an ImageView through its image matrix. Two fingers scale (and, if allowed, turn)
 * the image around their midpoint; one finger drags it when panning is allowed. The caller feeds
 * every touch event to handleTouch.
 */
public final class ZoomHelper {

    private static final int NONE = 0;
    private static final int DRAG = 1;
    private static final int ZOOM = 2;
    private static final float MIN_SCALE = 0.5f;
    private static final float MAX_SCALE = 8f;

    private final ImageView imageView;
    private final boolean panEnabled;
    private final boolean rotateEnabled;
    private final Matrix matrix = new Matrix();
    private final Matrix savedMatrix = new Matrix();
    private final PointF start = new PointF();
    private final PointF mid = new PointF();
    private int mode = NONE;
    private float startDistance = 1f;
    private float startAngle;
    private boolean matrixReady;

    public ZoomHelper(ImageView imageView, boolean panEnabled, boolean rotateEnabled) {
        this.imageView = imageView;
        this.panEnabled = panEnabled;
        this.rotateEnabled = rotateEnabled;
    }

    public void handleTouch(MotionEvent event) {
        if (!matrixReady) {
            // start from what the view shows now, so the first touch does not make the image jump
            matrix.set(imageView.getImageMatrix());
            imageView.setScaleType(ImageView.ScaleType.MATRIX);
            matrixReady = true;
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                savedMatrix.set(matrix);
                start.set(event.getX(), event.getY());
                mode = DRAG;
                break;
            case MotionEvent.ACTION_POINTER_DOWN:
                if (event.getPointerCount() >= 2) {
                    startDistance = distance(event);
                    if (startDistance > 10f) {
                        savedMatrix.set(matrix);
                        mid.set((event.getX(0) + event.getX(1)) / 2, (event.getY(0) + event.getY(1)) / 2);
                        startAngle = angle(event);
                        mode = ZOOM;
                    }
                }
                break;
            case MotionEvent.ACTION_MOVE:
                if (mode == DRAG && panEnabled) {
                    matrix.set(savedMatrix);
                    matrix.postTranslate(event.getX() - start.x, event.getY() - start.y);
                } else if (mode == ZOOM && event.getPointerCount() >= 2) {
                    float newDistance = distance(event);
                    if (newDistance > 10f) {
                        matrix.set(savedMatrix);
                        float scale = newDistance / startDistance;
                        float savedScale = currentScale(savedMatrix);
                        float total = savedScale * scale;
                        if (total < MIN_SCALE) {
                            scale = MIN_SCALE / savedScale;
                        } else if (total > MAX_SCALE) {
                            scale = MAX_SCALE / savedScale;
                        }
                        matrix.postScale(scale, scale, mid.x, mid.y);
                        if (rotateEnabled) {
                            matrix.postRotate(angle(event) - startAngle, mid.x, mid.y);
                        }
                    }
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_POINTER_UP:
            case MotionEvent.ACTION_CANCEL:
                mode = NONE;
                break;
            default:
                break;
        }
        imageView.setImageMatrix(matrix);
    }

    private static float distance(MotionEvent event) {
        float x = event.getX(0) - event.getX(1);
        float y = event.getY(0) - event.getY(1);
        return (float) Math.sqrt(x * x + y * y);
    }

    private static float angle(MotionEvent event) {
        double dx = event.getX(0) - event.getX(1);
        double dy = event.getY(0) - event.getY(1);
        return (float) Math.toDegrees(Math.atan2(dy, dx));
    }

    private static float currentScale(Matrix m) {
        float[] values = new float[9];
        m.getValues(values);
        float scaleX = values[Matrix.MSCALE_X];
        float skewY = values[Matrix.MSKEW_Y];
        return (float) Math.sqrt(scaleX * scaleX + skewY * skewY);
    }
}
