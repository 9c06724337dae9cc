package fr.beldelin.wear.watch.framework.interactivearea;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;

import fr.beldelin.wear.watch.framework.R;

/**
 * The lock that must be touched before the face reacts: a lock icon at the area's centre, sized
 * by the icon factor.
 */
public class InteractiveAreaLocker extends InteractiveArea {
    private Bitmap mIcon;

    public InteractiveAreaLocker(Context context, String key) {
        super(context, key);
    }

    /** Draws the lock icon, tinted by paint. */
    public void display(Canvas canvas, Paint paint) {
        if (mIcon == null) {
            mIcon = loadIcon(R.drawable.fw_lock);
        }
        drawIcon(canvas, mIcon, mX, mY, iconSize(2f * mTouchSize), paint);
    }
}
