/*
 * Shows a bitmap under a crop frame and lets the user pan it with one finger and pinch-zoom it
 * with two, all through one Matrix applied to an inner ImageView. initImage must run first: it
 * adds the ClipView overlay and, once laid out, fits the image so it covers the frame; until then
 * touches are ignored and clip returns null. Lifting the last finger calls checkFram, which scales
 * the image up to cover the frame, snaps its edges to the frame and caps zoom at twice the fitted
 * scale. clip crops the rendered pixels, and getTransform reports the user's pan and zoom relative
 * to the fitted default.
 */
package com.belnelix.plugins.image.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.belnelix.plugins.image.data.Transform;

/**
 * 支持双指操作的自定义View
 * 可移动，可放大，可裁剪
 */

public class CoverView extends FrameLayout {

    /**
     * Live transform of the image; it stays null until initImage runs, which is what onTouchEvent
     * checks before handling touches.
     */
    private Matrix mMatrix;
    private ClipView mClipView;
    private ImageView mImageView;
    /**
     * -1 means no mode yet; the first move of a gesture picks drag or scale, and only ACTION_UP
     * resets it to -1.
     */
    private int EventMode = -1;
    // 拖动
    private final int EVENTMODE_DRAG = 1;
    // 缩放
    private final int EVENTMODE_SCALE = 2;
    // 图片初始化缩放比
    private float initScale;
    // 默认Matrix
    private Matrix mDefaultMatrix;
    // 双指距离
    private double mMLastDistance = -1;
    // 手指点击的最后位置，与拖动有关
    private float mLastX;
    private float mLastY;
    // 触摸后的差值，与边框重叠有关
    private float mDeltaX;
    private float mDeltaY;

    public CoverView(Context context) {
        this(context, null);
    }

