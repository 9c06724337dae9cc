package fr.beldelin.wear.watch.framework.interactivearea;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;

/**
 * A place of the face that shows something and reacts to a touch: its config key, its position,
 * the scale of the face, the touch circle's radius and the icon's size factor, all set by
 * {@link #setAreaParameters}.
 */
public class InteractiveArea {
    protected final Context mContext;
    protected final String mKey;
    protected float mX;
    protected float mY;
    protected float mScale = 1f;
    protected int mTouchSize;
    protected float mIconFactor = 1f;
    private float mTouchX;
    private float mTouchY;

    public InteractiveArea(Context context, String key) {
        mContext = context;
        mKey = key;
    }

    public String getKey() {
        return mKey;
    }

    /**
     * x, y: the area's centre in pixels, which is also where its touch circle lies until
     * {@link #setCustomTouchPosition} moves it; scale: the face's scale, applied to every offset
     * and size given in design units; touchSize: the touch circle's radius in design units;
     * iconFactor: the icon's size as a share of the touch circle's diameter.
     */
    public void setAreaParameters(float x, float y, float scale, int touchSize, float iconFactor) {
        mX = x;
        mY = y;
        mScale = scale;
        mTouchSize = touchSize;
        mIconFactor = iconFactor;
        mTouchX = x;
        mTouchY = y;
    }

    /** Moves the touch circle's centre, in pixels, away from the area's centre. */
    public void setCustomTouchPosition(float x, float y) {
        mTouchX = x;
        mTouchY = y;
    }

    /** Paints the touch circle, to show where the area reacts. */
    public void paintTouchArea(Canvas canvas, Paint paint) {
        canvas.drawCircle(mTouchX, mTouchY, mTouchSize * mScale, paint);
    }

    /** Size in pixels of an icon drawn at iconFactor of a picture of pictureSize design units. */
    protected float iconSize(float pictureSize) {
        return pictureSize * mIconFactor * mScale;
    }

    protected Bitmap loadIcon(int resId) {
        return BitmapFactory.decodeResource(mContext.getResources(), resId);
    }

    /** Draws icon centred on (cx, cy) at size pixels, through paint (which may tint it). */
    protected static void drawIcon(Canvas canvas, Bitmap icon, float cx, float cy, float size, Paint paint) {
        if (icon == null) {
            return;
        }
        float half = size / 2f;
        canvas.drawBitmap(icon, null, new RectF(cx - half, cy - half, cx + half, cy + half), paint);
    }
}
