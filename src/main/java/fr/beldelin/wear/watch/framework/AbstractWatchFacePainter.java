package fr.beldelin.wear.watch.framework;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import fr.beldelin.wear.watch.framework.bridge.BridgeConfig;
import fr.beldelin.wear.watch.framework.interactivearea.IInteractiveAreaUser;
import fr.beldelin.wear.watch.framework.interactivearea.InteractiveArea;
import fr.beldelin.wear.watch.framework.utils.WatchTime;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Draws one face, on the watch, in the phone's preview or in a home-screen widget. What shows it
 * sets the size ({@link #setSize}), the ambient mode ({@link #setAmbientMode}), passes each
 * setting through {@link #updateUiForKey} and calls {@link #draw}.
 */
public abstract class AbstractWatchFacePainter {
    /** The ambient colour's config key. */
    public static final String KEY_AMBIENT_COLOR = "AMBIENT_LUMINOSITY";
    /** The ambient display's config key: its colour rules read it. */
    public static final String KEY_AMBIENT_FULL = "AMBIENT_FULL";

    protected final Context mContext;
    protected final BridgeConfig mConfig;
    protected final boolean mIsWidget;
    /** Set by a face drawn for a round screen: the phone masks what lies outside the circle. */
    protected boolean mNeedPreviewOverlay;
    protected final WidgetFormatter mWidgetFormatter = new WidgetFormatter();
    protected int mAmbientColor = Color.WHITE;
    protected float mScale = 1f;
    protected int mWidth;
    protected int mHeight;
    protected final WatchTime mTime = new WatchTime();
    /** Set once the data the widgets show has been fed. */
    protected final AtomicBoolean mDataReady = new AtomicBoolean(false);
    protected boolean mLowBitAmbient;
    protected boolean mIsRound;
    private boolean mAmbient;

    protected AbstractWatchFacePainter(Context context, BridgeConfig config, boolean isWidget) {
        mContext = context;
        mConfig = config;
        mIsWidget = isWidget;
    }

    /** The scale of design units to pixels, for the size just set. */
    protected abstract float getScale();

    /** Lays the face out again for a new size; mScale is set. */
    public abstract void changeSurface();

    protected abstract void drawNow(Canvas canvas);

    /** Drops the cached ambient background; the next ambient frame builds it again. */
    public abstract void needGenerateBackgroundAmbient();

    /** Drops the cached interactive background; the next interactive frame builds it again. */
    public abstract void needGenerateBackgroundInteractive();

    /** Applies colours and paints for the ambient mode just set. */
    public void updateForAmbientMode(boolean inAmbientMode) {
    }

    public void setRound(boolean round) {
        mIsRound = round;
    }

    /**
     * Stores the setting in the config, so that every config getter follows it, and returns true.
     * The ambient colour and the ambient display also take effect at once.
     */
    public boolean updateUiForKey(IInteractiveAreaUser uiManager, String configKey, int value) {
        mConfig.put(configKey, value);
        if (KEY_AMBIENT_COLOR.equals(configKey)) {
            mAmbientColor = value;
            updateForAmbientMode(mAmbient);
        } else if (KEY_AMBIENT_FULL.equals(configKey)) {
            updateForAmbientMode(mAmbient);
        }
        return true;
    }

    /** Stores the setting in the config and returns true. */
    public boolean updateUiForKey(IInteractiveAreaUser uiManager, String configKey, String value) {
        mConfig.put(configKey, value);
        return true;
    }

    public void setSize(int width, int height, boolean round) {
        mWidth = width;
        mHeight = height;
        mScale = getScale();
        changeSurface();
        setRound(round);
        needGenerateBackgrounds();
    }

    public void needGenerateBackgrounds() {
        needGenerateBackgroundInteractive();
        needGenerateBackgroundAmbient();
    }

    public boolean isInAmbientMode() {
        return mAmbient;
    }

    public void setAmbientMode(boolean ambient) {
        if (ambient == mAmbient) {
            return;
        }
        mAmbient = ambient;
        updateForAmbientMode(ambient);
        needGenerateBackgrounds();
    }

    public void setDataReady(boolean ready) {
        mDataReady.set(ready);
    }

    public boolean needsPreviewOverlay() {
        return mNeedPreviewOverlay;
    }

    /** Draws the face at this moment. */
    public void draw(Canvas canvas) {
        draw(canvas, System.currentTimeMillis());
    }

    /** Draws the face as it is at timeMillis. */
    public void draw(Canvas canvas, long timeMillis) {
        mTime.set(timeMillis);
        drawNow(canvas);
    }

    /** The face's interactive areas: the public fields that hold one. */
    public List<InteractiveArea> getInteractiveAreas() {
        List<InteractiveArea> areas = new ArrayList<>();
        for (Field field : getClass().getFields()) {
            if (InteractiveArea.class.isAssignableFrom(field.getType()) && !Modifier.isStatic(field.getModifiers())) {
                try {
                    InteractiveArea area = (InteractiveArea) field.get(this);
                    if (area != null) {
                        areas.add(area);
                    }
                } catch (IllegalAccessException e) {
                    throw new IllegalStateException(e);
                }
            }
        }
        return areas;
    }

    /** Paints the touch circle of every interactive area. */
    public void drawTouchAreas(Canvas canvas, Paint paint) {
        for (InteractiveArea area : getInteractiveAreas()) {
            area.paintTouchArea(canvas, paint);
        }
    }
}
