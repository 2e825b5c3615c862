package jsw.omg.shc.v15.view;

import android.content.Context;
import android.graphics.Matrix;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.TextureView;

import com.fenvarel.ifaces.IJswSubDeviceIpCamApi;

/**
 * Video view that zooms (pinch, 1x to 4x) and pans (drag) its picture with the fingers. The
 * picture always covers the whole view: it cannot be made smaller than the view or dragged off it.
 */
public class JswTouchedTextureView extends TextureView {
    private static final float MAX_SCALE = 4f;

    private final Matrix mMatrix = new Matrix();
    private final float[] mValues = new float[9];
    private final ScaleGestureDetector mScaleDetector;
    private final GestureDetector mScrollDetector;

    public JswTouchedTextureView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mScaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                float scale = getScale();
                float factor = Math.max(1f, Math.min(MAX_SCALE, scale * detector.getScaleFactor())) / scale;
                mMatrix.postScale(factor, factor, detector.getFocusX(), detector.getFocusY());
                applyTransform();
                return true;
            }
        });
        mScrollDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                mMatrix.postTranslate(-distanceX, -distanceY);
                applyTransform();
                return true;
            }
        });
    }

    /** Does nothing: the view zooms and pans by itself and sends nothing to the camera. */
    public void setCamApi(IJswSubDeviceIpCamApi camApi) {
    }

    /** Back to the whole picture, unzoomed. */
    public void resetView() {
        mMatrix.reset();
        setTransform(mMatrix);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        mScaleDetector.onTouchEvent(event);
        if (!mScaleDetector.isInProgress()) {
            mScrollDetector.onTouchEvent(event);
        }
        return true;
    }

    private float getScale() {
        mMatrix.getValues(mValues);
        return mValues[Matrix.MSCALE_X];
    }

    /** Keeps the picture over the whole view, then shows it. */
    private void applyTransform() {
        float scale = getScale();
        float w = getWidth(), h = getHeight();
        float dx = Math.max(w - w * scale, Math.min(0f, mValues[Matrix.MTRANS_X]));
        float dy = Math.max(h - h * scale, Math.min(0f, mValues[Matrix.MTRANS_Y]));
        mMatrix.setScale(scale, scale);
        mMatrix.postTranslate(dx, dy);
        setTransform(mMatrix);
    }
}