    public CoverView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mImageView = new ImageView(context);
        mImageView.setScaleType(ImageView.ScaleType.MATRIX);
        addView(mImageView);
    }

    /**
     * 初始化图片，传入Bitmap，视图宽度，高度，maskUrl
     * @param bitmap 图片
     * @param viewWidth 可视宽度（剪切框宽度）
     * @param viewHeight 可视高度
     */
    public synchronized void initImage(final Bitmap bitmap, int viewWidth, int viewHeight, String maskUrl) {
        if(bitmap == null) {
            return;
        }

        // Added after the ImageView, so FrameLayout draws the clip view on top of the image.
        mClipView = new ClipView(getContext(), viewWidth, viewHeight, maskUrl);
        addView(mClipView);
        mMatrix = new Matrix();
        mDefaultMatrix = new Matrix();

        // Posting defers the fit until the clip view is laid out, so its clip size and this view's
        // size are known; by then setImageBitmap below has already set the drawable that checkFram
        // measures.
        mClipView.post(() -> {
            // 放大与缩小
            float w = bitmap.getWidth();
            float h = bitmap.getHeight();
            float sW = mClipView.getClipWidth() / w;
            float sH = mClipView.getClipHeight() / h;
            // The larger ratio makes the image cover the frame: a 1000x500 bitmap in a 300x300
            // frame gets max(0.3, 0.6) = 0.6 and becomes 600x300.
            float scale = Math.max(sW, sH);
            // Baseline for the 2x zoom cap in checkFram and for the relative scale in
            // getTransform.
            initScale = scale;
            mDefaultMatrix.postScale(scale, scale, getWidth() / 2, getHeight() / 2);
            mMatrix.set(mDefaultMatrix);

            setImageMatrix(mMatrix);
            checkFram();
        });
        mImageView.setImageBitmap(bitmap);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // No image yet: there is nothing to move.
        if (mMatrix == null) {
            return true;
        }
        float x = event.getX();
        float y = event.getY();
        int count = event.getPointerCount();

        switch (event.getAction() & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN:
                mLastX = x;
                mLastY = y;
                break;
            case MotionEvent.ACTION_POINTER_DOWN:
                mMLastDistance = distanceBetweenFingers(event);
                break;
            case MotionEvent.ACTION_MOVE:
                // Once a gesture is in scale mode, one-finger moves are ignored until all fingers
                // lift, so the stale mLastX/mLastY cannot make the image jump when one pinching
                // finger leaves.
                if (EventMode == -1) {
                    EventMode = count >= 2 ? EVENTMODE_SCALE : EVENTMODE_DRAG;
                }
                if (count >= 2) {
                    // -1 means no distance recorded yet. The ratio is per step: fingers going from
                    // 200 to 220 px apart scale the image by 1.1 about the view centre.
                    if (mMLastDistance != -1) {
                        if (EventMode == EVENTMODE_DRAG) {
                            EventMode = EVENTMODE_SCALE;
                        }
                        double newDistance = distanceBetweenFingers(event);
                        float scale = (float) (newDistance / mMLastDistance);
                        mMatrix.postScale(scale, scale, getWidth() / 2, getHeight() / 2);
                        setImageMatrix(mMatrix);
                    }
                    // Stored after every move so the next ratio compares against this step, not
                    // the gesture start.
                    mMLastDistance = distanceBetweenFingers(event);
                } else if (EventMode != EVENTMODE_SCALE) {
                    float dx = x - mLastX;
                    float dy = y - mLastY;

                    translate(dx, dy);

                    mLastX = x;
                    mLastY = y;
                }
                break;
            case MotionEvent.ACTION_UP:
                EventMode = -1;
                checkFram();
                break;
        }
        return true;
    }

    /**
     * 拖动时在边界时的处理方法
     */
    private void checkFram() {
        getMatrixRectF();
        Rect rect = mClipView.getRect();
        RectF rectF = getMatrixRectF();
        // If the image is narrower or shorter than the frame, scale by the larger shortfall ratio
        // so both sides cover it.
        if (rectF.width() < rect.width() || rectF.height() < rect.height()) {
            float scale = Math.max(rect.width() / rectF.width(), rect.height() / rectF.height());
            mMatrix.postScale(scale, scale, rect.width() / 2, rect.height() / 2);
            setImageMatrix(mMatrix);
        }

        RectF matrixRectF2 = getMatrixRectF();
        mDeltaX = 0;
        mDeltaY = 0;
        // Close any gap: if the image's left edge is at or right of the frame's, e.g. 80 against
        // 50, dx = -30 moves it flush; otherwise the right edge is checked. Vertical works the
        // same way.
        if (rect.left <= matrixRectF2.left) {
            mDeltaX = rect.left - matrixRectF2.left;
        } else if (rect.right >= matrixRectF2.right) {
            mDeltaX = rect.right - matrixRectF2.right;
        }
        if (rect.top <= matrixRectF2.top) {
            mDeltaY = rect.top - matrixRectF2.top;
        } else if (rect.bottom >= matrixRectF2.bottom) {
            mDeltaY = rect.bottom - matrixRectF2.bottom;
        }
        translate(mDeltaX, mDeltaY);

        // Cap zoom at twice the fitted scale: at 2.5x, s = 0.8 brings it back to 2x, about the
        // view centre.
        float scale = getScale() / initScale;
        if (scale > 2) {
            float s = 2 / scale;
            mMatrix.postScale(s, s, getWidth() / 2, getHeight() / 2);
            setImageMatrix(mMatrix);
        }
    }


    private void setImageMatrix(Matrix matrix) {
        mImageView.setImageMatrix(matrix);
    }

    /**
     * Reads MSCALE_X, which equals the uniform zoom because mMatrix only ever receives scale and
     * translate operations.
     */
    public float getScale() {
        float[] values = new float[9];
        mMatrix.getValues(values);
        return values[0];
    }

    /**
     * Image bounds in view coordinates: the drawable's intrinsic rectangle mapped through mMatrix,
     * or an empty rect when no drawable is set.
     */
    private RectF getMatrixRectF() {
        Matrix matrix = mMatrix;
        RectF rectF = new RectF();
        Drawable mDrawable = mImageView.getDrawable();
        if (mDrawable != null) {
            rectF.set(0, 0, mDrawable.getIntrinsicWidth(), mDrawable.getIntrinsicHeight());
            matrix.mapRect(rectF);
        }
        return rectF;
    }

    /**
     * postTranslate shifts in screen pixels, whatever the current zoom.
     */
    private void translate(float x, float y) {
        mMatrix.postTranslate(x, y);
        mImageView.setImageMatrix(mMatrix);
    }

    /**
     * preTranslate shifts in unscaled image units, so at scale 2 an x of 10 moves the image 20
     * screen pixels.
     */
    public void setTranslateX(float x) {
        mMatrix.preTranslate(x, 0);
        mImageView.setImageMatrix(mMatrix);
    }

    private void setTranslateY(float y) {
        mMatrix.preTranslate(0, y);
        mImageView.setImageMatrix(mMatrix);
        Log.d("dydydy", "-------" + y);
    }

    /**
     * Uses pointers 0 and 1 only; both callers run only when at least two pointers are down.
     */
    private double distanceBetweenFingers(MotionEvent event) {
        float disX = Math.abs(event.getX(0) - event.getX(1));
        float disY = Math.abs(event.getY(0) - event.getY(1));
        return Math.sqrt(disX * disX + disY * disY);
    }

    /**
     * 获取剪切后的图片
     * @return 的图片
     */
    public Bitmap clip() {
        if (mClipView == null) {
            return null;
        }
        // Crops the ImageView's rendered cache, so the result matches what is on screen at screen
        // resolution; if the clip rectangle falls outside the cache, createBitmap throws, the
        // exception is caught and null is returned.
        mImageView.setDrawingCacheEnabled(true);
        mImageView.buildDrawingCache();
        Bitmap clipBitmap = mImageView.getDrawingCache();
        Bitmap bitmap = null;
        Rect rect = mClipView.getRect();
        try {
            bitmap = Bitmap.createBitmap(clipBitmap,
                    rect.left, rect.top,
                    rect.width(), rect.height());
        } catch (Exception e) {
            e.printStackTrace();
        }
        mImageView.destroyDrawingCache();
        return bitmap;
    }

    public float[] getValue(Matrix matrix) {
        float[] value = new float[9];
        matrix.getValues(value);
        return value;
    }

    /**
     * If matrix cannot be inverted, invert returns false and m stays the identity.
     */
    public float[] invert(Matrix matrix) {
        Matrix m = new Matrix();
        matrix.invert(m);
        return getValue(m);
    }

    /**
     * Row-major 3x3 product m1 times m2, in the layout that Matrix.getValues uses.
     */
    public float[] multiplication(float[] m1, float[] m2) {
        return new float[]{
                m1[0] * m2[0] + m1[1] * m2[3] + m1[2] * m2[6],
                m1[0] * m2[1] + m1[1] * m2[4] + m1[2] * m2[7],
                m1[0] * m2[2] + m1[1] * m2[5] + m1[2] * m2[8],
                m1[3] * m2[0] + m1[4] * m2[3] + m1[5] * m2[6],
                m1[3] * m2[1] + m1[4] * m2[4] + m1[5] * m2[7],
                m1[3] * m2[2] + m1[4] * m2[5] + m1[5] * m2[8],
                m1[6] * m2[0] + m1[7] * m2[3] + m1[8] * m2[6],
                m1[6] * m2[1] + m1[7] * m2[4] + m1[8] * m2[7],
                m1[6] * m2[2] + m1[7] * m2[5] + m1[8] * m2[8]};
    }

    public Transform getTransform() {
        if (null == mImageView.getDrawable() ) {
            return null;
        }
        // Zoom relative to the fitted default, so 1 means the user has not zoomed.
        float scale = getScale() / initScale;

        Matrix matrix = new Matrix();

        matrix.postScale(scale, scale, getWidth() >> 1, getHeight() >> 1);
        // post operations left-multiply, so mMatrix = U times D with U the user's gestures, and
        // times D inverse leaves U; since U is a pan times a scale about the view centre, removing
        // that scale leaves only the pan in m[2] and m[5].
        float[] t = multiplication(getValue(mMatrix), invert(mDefaultMatrix));
        float[] m = multiplication(t, invert(matrix));

        float tx = m[2];
        float ty = m[5];
        return new Transform(tx, ty, 0, scale);
    }
}
