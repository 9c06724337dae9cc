/*
 * Draws an analog-and-digital watch face on an Android canvas and keeps its paints, scaled bitmaps
 * and touch areas in step with configuration keys, screen size, screen shape and ambient mode. The
 * constructor loads source bitmaps and fonts and builds the Paints; changeSurface and setRound
 * then derive the scaled bitmaps, stroke widths, text sizes and area positions from the screen
 * width, so both must have run before drawNow reads those bitmaps. drawNow first copies a cached
 * full-screen background, built lazily by generateBackground and dropped by the two
 * needGenerateBackground methods, then layers batteries, digital time, date, complications,
 * shortcuts, locker, second dots and hands on top. updateUiForKey and updateForAmbientMode change
 * the shared colours and paints that later draws and background builds read.
 */
package fr.beldelin.wear.watch.common;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LightingColorFilter;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import fr.beldelin.wear.watch.framework.AbstractWatchFacePainter;
import fr.beldelin.wear.watch.framework.PathGiver;
import fr.beldelin.wear.watch.framework.bridge.BridgeBattery;
import fr.beldelin.wear.watch.framework.bridge.BridgeConfig;
import fr.beldelin.wear.watch.framework.bridge.BridgeData;
import fr.beldelin.wear.watch.framework.interactivearea.IInteractiveAreaUser;
import fr.beldelin.wear.watch.framework.interactivearea.InteractiveAreaLocker;
import fr.beldelin.wear.watch.framework.interactivearea.InteractiveAreaShortcut;
import fr.beldelin.wear.watch.framework.interactivearea.InteractiveAreaWidget;
import fr.beldelin.wear.watch.framework.utils.Logger;
import fr.beldelin.wear.watch.framework.utils.Utils;

import java.util.Calendar;
import java.util.TimeZone;

/**
 * Every hard-coded coordinate and length in this class is a value in a 550-pixel-wide layout,
 * multiplied by mScale at use; text sizes are the exception and follow a 320-pixel basis set in
 * changeSurface.
 */
public class WatchFacePainter extends AbstractWatchFacePainter {
    private static final String TAG = "WatchFacePainter"; //$NON-NLS-1$
    /**
     * Passed with the two widget sizes below into each complication's setAreaParameters in
     * changeSurface; the area class decides how they size icons, full pictures and range graphics.
     */
    public static final float ICON_FACTOR = 0.5f;

    public static final float WIDGET_FULL_PICTURE_SIZE = 70f;
    public static final float WIDGET_RANGE_COMPLICATION_SIZE = 60f;
    /**
     * Passed unscaled, next to mScale, to every setAreaParameters call, so each area receives both
     * and applies the scale itself.
     */
    public static final int TOUCH_AREA_SIZE = 40;

    // Tags used to identify complications
    public static final int LEFT_DIAL_COMPLICATION = 0;
    public static final int CENTER_DIAL_COMPLICATION = 1;
    public static final int RIGHT_DIAL_COMPLICATION = 2;

    /**
     * Unscaled source; changeSurface makes mLogoScaledBitmap from it, which generateBackground
     * places just after the end of the title text.
     */
    private Bitmap mLogoBitmap;
    private Bitmap mLogoScaledBitmap;

    /**
     * Index into R.array.bg_arrays for the background picture; changed only through the
     * BACKGROUND_IDX key.
     */
    private int mBgIdx = 0;

    /**
     * Set when mBgIdx changes; generateBackground consumes it by recycling mBgScaledBitmap and
     * reloading the picture at the new index, then clears it.
     */
    private boolean mNeedRecycleBg = false;

    /**
     * Battery areas; drawNow casts their bridge data to BridgeBattery and turns the value into up
     * to ten lit slots.
     */
    public InteractiveAreaWidget mWBatteryWatch;
    public InteractiveAreaWidget mWBatteryMobile;

    /**
     * The three complications in a row below the digital time; drawNow shows them only once
     * mDataReady is set.
     */
    public InteractiveAreaWidget mWidgetLeft;
    public InteractiveAreaWidget mWidgetCenter;
    public InteractiveAreaWidget mWidgetRight;

    /**
     * Corner shortcuts; their type is replaced through the matching SHORTCUT_* key in
     * updateUiForKey.
     */
    public InteractiveAreaShortcut mShortcutTLeft;
    public InteractiveAreaShortcut mShortcutTRight;
    public InteractiveAreaShortcut mShortcutBLeft;
    public InteractiveAreaShortcut mShortcutBRight;

    public InteractiveAreaLocker mLocker;

    /**
     * Cached full-screen backgrounds, one for interactive and one for ambient drawing; null means
     * drawNow rebuilds the matching one on its next call.
     */
    private Bitmap mGenBgInteractive;
    private Bitmap mGenBgAmbient;
    /**
     * Scaled copies rebuilt by changeSurface (icons, background) or setRound (overlays and digital
     * panel), so they follow the current mScale.
     */
    private Bitmap mPhoneSmallScaledBitmap;
    private Bitmap mWatchSmallScaledBitmap;
    private Bitmap mBg2ScaledBitmap;
    private Bitmap mBgAmbScaledBitmap;
    private Bitmap mBgDigitScaledBitmap;
    private Bitmap mBgScaledBitmap;
    /**
     * Tint applied to the digital panel bitmap through mBackgroundDigitalPaint; set by the
     * BG_COLOR key.
     */
    private int mInteractiveColor;
    /**
     * Colour mixed into the background picture; Color.WHITE means the picture is drawn unfiltered,
     * see setBgBlenderColor.
     */
    private int mInteractiveBlendBgColor;
    /**
     * Colour of the digital text, dates, complication text and icons; the translucent range-line
     * colour is derived from it.
     */
    private int mDigitalTextColor;

    /**
     * Unscaled sources kept for the lifetime of the painter so changeSurface can rescale them
     * whenever the surface changes.
     */
    private Bitmap mPhoneBitmap;
    private Bitmap mWatchBitmap;
    private Bitmap mHoursBitmap;
    private Bitmap mMinutesBitmap;
    private Bitmap mHoursScaledBitmap;
    private Bitmap mMinutesScaledBitmap;
    /**
     * Second layer of each hand, drawn over the base hand only when the full face is shown.
     */
    private Bitmap mHours2Bitmap;
    private Bitmap mMinutes2Bitmap;
    private Bitmap mHours2ScaledBitmap;
    private Bitmap mMinutes2ScaledBitmap;

    /**
     * Tint for both hands; the seconds colour drives the second dots and the big ticks.
     */
    private int mHoursColors;
    private int mSecondsColors;
    private Paint mTextBatteryPaint;
    private Paint mBatteryPicPaint;
    private Paint mNeedlesPaint;
    private Paint mOverNeedlesPaint;
    private Paint mBackgroundPaint;
    private Paint mBackgroundDigitalPaint;
    private Paint mBlenderBgPaint;
    private Paint mWidgetTextPaint;
    private Paint mShortcutTextPaint;
    private Paint mShortcutTextLPaint;
    private Paint mDigitalHourPaint;
    private Paint mDigitalSecondPaint;
    private Paint mTwelveTipsPaint;
    private Paint mWidgetPicPaint;
    private Paint mDatePaint;
    private Paint mTitlePaint;
    private Paint mSecondTitlePaint;
    private Paint mSecondPaint;
    private Paint mBatteryTickPaint;
    private Paint mBatteryTick2Paint;
    private Paint mMaskCirclePaint;
    private Paint mTickBigPaint;
    private Paint mTickSmallPaint;
    private Paint mTickColoredBattBigPaint;
    private Paint mTickUnColoredBattBigPaint;


    /**
     * Loaded from the app's assets once in the constructor and shared by several Paints.
     */
    private Typeface mDigitFont;
    private Typeface mBatteryFont;
    private Typeface mTitleFont;
    private Typeface mShortcutFont;

