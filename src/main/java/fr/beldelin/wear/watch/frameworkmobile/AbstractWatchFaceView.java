/*
 * Loads stored settings into a BridgeConfig, replays every entry through the painter, feeds the
 * phone's battery and the last weather into the shared BridgeData objects, then marks the data
 * ready. Size changes go to the painter as a round screen and rebuild the clip circle. onDraw
 * clips when the painter asks, draws the face, then any touch circles. Setting changes drop the
 * cached backgrounds and redraw; taps toggle ambient mode.
 */
package fr.beldelin.wear.watch.frameworkmobile;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.os.BatteryManager;
import android.view.MotionEvent;
import android.view.View;

import com.google.android.gms.wearable.DataMap;

import fr.beldelin.wear.watch.framework.AbstractWatchFacePainter;
import fr.beldelin.wear.watch.framework.bridge.BridgeBattery;
import fr.beldelin.wear.watch.framework.bridge.BridgeConfig;
import fr.beldelin.wear.watch.framework.bridge.BridgeData;
import fr.beldelin.wear.watch.framework.interactivearea.IInteractiveAreaUser;
import fr.beldelin.wear.watch.frameworkmobile.weather.WeatherUpdater;

import java.util.ArrayList;

/**
 * Shows a face on the phone: the settings' preview, or a home-screen widget's picture. It loads
 * the stored settings of the watch or of the widget, replays each through the painter, feeds the
 * phone's data and draws; a tap switches ambient mode on and off.
 */
public abstract class AbstractWatchFaceView extends View implements IInteractiveAreaUser {
    protected final Context mContext;
    protected final BridgeConfig mConfig;
    protected final boolean mIsWidget;
    private final AbstractWatchFacePainter mPainter;
    private final Path mFaceCircle = new Path();
    private final Paint mTouchAreaPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private boolean mShowTouchAreas;

    public AbstractWatchFaceView(Context context, Boolean isWidget) {
        super(context);
        mContext = context;
        mIsWidget = isWidget;
        // mConfig is assigned before createPainter runs, so a subclass can hand it to its painter.
        mConfig = new BridgeConfig(ConfigStore.load(context, !isWidget),
                ((AbstractMobileApplication) context.getApplicationContext()).getAppNameWF());
        mPainter = createPainter();
        DataMap stored = mConfig.getDataMap();
        // Iterates a copy of the keys, because updateUiForKey puts each value back into a config
        // that may wrap this same DataMap.
        for (String key : new ArrayList<>(stored.keySet())) {
            Object value = stored.get(key);
            // Integers take the int overload, so the ambient colour and ambient display take
            // effect at once; every other value goes in as text via String.valueOf.
            if (value instanceof Integer) {
                mPainter.updateUiForKey(this, key, (Integer) value);
            } else {
                mPainter.updateUiForKey(this, key, String.valueOf(value));
            }
        }
        // Data is fed before setDataReady(true), so the first frame's widgets already have values.
        feedPhoneData(context);
        mPainter.setDataReady(true);
        // Half-transparent yellow lets the face show through the touch circles.
        mTouchAreaPaint.setColor(Color.argb(0x80, 0xFF, 0xEB, 0x3B));
    }

    protected abstract AbstractWatchFacePainter createPainter();

    /** The app's face view (getWatchFaceViewClass()), for a widget or for the watch's preview. */
    public static AbstractWatchFaceView create(Context context, boolean isWidget) {
        Class<?> viewClass = ((AbstractMobileApplication) context.getApplicationContext()).getWatchFaceViewClass();
        try {
            // getConstructor matches exact types, so the subclass must declare a boxed Boolean
            // parameter; a (Context, boolean) constructor fails here.
            return (AbstractWatchFaceView) viewClass.getConstructor(Context.class, Boolean.class).newInstance(context, isWidget);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("No (Context, Boolean) constructor in " + viewClass, e);
        }
    }

    public AbstractWatchFacePainter getPainter() {
        return mPainter;
    }

    /** Feeds what the phone knows: its own battery (type 1) and the last weather fetched (type 0). */
    private static void feedPhoneData(Context context) {
        WeatherUpdater.feedLastWeather(context);
        // Passing a null receiver only returns the sticky battery intent; nothing stays
        // registered.
        Intent battery = context.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        if (battery != null) {
            int level = battery.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
            int scale = battery.getIntExtra(BatteryManager.EXTRA_SCALE, 100);
            // Skips an unknown level (-1) or a zero scale. For example, level 45 with scale 50
            // gives 45 * 100 / 50 = 90 percent, and integer division truncates.
            if (level >= 0 && scale > 0) {
                ((BridgeBattery) BridgeData.forType(BridgeData.TYPE_BATTERY_MOBILE)).set(level * 100 / scale);
            }
        }
    }

    /** Applies a changed setting and draws again. */
    public void updateUiForKey(String key, int value) {
        mPainter.updateUiForKey(this, key, value);
        redraw();
    }

    /** Applies a changed setting and draws again. */
    public void updateUiForKey(String key, String value) {
        mPainter.updateUiForKey(this, key, value);
        redraw();
    }

    private void redraw() {
        // The new value may change colours baked into the cached backgrounds, so both are dropped
        // before redrawing.
        mPainter.needGenerateBackgrounds();
        invalidate();
    }

    /** Shows or hides the painter's touch areas. */
    public void setShowTouchAreas(boolean show) {
        mShowTouchAreas = show;
        invalidate();
    }

    public boolean isShowingTouchAreas() {
        return mShowTouchAreas;
    }

    @Override
    public void computeWatchFaceStyle() {
        invalidate();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // The phone always lays the face out as round.
        mPainter.setSize(w, h, true);
        mFaceCircle.reset();
        // The clip circle fits the shorter side: a 400 x 300 view gives radius 150 centred at
        // (200, 150).
        mFaceCircle.addCircle(w / 2f, h / 2f, Math.min(w, h) / 2f, Path.Direction.CW);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Nothing is drawn before layout has given the view a size.
        if (getWidth() == 0 || getHeight() == 0) {
            return;
        }
        // Save and restore keep the clip to this frame only.
        canvas.save();
        if (mPainter.needsPreviewOverlay()) {
            canvas.clipPath(mFaceCircle);
        }
        mPainter.draw(canvas);
        if (mShowTouchAreas) {
            mPainter.drawTouchAreas(canvas, mTouchAreaPaint);
        }
        canvas.restore();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Every event is consumed, so the gesture's ACTION_UP arrives; only the lift counts as a
        // tap.
        if (event.getAction() == MotionEvent.ACTION_UP) {
            performClick();
        }
        return true;
    }

    /** A tap switches ambient mode on and off. */
    @Override
    public boolean performClick() {
        super.performClick();
        // setAmbientMode applies the mode's colours and drops both cached backgrounds before the
        // invalidate below.
        mPainter.setAmbientMode(!mPainter.isInAmbientMode());
        invalidate();
        return true;
    }
}
