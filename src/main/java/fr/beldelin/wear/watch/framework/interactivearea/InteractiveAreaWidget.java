package fr.beldelin.wear.watch.framework.interactivearea;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;

import fr.beldelin.wear.watch.framework.PathGiver;
import fr.beldelin.wear.watch.framework.R;
import fr.beldelin.wear.watch.framework.WidgetFormatter;
import fr.beldelin.wear.watch.framework.bridge.BridgeData;

/**
 * A widget (complication) slot showing the data of its type (index in widget_arrays, 18 the watch
 * battery): the type's icon, its data as text, and for data with a range a track and a filled
 * part. Offsets are in design units from the area's centre, multiplied by the scale.
 */
public class InteractiveAreaWidget extends InteractiveArea {
    public static final int WIDGET_NONE = 7;

    private final IInteractiveAreaUser mUser;
    private final PathGiver mPathGiver;
    private int mType;
    private Bitmap mIcon;
    private int mIconType = -1;
    private float mFullPictureSize;
    private float mRangeSize;
    private int mIconDx;
    private int mIconDy;
    private int mCompactIconDx;
    private int mCompactIconDy;
    private int mTextDx;
    private int mTextDy;
    private int mCompactTextDy;
    private boolean mRangeAsLine;
    private int mRangeLineDx;
    private int mRangeLineDy;

    /** user is told when the type changes; pathGiver is kept for the areas that need paths. */
    public InteractiveAreaWidget(Context context, IInteractiveAreaUser user, String key, int type, PathGiver pathGiver) {
        super(context, key);
        mUser = user;
        mPathGiver = pathGiver;
        mType = type;
    }

    public PathGiver getPathGiver() {
        return mPathGiver;
    }

    /** Sets the type and tells the user, whose style follows the types shown. */
    public void setType(int type) {
        if (type != mType) {
            mType = type;
            if (mUser != null) {
                mUser.computeWatchFaceStyle();
            }
        }
    }

    public BridgeData getBridgeData() {
        return BridgeData.forType(mType);
    }

    /** The data as text through formatter, "--" while none is known. */
    public String getAsText(WidgetFormatter formatter) {
        Object[] values = getBridgeData().getValues();
        if (values == null) {
            return mContext.getString(R.string.fw_no_value);
        }
        return formatter.format(mType, values);
    }

    @Override
    public void setAreaParameters(float x, float y, float scale, int touchSize, float iconFactor) {
        setAreaParameters(x, y, scale, touchSize, iconFactor, 2f * touchSize, 2f * touchSize);
    }

    /**
     * As the base, with fullPictureSize the size in design units of the type's picture (the icon
     * is drawn at iconFactor of it) and rangeSize the length of the range line, or the diameter
     * of the range arc.
     */
    public void setAreaParameters(float x, float y, float scale, int touchSize, float iconFactor,
                                  float fullPictureSize, float rangeSize) {
        super.setAreaParameters(x, y, scale, touchSize, iconFactor);
        mFullPictureSize = fullPictureSize;
        mRangeSize = rangeSize;
    }

    /**
     * Where the icon's centre lies: (dx, dy) in the detailed display, (compactDx, compactDy) in the
     * compact one (ambient without the full face).
     */
    public void setIconDisplayOffset(int dx, int dy, int compactDx, int compactDy) {
        mIconDx = dx;
        mIconDy = dy;
        mCompactIconDx = compactDx;
        mCompactIconDy = compactDy;
    }

    /** Where the text's baseline lies: dx across, compactDy in the compact display, dy in the detailed one. */
    public void setTextDisplayOffset(int dx, int compactDy, int dy) {
        mTextDx = dx;
        mCompactTextDy = compactDy;
        mTextDy = dy;
    }

    /** Draws the range as a horizontal line instead of an arc around the area. */
    public void setRangeAsLine() {
        mRangeAsLine = true;
    }

    /** Where the range line's centre lies. */
    public void setRangeLineDisplayOffset(int dx, int dy) {
        mRangeLineDx = dx;
        mRangeLineDy = dy;
    }

    /**
     * Draws the widget: the type's icon tinted by picPaint and its text with textPaint, placed for
     * the detailed or the compact display; in the detailed one, for data with a range, the whole
     * range with trackPaint and the filled part with rangePaint. Type None draws nothing.
     */
    public void display(Canvas canvas, WidgetFormatter formatter, boolean detailed, Paint textPaint,
                        Paint picPaint, Paint trackPaint, Paint rangePaint) {
        if (mType == WIDGET_NONE) {
            return;
        }
        float iconX = mX + (detailed ? mIconDx : mCompactIconDx) * mScale;
        float iconY = mY + (detailed ? mIconDy : mCompactIconDy) * mScale;
        drawIcon(canvas, getIcon(), iconX, iconY, iconSize(mFullPictureSize), picPaint);
        canvas.drawText(getAsText(formatter), mX + mTextDx * mScale,
                mY + (detailed ? mTextDy : mCompactTextDy) * mScale, textPaint);

        BridgeData data = getBridgeData();
        if (!detailed || !data.hasRange() || !data.isKnown()) {
            return;
        }
        float fraction = data.getRangeFraction();
        float size = mRangeSize * mScale;
        if (mRangeAsLine) {
            float left = mX + mRangeLineDx * mScale - size / 2f;
            float y = mY + mRangeLineDy * mScale;
            canvas.drawLine(left, y, left + size, y, trackPaint);
            canvas.drawLine(left, y, left + size * fraction, y, rangePaint);
        } else {
            RectF oval = new RectF(mX - size / 2f, mY - size / 2f, mX + size / 2f, mY + size / 2f);
            canvas.drawArc(oval, -90f, 360f, false, trackPaint);
            canvas.drawArc(oval, -90f, 360f * fraction, false, rangePaint);
        }
    }

    private Bitmap getIcon() {
        if (mIconType != mType) {
            mIconType = mType;
            int resId;
            if (mType == BridgeData.TYPE_BATTERY_WATCH) {
                resId = R.drawable.fw_watch;
            } else {
                TypedArray icons = mContext.getResources().obtainTypedArray(R.array.widget_icons);
                resId = mType >= 0 && mType < icons.length() ? icons.getResourceId(mType, 0) : 0;
                icons.recycle();
            }
            mIcon = resId == 0 ? null : loadIcon(resId);
        }
        return mIcon;
    }
}