    /**
     * In widget mode the seconds digits and the moving second dots are not drawn and WIDGET_* keys
     * are passed on to the base class.
     */
    public WatchFacePainter(Context context, IInteractiveAreaUser uiManager, PathGiver pathGiver, BridgeConfig bridgeConfig, boolean isWidget) {
        super(context, bridgeConfig, isWidget);

        mNeedPreviewOverlay = true;

        // "%%" writes a literal percent sign after the value.
        mWidgetFormatter.addFormatter(BridgeData.TYPE_BATTERY_MOBILE, "%s%%");
        // "%%" ends the battery text with a literal percent sign, so a value of 57 shows as "57%".
        mWidgetFormatter.addFormatter(BridgeData.TYPE_BATTERY_WATCH, "%s%%");
        // The degree sign sits between value and unit, so both format arguments are printed once
        // each.
        mWidgetFormatter.addFormatter(BridgeData.TYPE_WEATHER, "%s°%s"); // Put unit only once
        mWidgetFormatter.addFormatter(10, "%s%s"); // Put unity only once

        Resources res = mContext.getResources();
        // Decoded once here; only the scaled copies built in changeSurface are drawn, so these
        // sources are not recycled by this class.
        mPhoneBitmap = ((BitmapDrawable) res.getDrawable(R.drawable.phone)).getBitmap();
        mWatchBitmap = ((BitmapDrawable) res.getDrawable(R.drawable.watch)).getBitmap();
        mHoursBitmap = ((BitmapDrawable) res.getDrawable(R.drawable.hours)).getBitmap();
        mHours2Bitmap = ((BitmapDrawable) res.getDrawable(R.drawable.hoursover)).getBitmap();
        mMinutesBitmap = ((BitmapDrawable) res.getDrawable(R.drawable.minutes)).getBitmap();
        mMinutes2Bitmap = ((BitmapDrawable) res.getDrawable(R.drawable.minutesover)).getBitmap();
        mLogoBitmap = ((BitmapDrawable) res.getDrawable(R.drawable.logo)).getBitmap();

        // Ambient colour used by every ambient tint below; it is white and is not changed by any
        // key in this class.
        mAmbientColor = Color.WHITE;
        mInteractiveColor = res.getColor(R.color.digitalbg);
        mInteractiveBlendBgColor = Color.WHITE;
        mDigitalTextColor = res.getColor(R.color.digital);

        mHoursColors = res.getColor(R.color.blue600_color_widgets_center);
        mSecondsColors = res.getColor(R.color.red600_color_widgets_center);

        mDigitFont = Typeface.createFromAsset(res.getAssets(), "e.ttf");
        mBatteryFont = Typeface.createFromAsset(res.getAssets(), "Roboto-Black.ttf");
        mShortcutFont = Typeface.createFromAsset(res.getAssets(), "Roboto-Bol.ttf");
        mTitleFont = Typeface.createFromAsset(res.getAssets(), "NFS_by_JLTV.ttf");

        mTickColoredBattBigPaint = new Paint();
        mTickColoredBattBigPaint.setAntiAlias(true);
        mTickColoredBattBigPaint.setStyle(Paint.Style.STROKE);
        mTickColoredBattBigPaint.setColor(mDigitalTextColor);

        // Copies style and anti-aliasing from the coloured paint; ANDing with 0x6fffffff keeps the
        // RGB bits and caps alpha at 0x6f, so an opaque colour becomes roughly 44% opaque. This
        // pair is passed to the complications as their unfilled and filled range-line paints.
        mTickUnColoredBattBigPaint = new Paint(mTickColoredBattBigPaint);
        mTickUnColoredBattBigPaint.setColor((mDigitalTextColor & 0x6fffffff));

        mBackgroundPaint = new Paint();
        mBackgroundPaint.setAntiAlias(true);

        mBlenderBgPaint = new Paint();
        mBlenderBgPaint.setFilterBitmap(true);

        mBackgroundDigitalPaint = new Paint();
        mBackgroundDigitalPaint.setFilterBitmap(true);
        // A LightingColorFilter multiplies each channel by the given colour and adds the
        // transparent colour, so white pixels of the panel bitmap become exactly mInteractiveColor
        // while black stays black.
        mBackgroundDigitalPaint.setColorFilter(new LightingColorFilter(mInteractiveColor, Color.TRANSPARENT));

        mTextBatteryPaint = new Paint();
        mTextBatteryPaint.setStyle(Paint.Style.FILL);
        mTextBatteryPaint.setColor(Color.WHITE);
        mTextBatteryPaint.setAntiAlias(true);
        mTextBatteryPaint.setTypeface(mBatteryFont);
        // Right alignment makes the battery percentage end at x = 110, the same x where the watch
        // and phone icons end.
        mTextBatteryPaint.setTextAlign(Paint.Align.RIGHT);

        mNeedlesPaint = new Paint();
        mNeedlesPaint.setAntiAlias(true);
        mNeedlesPaint.setFilterBitmap(true);
        // Same multiply tint as the panel, so the hand bitmaps take mHoursColors; setHoursColor
        // swaps the filter for ambient mode.
        mNeedlesPaint.setColorFilter(new LightingColorFilter(mHoursColors, Color.TRANSPARENT));

        mOverNeedlesPaint = new Paint();
        mOverNeedlesPaint.setFilterBitmap(true);

        mWidgetTextPaint = new Paint();
        mWidgetTextPaint.setStyle(Paint.Style.FILL);
        mWidgetTextPaint.setColor(mDigitalTextColor);
        mWidgetTextPaint.setAntiAlias(true);
        mWidgetTextPaint.setTypeface(mDigitFont);
        mWidgetTextPaint.setTextAlign(Paint.Align.CENTER);

        mShortcutTextPaint = new Paint();
        mShortcutTextPaint.setStyle(Paint.Style.FILL);
        mShortcutTextPaint.setColor(Color.WHITE);
        mShortcutTextPaint.setAntiAlias(true);
        mShortcutTextPaint.setTextAlign(Paint.Align.RIGHT);
        mShortcutTextPaint.setTypeface(mShortcutFont);

        // Left-aligned copy for the two left shortcuts, which start at x = 136; the right-aligned
        // original ends the right ones at x = 398.
        mShortcutTextLPaint = new Paint(mShortcutTextPaint);
        mShortcutTextLPaint.setTextAlign(Paint.Align.LEFT);

        mDigitalHourPaint = new Paint();
        mDigitalHourPaint.setStyle(Paint.Style.FILL);
        mDigitalHourPaint.setColor(mDigitalTextColor);
        mDigitalHourPaint.setAntiAlias(true);
        mDigitalHourPaint.setTextAlign(Paint.Align.CENTER);
        mDigitalHourPaint.setTypeface(mDigitFont);

        // Left alignment lets the seconds start just after the right edge of the centred hour text
        // in drawNow.
        mDigitalSecondPaint = new Paint(mDigitalHourPaint);
        mDigitalSecondPaint.setTextAlign(Paint.Align.LEFT);
        mDigitalSecondPaint.setColor(mDigitalTextColor);

        mTwelveTipsPaint = new Paint();
        mTwelveTipsPaint.setStyle(Paint.Style.FILL);
        mTwelveTipsPaint.setColor(mDigitalTextColor);
        mTwelveTipsPaint.setAntiAlias(true);
        mTwelveTipsPaint.setTextAlign(Paint.Align.LEFT);
        mTwelveTipsPaint.setTypeface(mDigitFont);

        mWidgetPicPaint = new Paint();
        mWidgetPicPaint.setFilterBitmap(true);
        mWidgetPicPaint.setColorFilter(new LightingColorFilter(mDigitalTextColor, Color.TRANSPARENT));

        mDatePaint = new Paint();
        mDatePaint.setStyle(Paint.Style.FILL);
        mDatePaint.setColor(mDigitalTextColor);
        mDatePaint.setAntiAlias(true);
        mDatePaint.setTextAlign(Paint.Align.CENTER);
        mDatePaint.setTypeface(mDigitFont);

        mTitlePaint = new Paint();
        mTitlePaint.setStyle(Paint.Style.FILL);
        mTitlePaint.setColor(Color.WHITE);
        mTitlePaint.setAntiAlias(true);
        mTitlePaint.setTextAlign(Paint.Align.CENTER);
        mTitlePaint.setTypeface(mTitleFont);

        // Copy of the title paint with its own text size, used for the secondary line under the
        // title.
        mSecondTitlePaint = new Paint(mTitlePaint);

        mSecondPaint = new Paint();
        mSecondPaint.setColor(mSecondsColors);
        mSecondPaint.setAntiAlias(true);
        mSecondPaint.setStyle(Paint.Style.FILL);

        mBatteryTickPaint = new Paint();
        mBatteryTickPaint.setColor(Color.WHITE);
        mBatteryTickPaint.setAntiAlias(true);
        mBatteryTickPaint.setStyle(Paint.Style.FILL);

        mBatteryPicPaint = new Paint();
        mBatteryPicPaint.setAntiAlias(true);
        mBatteryPicPaint.setFilterBitmap(true);
        mBatteryPicPaint.setColorFilter(new LightingColorFilter(Color.WHITE, Color.TRANSPARENT));

        mBatteryTick2Paint = new Paint(mBatteryTickPaint);
        // 0x3fffffff is white at alpha 0x3f, about 25% opacity; it draws the empty battery slots
        // baked into the background.
        mBatteryTick2Paint.setColor(0x3fffffff);

        // Black stroke ring used to cut the background to a circle on round screens; its width is
        // set in changeSurface.
        mMaskCirclePaint = new Paint();
        mMaskCirclePaint.setColor(Color.BLACK);
        mMaskCirclePaint.setStyle(Paint.Style.STROKE);
        mMaskCirclePaint.setAntiAlias(true);

        mTickSmallPaint = new Paint();
        mTickSmallPaint.setColor(Color.WHITE);
        mTickSmallPaint.setAntiAlias(true);
        mTickSmallPaint.setStyle(Paint.Style.STROKE);

        mTickBigPaint = new Paint();
        mTickBigPaint.setColor(mSecondsColors);
        mTickBigPaint.setAntiAlias(true);
        mTickBigPaint.setStyle(Paint.Style.STROKE);

        // Add scalable Interactive Area here
        mWBatteryWatch = newWidget(uiManager, "BATT_WATCH", BridgeData.TYPE_BATTERY_WATCH, pathGiver);
        mWBatteryMobile = newWidget(uiManager, "BATT_MOBILE", BridgeData.TYPE_BATTERY_MOBILE, pathGiver);

        // Left and right start with no data type, the centre with weather; each key is the
        // configuration key later handled in updateUiForKey.
        mWidgetLeft = newComplication(uiManager, "WIDGET_LEFT", InteractiveAreaWidget.WIDGET_NONE, LEFT_DIAL_COMPLICATION, pathGiver);
        mWidgetCenter = newComplication(uiManager, "WIDGET_CENTER", BridgeData.TYPE_WEATHER, CENTER_DIAL_COMPLICATION, pathGiver);
        mWidgetRight = newComplication(uiManager, "WIDGET_RIGHT", InteractiveAreaWidget.WIDGET_NONE, RIGHT_DIAL_COMPLICATION, pathGiver);

        // Each shortcut gets its own key, a default key and a default type.
        mShortcutTLeft = newShortcut("SHORTCUT_TLEFT", "CUSTOM_SHORTCUT_VALUE0", 0);
        mShortcutTRight = newShortcut("SHORTCUT_TRIGHT", "CUSTOM_SHORTCUT_VALUE1", 4);
        mShortcutBLeft = newShortcut("SHORTCUT_BLEFT", "CUSTOM_SHORTCUT_VALUE2", 3);
        mShortcutBRight = newShortcut("SHORTCUT_BRIGHT", "CUSTOM_SHORTCUT_VALUE3", 8);

        mLocker = new InteractiveAreaLocker(mContext, "KEY_LOCKER");
    }

