package fr.beldelin.wear.watch.framework.interactivearea;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;

import fr.beldelin.wear.watch.framework.R;

import java.util.Locale;

/**
 * A corner shortcut: its type (index in shortcut_arrays) says what a touch opens. customKey names
 * the config entry that holds the app a custom shortcut opens.
 */
public class InteractiveAreaShortcut extends InteractiveArea {
    public static final int SHORTCUT_CUSTOM = 10;
    public static final int SHORTCUT_NONE = 11;

    private final String mCustomKey;
    private int mType;

    public InteractiveAreaShortcut(Context context, String key, String customKey, int defaultType) {
        super(context, key);
        mCustomKey = customKey;
        mType = defaultType;
    }

    public void setType(int type) {
        mType = type;
    }

    public String getCustomKey() {
        return mCustomKey;
    }

    /** Draws the type's short label in upper case at (x, y) with paint; nothing for None. */
    public void displayAsText(Canvas canvas, float x, float y, Paint paint) {
        String[] labels = mContext.getResources().getStringArray(R.array.shortcut_labels);
        if (mType < 0 || mType >= labels.length || mType == SHORTCUT_NONE) {
            return;
        }
        canvas.drawText(labels[mType].toUpperCase(Locale.ROOT), x, y, paint);
    }
}