    /**
     * Scalable class for interact with the UI
     */
    protected InteractiveAreaWidget newComplication(IInteractiveAreaUser uiManager, String key, int type, int id, PathGiver pathGiver) {
        // Overriding these three factories lets a subclass supply its own area objects; the base
        // versions all build with mContext.
        return new InteractiveAreaWidget(mContext, uiManager, key, type, pathGiver);
    }

    /**
     * Same construction as newComplication but without a slot id; used for the two battery areas.
     */
    protected InteractiveAreaWidget newWidget(IInteractiveAreaUser uiManager, String key, int type, PathGiver pathGiver) {
        return new InteractiveAreaWidget(mContext, uiManager, key, type, pathGiver);
    }

    protected InteractiveAreaShortcut newShortcut(String key, String defaultKey, int defaultType) {
        return new InteractiveAreaShortcut(mContext, key, defaultKey, defaultType);
    }

    /**
     * scaling parameter, to get different size to handle different screen size
     */
    @Override
    protected float getScale() {
        // Maps the 550-pixel layout onto the real width: a 550 px screen gives 1.0, a 400 px
        // screen about 0.727, so a design x of 310 lands at about 225.
        return mWidth / 550f;
    }

    @Override
    public void changeSurface() {
        Resources res = mContext.getResources();

        // Locker area at (160, 260) in layout units, with its touch point moved 20 units to the
        // right of the drawn position.
        mLocker.setAreaParameters(160f * mScale, 260f * mScale, mScale, TOUCH_AREA_SIZE, 0.8f);
        mLocker.setCustomTouchPosition(180f * mScale, 260f * mScale);

        // Icons are 40% of their source size times the scale; for a 100 px source at mScale 0.8
        // this gives (int) 32. The int cast truncates, and a size that truncates to 0 makes
        // createScaledBitmap throw.
        mWatchSmallScaledBitmap = Bitmap.createScaledBitmap(mWatchBitmap, (int) (mWatchBitmap.getWidth() * 0.4f * mScale), (int) (mWatchBitmap.getHeight() * 0.4f * mScale), true);
        mPhoneSmallScaledBitmap = Bitmap.createScaledBitmap(mPhoneBitmap, (int) (mPhoneBitmap.getWidth() * 0.4f * mScale), (int) (mPhoneBitmap.getHeight() * 0.4f * mScale), true);

        // Both battery areas share x = 97; the watch area sits higher, beside the slots that
        // drawNow stacks upward from y 252, and the phone area lower, beside the slots stacked
        // downward from y 293.
        mWBatteryMobile.setAreaParameters(97f * mScale, 335f * mScale, mScale, TOUCH_AREA_SIZE, 0.5f);
        mWBatteryWatch.setAreaParameters(97f * mScale, 217f * mScale, mScale, TOUCH_AREA_SIZE, 0.5f);

        // The three complications share y = 340 and sit 126 or 128 units apart at x 182, 310 and
        // 436, with the centre one under the digital time at x 310.
        mWidgetLeft.setAreaParameters(182f * mScale, 340f * mScale, mScale, TOUCH_AREA_SIZE, ICON_FACTOR,
                WIDGET_FULL_PICTURE_SIZE, WIDGET_RANGE_COMPLICATION_SIZE);
        mWidgetLeft.setIconDisplayOffset(0, -20, 0, 30);
        mWidgetLeft.setTextDisplayOffset(5, -8, 22);

        mWidgetCenter.setAreaParameters(310f * mScale, 340f * mScale, mScale, TOUCH_AREA_SIZE, ICON_FACTOR,
                WIDGET_FULL_PICTURE_SIZE, WIDGET_RANGE_COMPLICATION_SIZE);
        mWidgetCenter.setIconDisplayOffset(0, -20, 0, 30);
        mWidgetCenter.setTextDisplayOffset(5, -8, 22);

        mWidgetRight.setAreaParameters(436f * mScale, 340f * mScale, mScale, TOUCH_AREA_SIZE, ICON_FACTOR,
                WIDGET_FULL_PICTURE_SIZE, WIDGET_RANGE_COMPLICATION_SIZE);
        mWidgetRight.setIconDisplayOffset(0, -20, 0, 30);
        mWidgetRight.setTextDisplayOffset(5, -8, 22);

        // Ranged values are shown as a line, offset 36 units below each complication's centre.
        mWidgetLeft.setRangeAsLine();
        mWidgetCenter.setRangeAsLine();
        mWidgetRight.setRangeAsLine();
        mWidgetLeft.setRangeLineDisplayOffset(0, 36);
        mWidgetCenter.setRangeLineDisplayOffset(0, 36);
        mWidgetRight.setRangeLineDisplayOffset(0, 36);

        // Hands are scaled by mScale only, so their length on screen is the source bitmap height
        // times the scale.
        mHoursScaledBitmap = Bitmap.createScaledBitmap(mHoursBitmap, (int) (mHoursBitmap.getWidth() * mScale),
                (int) (mHoursBitmap.getHeight() * mScale), true);
        mHours2ScaledBitmap = Bitmap.createScaledBitmap(mHours2Bitmap, (int) (mHours2Bitmap.getWidth() * mScale),
                (int) (mHours2Bitmap.getHeight() * mScale), true);
        mMinutesScaledBitmap = Bitmap.createScaledBitmap(mMinutesBitmap, (int) (mMinutesBitmap.getWidth() * mScale),
                (int) (mMinutesBitmap.getHeight() * mScale), true);
        mMinutes2ScaledBitmap = Bitmap.createScaledBitmap(mMinutes2Bitmap, (int) (mMinutes2Bitmap.getWidth() * mScale),
                (int) (mMinutes2Bitmap.getHeight() * mScale), true);
        mLogoScaledBitmap = Bitmap.createScaledBitmap(mLogoBitmap, (int) (mLogoBitmap.getWidth() * mScale),
                (int) (mLogoBitmap.getHeight() * mScale), true);

        // The drawable is taken before recycle() releases the TypedArray; the entry must be a
        // BitmapDrawable or the cast fails. mBgIdx past the array end gives no drawable and the
        // getBitmap call fails.
        TypedArray typedArray = mContext.getResources().obtainTypedArray(R.array.bg_arrays);
        BitmapDrawable d = (BitmapDrawable) typedArray.getDrawable(mBgIdx);
        typedArray.recycle();
        Bitmap srcBitmap = d.getBitmap();
        mBgScaledBitmap = Bitmap.createScaledBitmap(srcBitmap, (int) (srcBitmap.getWidth() * mScale),
                (int) (srcBitmap.getHeight() * mScale), true);

        // Stroke widths in layout units: 18 for battery slots, 48 for the round mask, 3 and 1 for
        // big and small ticks, 6 for the complication range lines.
        mBatteryTickPaint.setStrokeWidth(18 * mScale);
        mBatteryTick2Paint.setStrokeWidth(18 * mScale);
        mMaskCirclePaint.setStrokeWidth(48 * mScale);
        mTickBigPaint.setStrokeWidth(3 * mScale);
        mTickSmallPaint.setStrokeWidth(1 * mScale);
        mTickColoredBattBigPaint.setStrokeWidth(6 * mScale);
        mTickUnColoredBattBigPaint.setStrokeWidth(6 * mScale);

        // Text sizes are given for a 320 px wide screen
        float ratioScalableElement = mWidth / 320.0f;
        // A 400 px screen gives 1.25, so each dimension resource is enlarged by a quarter, while
        // geometry on the same screen is scaled by about 0.727.
        Logger.d(TAG, "changeSurface: ratio = " + ratioScalableElement);
        mTextBatteryPaint.setTextSize(res.getDimension(R.dimen.mTextBatteryPaint) * ratioScalableElement);
        mDigitalHourPaint.setTextSize(res.getDimension(R.dimen.mDigitalHourPaint) * ratioScalableElement);
        mDigitalSecondPaint.setTextSize(res.getDimension(R.dimen.mDigitalSecondPaint) * ratioScalableElement);
        mTwelveTipsPaint.setTextSize(res.getDimension(R.dimen.mTwelveTipsPaint) * ratioScalableElement);
        mDatePaint.setTextSize(res.getDimension(R.dimen.mDatePaint) * ratioScalableElement);
        mWidgetTextPaint.setTextSize(res.getDimension(R.dimen.mWidgetTextPaint) * ratioScalableElement);
        mShortcutTextPaint.setTextSize(res.getDimension(R.dimen.mShortcutTextPaint) * ratioScalableElement);
        mShortcutTextLPaint.setTextSize(res.getDimension(R.dimen.mShortcutTextPaint) * ratioScalableElement);
        mTitlePaint.setTextSize(res.getDimension(R.dimen.mTitlePaint) * ratioScalableElement);
        mSecondTitlePaint.setTextSize(res.getDimension(R.dimen.mSecondTitlePaint) * ratioScalableElement);
    }

    /**
     * White stands for no blending, so the filter is removed and the picture keeps its own
     * colours; any other colour is mixed in with OVERLAY mode, which darkens dark areas and
     * lightens light ones.
     */
    private void setBgBlenderColor() {
        if (mInteractiveBlendBgColor == Color.WHITE) {
            mBlenderBgPaint.setColorFilter(null);
        } else {
            mBlenderBgPaint.setColorFilter(new PorterDuffColorFilter(mInteractiveBlendBgColor, PorterDuff.Mode.OVERLAY));
        }
    }

    /**
     * The four colour setters share this test: only ambient mode with getAmbientFull() other than
     * 2 uses ambient colours; with 2, ambient drawing keeps the interactive colours. Here ambient
     * simply drops the tint and shows the panel bitmap as it is.
     */
    private void setBgColor() {
        if (isInAmbientMode() && mConfig.getAmbientFull() != 2) {
            mBackgroundDigitalPaint.setColorFilter(null);
        } else {
            mBackgroundDigitalPaint.setColorFilter(new LightingColorFilter(mInteractiveColor, Color.TRANSPARENT));
        }
    }

    private void setHoursColor() {
        if (isInAmbientMode() && mConfig.getAmbientFull() != 2) {
            mNeedlesPaint.setColorFilter(new LightingColorFilter(mAmbientColor, Color.TRANSPARENT));
        } else {
            mNeedlesPaint.setColorFilter(new LightingColorFilter(mHoursColors, Color.TRANSPARENT));
        }
    }

    /**
     * In the interactive branch small ticks go back to white while dots and big ticks take the
     * seconds colour; in ambient all three take the ambient colour.
     */
    private void setSecondsColor() {
        if (isInAmbientMode() && mConfig.getAmbientFull() != 2) {
            mSecondPaint.setColor(mAmbientColor);
            mTickBigPaint.setColor(mAmbientColor);
            mTickSmallPaint.setColor(mAmbientColor);
        } else {
            mSecondPaint.setColor(mSecondsColors);
            mTickBigPaint.setColor(mSecondsColors);
            mTickSmallPaint.setColor(Color.WHITE);
        }
    }

    /**
     * Both branches also rebuild the translucent range-line colour, so it tracks the new text
     * colour with the same 0x6f alpha cap.
     */
    private void setDigitalTextColor() {
        if (isInAmbientMode() && mConfig.getAmbientFull() != 2) {
            mDigitalHourPaint.setColor(mAmbientColor);
            mDigitalSecondPaint.setColor(mAmbientColor);
            mTwelveTipsPaint.setColor(mAmbientColor);
            mDatePaint.setColor(mAmbientColor);
            mWidgetTextPaint.setColor(mAmbientColor);

            mWidgetPicPaint.setColorFilter(new LightingColorFilter(mAmbientColor, Color.TRANSPARENT));
            mTickColoredBattBigPaint.setColor(mAmbientColor);
            mTickUnColoredBattBigPaint.setColor(mAmbientColor & 0x6fffffff);
        } else {
            mDigitalHourPaint.setColor(mDigitalTextColor);
            mDigitalSecondPaint.setColor(mDigitalTextColor);
            mTwelveTipsPaint.setColor(mDigitalTextColor);
            mDatePaint.setColor(mDigitalTextColor);
            mWidgetTextPaint.setColor(mDigitalTextColor);

            mWidgetPicPaint.setColorFilter(new LightingColorFilter(mDigitalTextColor, Color.TRANSPARENT));
            mTickColoredBattBigPaint.setColor(mDigitalTextColor);
            mTickUnColoredBattBigPaint.setColor(mDigitalTextColor & 0x6fffffff);
        }
    }

    /**
     * if part of UI is not part of InteractiveArea, override this one
     */
    @Override
    public boolean updateUiForKey(IInteractiveAreaUser uiManager, String configKey, int value) {

        // Each recognised key returns true even when the value is unchanged; only a real change
        // touches state. A new index only sets the recycle flag, so the new picture appears when
        // generateBackground next runs, after a cached background has been cleared.
        if (configKey.equals("BACKGROUND_IDX")) {
            if (mBgIdx != value) {
                mBgIdx = value;
                mNeedRecycleBg = true;
                Logger.d(TAG, "updateUiForKey: Update Bg");
            }
            return true;
        } else if (configKey.equals("BG_COLOR")) {
            // Colour keys change paints that generateBackground also uses (panel, blend, ticks,
            // date), so what is already baked into a cached background keeps the old colour until
            // that cache is rebuilt.
            if (value != mInteractiveColor) {
                Logger.d(TAG, "updateUiForKey: mInteractiveColor value=" + value);
                mInteractiveColor = value;
                setBgColor();
            }
            return true;
        } else if (configKey.equals("DIGIT_TEXT_COLOR")) {
            if (value != mDigitalTextColor) {
                Logger.d(TAG, "updateUiForKey: mDigitalTextColor value=" + value);
                mDigitalTextColor = value;
                setDigitalTextColor();
            }
            return true;
        } else if (configKey.equals("BG_BLEND_COLOR")) {
            if (value != mInteractiveBlendBgColor) {
                Logger.d(TAG, "updateUiForKey: mInteractiveBlendBgColor value=" + value);
                mInteractiveBlendBgColor = value;
                setBgBlenderColor();
            }
            return true;
        } else if (configKey.equals("HANDSH_COLOR")) {
            if (value != mHoursColors) {
                mHoursColors = value;
                setHoursColor();
            }
            return true;
        } else if (configKey.equals("HANDSS_COLOR")) {
            if (value != mSecondsColors) {
                mSecondsColors = value;
                setSecondsColor();
            }
            return true;
        } else if (configKey.equals("SHORTCUT_TLEFT")) {
            // Shortcut type changes are followed by computeWatchFaceStyle on the UI manager.
            mShortcutTLeft.setType(value);
            uiManager.computeWatchFaceStyle();
            return true;
        } else if (configKey.equals("SHORTCUT_TRIGHT")) {
            mShortcutTRight.setType(value);
            uiManager.computeWatchFaceStyle();
            return true;
        } else if (configKey.equals("SHORTCUT_BRIGHT")) {
            mShortcutBRight.setType(value);
            uiManager.computeWatchFaceStyle();
            return true;
        } else if (configKey.equals("SHORTCUT_BLEFT")) {
            mShortcutBLeft.setType(value);
            uiManager.computeWatchFaceStyle();
            return true;
        } else {
            // In widget mode the WIDGET_* keys are not handled here and reach the base class
            // below.
            if (!mIsWidget) {
                // widgets can only do "update only this type"
                if (configKey.equals("WIDGET_LEFT")) {
                    mWidgetLeft.setType(value);
                    return true;
                } else if (configKey.equals("WIDGET_CENTER")) {
                    mWidgetCenter.setType(value);
                    return true;
                } else if (configKey.equals("WIDGET_RIGHT")) {
                    mWidgetRight.setType(value);
                    return true;
                }
            }
        }

        // Keys not matched above, and WIDGET_* keys in widget mode, are left to the base class,
        // whose result is returned.
        return super.updateUiForKey(uiManager, configKey, value);
    }

    @Override
    public void updateForAmbientMode(boolean inAmbientMode) {
        // The setters test isInAmbientMode(), not the argument, so they pick colours from the
        // ambient state the base class holds at call time.
        if (inAmbientMode) {
            setDigitalTextColor();
            setBgColor();
            setHoursColor();
            setSecondsColor();
            // Battery text, slots and icons turn ambient-coloured in ambient mode whatever
            // getAmbientFull() returns, unlike the paints handled by the setters.
            mTextBatteryPaint.setColor(mAmbientColor);
            mBatteryTickPaint.setColor(mAmbientColor);
            mBatteryPicPaint.setColorFilter(new LightingColorFilter(mAmbientColor, Color.TRANSPARENT));

            // No AntiAlias in low bit ambient mode
            if (mLowBitAmbient) {
                mBackgroundPaint.setAntiAlias(false);
                mTextBatteryPaint.setAntiAlias(false);
                mWidgetTextPaint.setAntiAlias(false);
                mWidgetPicPaint.setAntiAlias(false);
                mShortcutTextPaint.setAntiAlias(false);
                mShortcutTextLPaint.setAntiAlias(false);
                mDigitalHourPaint.setAntiAlias(false);
                mDigitalSecondPaint.setAntiAlias(false);
                mTwelveTipsPaint.setAntiAlias(false);
                mDatePaint.setAntiAlias(false);
                mTitlePaint.setAntiAlias(false);
                mSecondTitlePaint.setAntiAlias(false);
                mSecondPaint.setAntiAlias(false);
                mBatteryTickPaint.setAntiAlias(false);
                mBatteryPicPaint.setAntiAlias(false);
                mBatteryTick2Paint.setAntiAlias(false);
                mMaskCirclePaint.setAntiAlias(false);
                mTickSmallPaint.setAntiAlias(false);
                mTickBigPaint.setAntiAlias(false);
                mNeedlesPaint.setAntiAlias(false);
                mOverNeedlesPaint.setAntiAlias(false);
            }
        } else {
            setDigitalTextColor();
            setBgColor();
            setHoursColor();
            setSecondsColor();
            // Leaving ambient turns anti-aliasing back on for the whole low-bit list, including
            // paints that were left on because the screen was not low-bit.
            mTextBatteryPaint.setColor(Color.WHITE);
            mBatteryTickPaint.setColor(Color.WHITE);
            mBatteryPicPaint.setColorFilter(new LightingColorFilter(Color.WHITE, Color.TRANSPARENT));
            mBackgroundPaint.setAntiAlias(true);
            mTextBatteryPaint.setAntiAlias(true);
            mWidgetTextPaint.setAntiAlias(true);
            mWidgetPicPaint.setAntiAlias(true);
            mShortcutTextPaint.setAntiAlias(true);
            mShortcutTextLPaint.setAntiAlias(true);
            mDigitalHourPaint.setAntiAlias(true);
            mDigitalSecondPaint.setAntiAlias(true);
            mTwelveTipsPaint.setAntiAlias(true);
            mDatePaint.setAntiAlias(true);
            mTitlePaint.setAntiAlias(true);
            mSecondTitlePaint.setAntiAlias(true);
            mSecondPaint.setAntiAlias(true);
            mBatteryTickPaint.setAntiAlias(true);
            mBatteryPicPaint.setAntiAlias(true);
            mBatteryTick2Paint.setAntiAlias(true);
            mMaskCirclePaint.setAntiAlias(true);
            mTickSmallPaint.setAntiAlias(true);
            mTickBigPaint.setAntiAlias(true);
            mNeedlesPaint.setAntiAlias(true);
            mOverNeedlesPaint.setAntiAlias(true);
        }
    }

    @Override
    public void setRound(boolean round) {
        // The base call runs first so mIsRound already reflects the new shape; the shortcuts are
        // placed at the four corners (180 and 365 across, 125 and 430 down).
        super.setRound(round);

        mShortcutTLeft.setAreaParameters(180f * mScale, 125f * mScale, mScale, TOUCH_AREA_SIZE, 0.5f);
        mShortcutTRight.setAreaParameters(365f * mScale, 125f * mScale, mScale, TOUCH_AREA_SIZE, 0.5f);
        mShortcutBLeft.setAreaParameters(180f * mScale, 430f * mScale, mScale, TOUCH_AREA_SIZE, 0.5f);
        mShortcutBRight.setAreaParameters(365f * mScale, 430f * mScale, mScale, TOUCH_AREA_SIZE, 0.5f);

        Resources res = mContext.getResources();

        Drawable overlayDrawable;
        Drawable ambDrawable;

        // Round and square screens each get their own interactive overlay and ambient overlay; the
        // digital panel is shared.
        if (mIsRound) {
            overlayDrawable = res.getDrawable(R.drawable.overlayround);
            ambDrawable = res.getDrawable(R.drawable.overlayambientround);
        } else {
            overlayDrawable = res.getDrawable(R.drawable.overlaysquare);
            ambDrawable = res.getDrawable(R.drawable.overlayambientsquare);
        }

        Bitmap overlayBitmap = ((BitmapDrawable) overlayDrawable).getBitmap();
        mBg2ScaledBitmap = Bitmap.createScaledBitmap(overlayBitmap,
                (int) (overlayBitmap.getWidth() * mScale),
                (int) (overlayBitmap.getHeight() * mScale), true);

        Bitmap ambBitmap = ((BitmapDrawable) ambDrawable).getBitmap();
        mBgAmbScaledBitmap = Bitmap.createScaledBitmap(ambBitmap,
                (int) (ambBitmap.getWidth() * mScale),
                (int) (ambBitmap.getHeight() * mScale), true);

        Bitmap bgDigitBitmap = ((BitmapDrawable) res.getDrawable(R.drawable.bgdigit)).getBitmap();
        mBgDigitScaledBitmap = Bitmap.createScaledBitmap(bgDigitBitmap,
                (int) (bgDigitBitmap.getWidth() * mScale),
                (int) (bgDigitBitmap.getHeight() * mScale), true);

        // Scalable parameters
        if (mIsRound) {
            // On round screens the dots are 10-unit radial strokes, so this width is their
            // thickness around the ring; on square screens the dots run along the edge and this
            // width is their thickness toward the centre.
            mSecondPaint.setStrokeWidth(22 * mScale);
        } else {
            mSecondPaint.setStrokeWidth(10 * mScale);
        }
    }

    /**
     * AmbLowBit do not have anti alias on text. The purpose is to generate 2 background
     * 1 for AmbLowBit
     * 1 for Amb but not LowBit + standard interactive
     */
    @Override
    public void needGenerateBackgroundAmbient() {
        // Recycling frees the pixels at once; setting the field to null is what makes drawNow call
        // generateBackground again on its next ambient draw.
        if (mGenBgAmbient != null) {
            mGenBgAmbient.recycle();
            mGenBgAmbient = null;
        }
    }

    /**
     * AmbLowBit do not have anti alias on text. The purpose is to generate 2 background
     * 1 for AmbLowBit
     * 1 for Amb but not LowBit + standard interactive
     */
    @Override
    public void needGenerateBackgroundInteractive() {
        // Same as for the ambient cache: the next interactive drawNow rebuilds this background
        // from the current paints and settings.
        if (mGenBgInteractive != null) {
            mGenBgInteractive.recycle();
            mGenBgInteractive = null;
        }
    }

    /**
     * display watchface, this one take Watchface/Widget settings into is
     */
    @Override
    protected void drawNow(Canvas canvas) {
        // getAmbientFull() is read as three cases below: 2 draws ambient exactly like interactive,
        // 0 also hides the phone battery and complications in ambient, and other values keep those
        // two.
        int fullDisplay = mConfig.getAmbientFull();

        // if true, full screen will be updated on Amb
        boolean interactive = !isInAmbientMode();
        if (interactive) {
            // Built on first need and reused; with getAmbientFull() of 2 the ambient background is
            // generated with the full interactive decor.
            if (mGenBgInteractive == null) {
                mGenBgInteractive = generateBackground(true);
            }
            canvas.drawBitmap(mGenBgInteractive, 0, 0, null);
        } else {
            if (mGenBgAmbient == null) {
                mGenBgAmbient = generateBackground(fullDisplay == 2);
            }
            canvas.drawBitmap(mGenBgAmbient, 0, 0, null);
        }

        float mCenterX = mWidth / 2f;
        float mCenterY = mHeight / 2f;

        int mHours, mMinutes, mSeconds;
        // The 12-hour conversion below handles 0 and values above 12, so the hour is treated as 0
        // to 23.
        mHours = mTime.getHours();
        mMinutes = mTime.getMinutes();
        mSeconds = mTime.getSeconds();

        // Battery body
        String pattern;
        // The same pattern serves the main time and the second time zone; 7:05 prints as "07:05"
        // with leading zero and "7:05" without.
        if (mConfig.getLeadingZero()) {
            pattern = "%02d:%02d";
        } else {
            pattern = "%d:%02d";
        }

        // only paint battery because of this options
        if (interactive ||
                fullDisplay == 2 ||
                mConfig.getBatteryAmb()) {

            if (!mConfig.getHideBattW()) {
                // Integer division gives one slot per full ten percent: 57 lights 5, 9 lights
                // none, 100 lights all 10.
                int litSlots = ((BridgeBattery) mWBatteryWatch.getBridgeData()).get() / 10;

                for (int i = 0; i < litSlots; i++) {
                    // Slots step 8 units upward from a 6-unit-tall rectangle at 252 to 258, so
                    // slot 1 spans 244 to 250; they cover the faint slots baked into the
                    // background at the same places.
                    canvas.drawRect(new RectF(112f * mScale, (252f * mScale) - (i * 8 * mScale),
                            126f * mScale, (258f * mScale) - (i * 8 * mScale)), mBatteryTickPaint);
                }

                canvas.drawText(mWBatteryWatch.getAsText(mWidgetFormatter), 110f * mScale, 258f * mScale, mTextBatteryPaint);
                canvas.drawBitmap(mWatchSmallScaledBitmap, (110f * mScale) - mWatchSmallScaledBitmap.getWidth(),
                        (230f * mScale) - mWatchSmallScaledBitmap.getHeight(), mBatteryPicPaint);
            }
            // The phone battery also needs received data, and in ambient mode a getAmbientFull()
            // other than 0; its slots step 8 units downward from 293.
            if (mDataReady.get() && !mConfig.getHideBattM()
                    && (interactive || fullDisplay != 0)) {
                int litSlots = ((BridgeBattery) mWBatteryMobile.getBridgeData()).get() / 10;

                for (int i = 0; i < litSlots; i++) {
                    canvas.drawRect(new RectF(112f * mScale, (293f * mScale) + (i * 8 * mScale),
                            126f * mScale, (299f * mScale) + (i * 8 * mScale)), mBatteryTickPaint);
                }

                canvas.drawText(mWBatteryMobile.getAsText(mWidgetFormatter), 110f * mScale, 310f * mScale, mTextBatteryPaint);
                canvas.drawBitmap(mPhoneSmallScaledBitmap, (110f * mScale) - mPhoneSmallScaledBitmap.getWidth(),
                        (345f * mScale) - mPhoneSmallScaledBitmap.getHeight(), mBatteryPicPaint);
            }
        }

        if (interactive ||
                fullDisplay == 2 || mConfig.getDigitalAmb()) {
            String hms;

            float widthHour;
            if (mConfig.getTwelveMode()) {
                int printHour;
                // Example: hour 0 prints 12 with AM, 13 prints 1 with PM, 12 stays 12 with PM.
                if (mHours == 0) {
                    printHour = 12;
                } else if (mHours > 12) {
                    printHour = mHours - 12;
                } else {
                    printHour = mHours;
                }

                // if displaySecond, display it next to hour
                hms = String.format(pattern, printHour, mMinutes);
                // The measured width of the hour text is kept so the seconds can be placed after
                // it.
                widthHour = Utils.getWidthFromString(hms, mDigitalHourPaint);
                if (mHours < 12) {
                    canvas.drawText("AM", 146f * mScale, 230f * mScale, mTwelveTipsPaint);
                } else {
                    canvas.drawText("PM", 146f * mScale, 230f * mScale, mTwelveTipsPaint);
                }

            } else {
                hms = String.format(pattern, mHours, mMinutes);
                widthHour = Utils.getWidthFromString(hms, mDigitalHourPaint);
            }

            // The hour text is centred at x 310, so its right edge is 310·scale plus half its
            // width; a 100 px wide text puts the seconds at 310·scale + 50 + 5·scale. Seconds show
            // only while interactive and outside widget mode.
            canvas.drawText(hms, 310f * mScale, 284f * mScale, mDigitalHourPaint);
            if (interactive && !mIsWidget) {
                canvas.drawText(String.format("%02d", mSeconds), (310f * mScale) + (widthHour / 2f) + (5f * mScale),
                        284f * mScale, mDigitalSecondPaint);
            }
        }


        if (interactive ||
                fullDisplay == 2 || mConfig.getDateAmb()) {

            TimeZone secondTimezone = null;
            int tzHours = mHours;
            int tzMinutes = mMinutes;
            int secondTimezoneIdx = mConfig.getSecondTimezone();
            // Second timezone enabled
            if (secondTimezoneIdx != 0) {
                Resources res = mContext.getResources();
                String[] timezones = res.getStringArray(R.array.timezones);
                secondTimezone = TimeZone.getTimeZone(timezones[secondTimezoneIdx - 1]);
                Calendar now = Calendar.getInstance(secondTimezone);
                tzHours = now.get(Calendar.HOUR_OF_DAY);
                tzMinutes = now.get(Calendar.MINUTE);
            }

            // Built by Utils from the European-date and forced-US-date options, then upper-cased
            // for display.
            String dateAsText = Utils.getFullWatchDate(
                    true,
                    mConfig.getEuropeanDate(), mConfig.getForcedUsDate()).toUpperCase();

            if (secondTimezone != null) {
                String tzTime;
                if (mConfig.getTwelveMode()) {
                    int printHour;
                    if (tzHours == 0) {
                        printHour = 12;
                    } else if (tzHours > 12) {
                        printHour = tzHours - 12;
                    } else {
                        printHour = tzHours;
                    }
                    tzTime = String.format(pattern, printHour, tzMinutes);
                    if (tzHours < 12) {
                        tzTime += " AM";
                    } else {
                        tzTime += " PM";
                    }
                } else {
                    tzTime = String.format(pattern, tzHours, tzMinutes);
                }
                // Date and second-zone time share one centred line at (322, 202), separated by a
                // vertical bar with two spaces on each side.
                canvas.drawText(dateAsText + "  |  " + tzTime, 322 * mScale, 202 * mScale, mDatePaint);
            } else {
                canvas.drawText(dateAsText, 322 * mScale, 202 * mScale, mDatePaint);
            }
        }

        // Complications
        if (interactive || fullDisplay != 0) {
            if (mDataReady.get()) {
                // The boolean asks each complication for its full rendering while interactive or
                // when ambient copies interactive; all three share the text, icon and range-line
                // paints.
                mWidgetRight.display(canvas, mWidgetFormatter, (interactive || fullDisplay == 2),
                        mWidgetTextPaint, mWidgetPicPaint, mTickUnColoredBattBigPaint, mTickColoredBattBigPaint);
                mWidgetCenter.display(canvas, mWidgetFormatter, (interactive || fullDisplay == 2),
                        mWidgetTextPaint, mWidgetPicPaint, mTickUnColoredBattBigPaint, mTickColoredBattBigPaint);
                mWidgetLeft.display(canvas, mWidgetFormatter, (interactive || fullDisplay == 2),
                        mWidgetTextPaint, mWidgetPicPaint, mTickUnColoredBattBigPaint, mTickColoredBattBigPaint);
            }
        }

        // Shortcuts
        if (!mConfig.getShortcutHide()
                && (interactive || fullDisplay == 2)) {
            // Shortcut text is only drawn when the face is shown in full and shortcuts are not
            // hidden.
            mShortcutTLeft.displayAsText(canvas, 136f * mScale, 160f * mScale, mShortcutTextLPaint);
            mShortcutBLeft.displayAsText(canvas, 136f * mScale, 404f * mScale, mShortcutTextLPaint);
            mShortcutBRight.displayAsText(canvas, 398f * mScale, 404f * mScale, mShortcutTextPaint);
            mShortcutTRight.displayAsText(canvas, 398f * mScale, 160f * mScale, mShortcutTextPaint);
        }

        // Locker
        if (mConfig.getLockerActivated()) {
            mLocker.display(canvas, mWidgetPicPaint);
        }

        if (mConfig.getDisplaySecondDots() &&
                (interactive || fullDisplay == 2)) {
            // Dots up to the current second when interactive, the full ring otherwise
            int lastLitSecond;
            // While interactive, dots 0..current second are drawn. Otherwise lastLitSecond = 60
            // lights all 60.
            if (interactive && !mIsWidget) {
                // In a widget or in full ambient, the seconds may not be current, so the ring is
                // drawn whole.
                lastLitSecond = mSeconds;
            } else {
                lastLitSecond = 60;
            }

            if (mIsRound) {
                float dotOuterRadius = mCenterY - 6f * mScale;
                float dotInnerRadius = mCenterY - 16f * mScale;

                // Dot i sits at i*6 degrees clockwise from 12 o'clock: x uses sin and y subtracts
                // cos. Because the test is i <= lastLitSecond, dot 0 is always lit.
                for (int i = 0; i < 60; i++) {
                    float tickRot = (float) (i * Math.PI * 2.0 / 60.0);
                    float cos = (float) Math.cos(tickRot);
                    float sin = (float) Math.sin(tickRot);

                    if (i <= lastLitSecond) {
                        // Each dot is a radial stroke from 6 to 16 units inside the centre-to-top
                        // distance, drawn in the seconds colour.
                        canvas.drawLine(mCenterX + sin * dotOuterRadius, mCenterY - cos * dotOuterRadius, mCenterX + sin * dotInnerRadius,
                                mCenterY - cos * dotInnerRadius, mSecondPaint);
                    }
                }
            } else {
                float edgeDistance = mCenterY - 8f * mScale;

                canvas.save();
                // Starting at 53 makes j = −7 on the top side second 53 and j = 0 second 60 % 60 =
                // 0 at twelve o'clock; the second side then starts at 68 (8) and centres on 75
                // (15) at three o'clock.
                int tickIndex = 53;
                float startx;
                float endx;
                for (int i = 0; i < 4; i++) {
                    for (int j = -7; j < 8; j++) {
                        if (tickIndex % 60 <= lastLitSecond) {
                            // A dot covers half a tick on each side of its angle: tan((j ±
                            // 0.5)·6°) times edgeDistance projects that slot onto the flat edge,
                            // e.g. ±0.0524·edgeDistance for j = 0, and slots widen toward the
                            // corners. The 4-unit inset at each end leaves gaps between dots.
                            startx = (float) Math.tan((float) ((j - 0.5f) * Math.PI * 2.0 / 60.0)) * edgeDistance;
                            endx = (float) Math.tan((float) ((j + 0.5f) * Math.PI * 2.0 / 60.0)) * edgeDistance;
                            canvas.drawLine(mCenterX + startx + 4f * mScale,
                                    mCenterY - edgeDistance, mCenterX + endx - 4f * mScale,
                                    mCenterY - edgeDistance, mSecondPaint);
                        }

                        tickIndex++;
                    }
                    canvas.rotate(90f, mCenterX, mCenterY);
                }
                // Restores the canvas after the four 90° turns, so later drawing is not rotated.
                canvas.restore();
            }
        }

        // Hands
        if (mConfig.getNeedles() &&
                (interactive || fullDisplay == 2 || mConfig.getNeedlesAmb())) {
            // Need fit the square
            float angle;
            float radius;
            float foldedAngle;

            // Hours;
            float hourOnDial = (mHours % 12) + (mMinutes / 60f);
            angle = hourOnDial * 30;

            if (mIsRound) {
                radius = mCenterY - (22f * mScale);
            } else {
                // On square screens the hand reaches the edge: the angle is folded into −45..45
                // (105 → 15, 50 → −40) and the edge distance divided by its cosine, so 15° gives
                // about 1.035 times the distance and 45° about 1.414 times.
                foldedAngle = angle % 90f;
                if (foldedAngle > 45) {
                    foldedAngle = foldedAngle - 90f;
                }
                radius = (float) ((mCenterX - (22f * mScale)) / Math.cos(Math.toRadians(foldedAngle)));
            }

            canvas.save();
            // The bitmap is drawn upright, centred horizontally, with its top at the hand's tip
            // and extending toward the centre, then turned with the canvas around the centre by
            // the hand angle.
            canvas.rotate(angle, mCenterX, mCenterY);
            canvas.drawBitmap(mHoursScaledBitmap, mCenterX - mHoursScaledBitmap.getWidth() / 2, mCenterY - radius, mNeedlesPaint);
            // The second hand layer is only drawn when the face is shown in full.
            if (interactive || fullDisplay == 2) {
                canvas.drawBitmap(mHours2ScaledBitmap, mCenterX - mHoursScaledBitmap.getWidth() / 2, mCenterY - radius, mOverNeedlesPaint);
            }
            canvas.restore();


            // Minutes
            angle = (mMinutes + (mSeconds / 60f)) * 6;
            if (mIsRound) {
                radius = mCenterY - (22f * mScale);
            } else {
                foldedAngle = angle % 90f;
                if (foldedAngle > 45f) {
                    foldedAngle = foldedAngle - 90f;
                }
                radius = (float) ((mCenterX - (22f * mScale)) / Math.cos(Math.toRadians(foldedAngle)));
            }

            canvas.save();
            canvas.rotate(angle, mCenterX, mCenterY);
            canvas.drawBitmap(mMinutesScaledBitmap, mCenterX - mMinutesScaledBitmap.getWidth() / 2, mCenterY - radius, mNeedlesPaint);
            if (interactive || fullDisplay == 2) {
                canvas.drawBitmap(mMinutes2ScaledBitmap, mCenterX - mMinutesScaledBitmap.getWidth() / 2, mCenterY - radius, mOverNeedlesPaint);
            }
            canvas.restore();
        }
    }

    private Bitmap generateBackground(boolean interactive) {

        // Each call allocates a new full-screen ARGB_8888 bitmap; drawNow keeps it in a cache
        // field until a needGenerateBackground call clears it.
        Bitmap bgBitmap = Bitmap.createBitmap(mWidth, mHeight, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bgBitmap);
        Logger.d(TAG, "generateBackground: ");

        // Background
        if (mNeedRecycleBg) {
            if (mBgScaledBitmap != null) {
                mBgScaledBitmap.recycle();
            }
            mBgScaledBitmap = null;
            mNeedRecycleBg = false;
        }

        if (mBgScaledBitmap == null) {
            TypedArray typedArray = mContext.getResources().obtainTypedArray(R.array.bg_arrays);
            BitmapDrawable d = (BitmapDrawable) typedArray.getDrawable(mBgIdx);
            typedArray.recycle();
            Bitmap srcBitmap = d.getBitmap();
            mBgScaledBitmap = Bitmap.createScaledBitmap(srcBitmap, (int) (srcBitmap.getWidth() * mScale),
                    (int) (srcBitmap.getHeight() * mScale), true);
        }

        float mCenterX = mWidth / 2f;
        float mCenterY = mHeight / 2f;

        // A new Paint's colour is opaque black, so this fill gives an opaque black base that
        // ambient backgrounds keep where nothing else is drawn.
        canvas.drawRect(0, 0, canvas.getWidth(), canvas.getHeight(), mBackgroundPaint);

        if (interactive || mConfig.getAmbientFull() == 2) {
            // Layer order matters: the blend-tinted picture, then the digital panel tinted with
            // the interactive colour, then the round mask, then the overlay on top unfiltered.
            canvas.drawBitmap(mBgScaledBitmap, 0, 0, mBlenderBgPaint);
            canvas.drawBitmap(mBgDigitScaledBitmap, 0, 0, mBackgroundDigitalPaint);
            if (mIsRound) {
                // The 48-unit black stroke is centred on a circle of radius width/2, so it
                // blackens a 24-unit band inside the screen edge.
                canvas.drawCircle(mCenterX, mCenterY, mWidth / 2, mMaskCirclePaint);
            }

            canvas.drawBitmap(mBg2ScaledBitmap, 0, 0, null);
            // The dashed line uses the date paint's colour at generation time, so it changes only
            // when this background is rebuilt.
            canvas.drawText("---------------------------", 325 * mScale, 306 * mScale, mDatePaint);

            if (mConfig.getWfName().length() > 0) {
                canvas.drawText(mConfig.getWfName(), mCenterX, 114f * mScale, mTitlePaint);
                // The logo starts where the centred title ends and its bottom rests on the title
                // baseline at y 114.
                float posLogoX = mCenterX + (Utils.getWidthFromString(mConfig.getWfName(), mTitlePaint) / 2f);
                float posLogoY = 114f * mScale - mLogoScaledBitmap.getHeight();
                canvas.drawBitmap(mLogoScaledBitmap, posLogoX, posLogoY, null);
            }

            if (mConfig.getBrandName()) {
                canvas.drawText("by THEMA", 310f * mScale, 134f * mScale, mSecondTitlePaint);
            }
            printTick(canvas);
        } else {
            // Under AmbBrand or AmbDeco
            if (mConfig.getAmbientDeco()) {
                // Ambient decoration is tinted with whatever filter mWidgetPicPaint currently
                // holds, which setDigitalTextColor sets to the ambient colour in ambient mode.
                canvas.drawBitmap(mBgAmbScaledBitmap, 0, 0, mWidgetPicPaint);
                printTick(canvas);
            }
        }

        // if AmbBat, all part is present. First is for watch, second for mobile
        if (interactive ||
                mConfig.getAmbientFull() == 2 ||
                mConfig.getBatteryAmb()) {

            // Battery watch
            if (!mConfig.getHideBattW()) {
                // All ten slots are baked in faintly at the same geometry drawNow uses for lit
                // slots, so lit ones cover them and the rest read as empty.
                for (int i = 0; i < 10; i++) {
                    canvas.drawRect(new RectF(112f * mScale, (252f * mScale) - (i * 8 * mScale),
                            126f * mScale, (258f * mScale) - (i * 8 * mScale)), mBatteryTick2Paint);
                }
            }

            // The phone slots follow drawNow's rule for getAmbientFull() but not its check for
            // received data, so the empty column can appear before any phone data arrives.
            if (interactive || mConfig.getAmbientFull() != 0) {
                if (!mConfig.getHideBattM()) {
                    // Battery mobile
                    for (int i = 0; i < 10; i++) {
                        canvas.drawRect(new RectF(112f * mScale, (293f * mScale) + (i * 8 * mScale),
                                126f * mScale, (299f * mScale) + (i * 8 * mScale)), mBatteryTick2Paint);
                    }
                }
            }
        }

        return bgBitmap;
    }

    private void printTick(Canvas canvas) {

        float mCenterX = mWidth / 2f;
        float mCenterY = mHeight / 2f;

        float bigTickInner;
        float smallTickInner;

        // Round ticks run inward from 33 units inside the centre-to-top distance: every fifth tick
        // reaches 50 units in with the big paint, the others 42 units with the small paint.
        if (mIsRound) {
            bigTickInner = mCenterY - 50f * mScale;
            smallTickInner = mCenterY - 42f * mScale;
            float tickOuter = mCenterY - 33f * mScale;

            for (int i = 0; i < 60; i++) {
                // Positions 11 to 19 are left out, the arc from 66° to 114° around three o'clock;
                // positions 10 and 20 are still drawn.
                if (i < 10 || i > 20) {
                    float tickRot = (float) (i * Math.PI * 2.0 / 60.0);
                    float cos = (float) Math.cos(tickRot);
                    float sin = (float) Math.sin(tickRot);

                    if (i % 5 == 0) {
                        canvas.drawLine(mCenterX + sin * bigTickInner, mCenterY - cos * bigTickInner,
                                mCenterX + sin * tickOuter, mCenterY - cos * tickOuter, mTickBigPaint);
                    } else {
                        canvas.drawLine(mCenterX + sin * smallTickInner, mCenterY - cos * smallTickInner,
                                mCenterX + sin * tickOuter, mCenterY - cos * tickOuter, mTickSmallPaint);
                    }
                }
            }
        } else {
            // Square ticks start 25 units inside the edge and run to 42 units (big) or 34 units
            // (small), using the same side-by-side rotation and the start value 53 as the square
            // second dots.
            bigTickInner = mScale * 42f;
            smallTickInner = mScale * 34f;
            float tickOuter = mScale * 25f;
            float tickOuterDistance = mCenterY - tickOuter;
            float bigTickInnerDistance = mCenterY - bigTickInner;
            float smallTickInnerDistance = mCenterY - smallTickInner;
            float startx;
            float endx;

            canvas.save();
            int tickIndex = 53;
            for (int i = 0; i < 4; i++) {
                for (int j = -7; j < 8; j++) {
                    if (tickIndex % 60 < 10 || tickIndex % 60 > 20) {
                        // The same tangent shifts both ends along the edge, so each tick points at
                        // the centre; tan(j·6°) for j = 5 moves it about 0.577 of the distance off
                        // the side's midline.
                        float tanAngle = (float) Math.tan((float) (j * Math.PI * 2.0 / 60.0));
                        startx = tanAngle * tickOuterDistance;
                        // Each side's j = 0 is second 0, 15, 30 or 45, so j % 5 == 0 lines up with
                        // the multiples of five; Java gives 0 for −5 % 5 as well.
                        if (j % 5 == 0) {
                            endx = tanAngle * bigTickInnerDistance;
                            canvas.drawLine(mCenterX + startx, mCenterY - tickOuterDistance, mCenterX + endx, mCenterY - bigTickInnerDistance, mTickBigPaint);
                        } else {
                            endx = tanAngle * smallTickInnerDistance;
                            canvas.drawLine(mCenterX + startx, mCenterY - tickOuterDistance, mCenterX + endx, mCenterY - smallTickInnerDistance, mTickSmallPaint);
                        }
                    }

                    tickIndex++;
                }
                canvas.rotate(90f, mCenterX, mCenterY);
            }
            canvas.restore();
        }
    }
}
