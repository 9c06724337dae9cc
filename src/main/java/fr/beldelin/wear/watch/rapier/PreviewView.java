/*
 * Renders a fixed-time preview of the watch face onto a SurfaceView for the configuration screen.
 * init loads bitmaps, colors, fonts and paints and registers a surface callback. The first
 * surfaceChanged derives a scale from the surface width against a 550-unit design grid, builds
 * scaled bitmaps, text sizes and stroke widths, and schedules a draw. tryDrawing posts one delayed
 * draw that locks the canvas and runs drawStuff. drawStuff lays down the background through
 * generateBackground and printTick, then draws battery gauges, digital time, date, widgets,
 * shortcut labels, second dots and hands on top. updateUiForKey stores a new setting, re-tints the
 * affected paints and schedules a redraw, so every later frame reads the shared paint and bitmap
 * fields.
 */
package fr.beldelin.wear.watch.rapier;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LightingColorFilter;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.hardware.SensorManager;
import android.os.Build;
import android.os.Handler;
import android.os.PowerManager;
import android.util.AttributeSet;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

/**
 * A view drawing a preview of the watch face in the app's configuration UI.
 */
public class PreviewView extends SurfaceView {

    /**
     * Fill color of the digital panel rectangle. It starts from a color resource and is replaced
     * by the BG_COLOR key; setBgColor copies it into mBackgroundDigitalPaint, so assigning the
     * field alone does not recolor anything.
     */
    private int mInteractiveColor;

    //COMPLICATIONS
    private static final int WIDGET_TYPE_WEATHER = 0;
    private static final int WIDGET_TYPE_MOBILE = 1;
    private static final int WIDGET_TYPE_RUNNER = 2;
    private static final int WIDGET_TYPE_UNREAD_SMS = 3;
    private static final int WIDGET_TYPE_GMAIL = 4;
    private static final int WIDGET_TYPE_MISSED_CALLS = 5;
    private static final int WIDGET_TYPE_HEART = 6;
    private static final int WIDGET_TYPE_NONE = 7;

    public static final int WIDGET_TYPE_WATCH = 18;

    /**
     * Shortcut indices arrive through the SHORTCUT_* config keys and are turned into labels and
     * icons by getShortcut. SHORTCUT_NONE, and any value outside 0..10, yields an empty label.
     */
    public static final int SHORTCUT_FLASHLIGHT = 0;
    public static final int SHORTCUT_SETTINGS = 1;
    public static final int SHORTCUT_TRANSLATE = 2;
    public static final int SHORTCUT_DESKCLOCK = 3;
    public static final int SHORTCUT_TIMER = 4;
    public static final int SHORTCUT_MAPS = 5;
    public static final int SHORTCUT_AGENDA = 6;
    public static final int SHORTCUT_HANGOUT = 7;
    public static final int SHORTCUT_STOPWATCH = 8;
    public static final int SHORTCUT_FINDMYPHONE = 9;
    public static final int SHORTCUT_CUSTOM = 10;
    public static final int SHORTCUT_NONE = 11;

    /**
     * Paints are built in init with color, font, alignment and style. Text sizes and stroke widths
     * depend on the surface width, so they are only set in the first surfaceChanged.
     */
    private Paint mTextBatteryPaint;
    private Paint mTouchPaint;
    private Paint mTouchAreasPaint;
    private Paint mNeedlesPaint;
    private Paint mOverNeedlesPaint;
    private Paint mBackgroundPaint;
    private Paint mBackgroundDigitalPaint;
    private Paint mWidgetTextPaint;
    private Paint mWidgetPicPaint;
    private Paint mDatePaint;
    private Paint mTitlePaint;
    private Paint mSecondTitlePaint;
    private Paint mTwelveTipsPaint;
    private Paint mShortcutTextPaint;
    private Paint mShortcutTextLPaint;
    private Paint mDigitalHourPaint;
    private Paint mDigitalSecondPaint;
    private Paint mSecondPaint;
    private Paint mBatteryTickPaint;
    private Paint mBatteryTick2Paint;
    private Paint mMaskCirclePaint;
    private Paint mTickSmallPaint;
    private Paint mTickBigPaint;
    /**
     * Current configured colors. The set*Color methods push them into the paints, and
     * updateUiForKey calls those methods only when a value actually changes.
     */
    private int mDigitalTextColor;
    private int mHoursColors;
    private int mSecondsColors;
    private int mAmbientColor;

    /**
     * Fields without Scaled in their name hold the resource bitmaps loaded in init. The *Scaled
     * versions are built from them in surfaceChanged, and only the scaled ones are drawn.
     */
    private Bitmap mBgBitmap;
    private Bitmap mBg2ScaledBitmap;
    private Bitmap mBgScaledBitmap;
    private Bitmap mBgAmbScaledBitmap;
    private Bitmap mHoursBitmap;
    private Bitmap mMinutesBitmap;
    private Bitmap mHours2Bitmap;
    private Bitmap mMinutes2Bitmap;
    private Bitmap mHoursScaledBitmap;
    private Bitmap mMinutesScaledBitmap;
    private Bitmap mHours2ScaledBitmap;
    private Bitmap mMinutes2ScaledBitmap;
    private Bitmap mLogoBitmap;
    private Bitmap mLogoScaledBitmap;

    private Bitmap mMissedCallsBitmap;
    private Bitmap mHeartBitmap;
    private Bitmap mRunnerBitmap;
    private Bitmap mMessageBitmap;
    private Bitmap mEmailBitmap;
    private Bitmap mPhoneBitmap;
    private Bitmap mWeatherBitmap;
    private Bitmap shcalendarBitmap;
    private Bitmap shclockBitmap;
    private Bitmap shhangoutBitmap;
    private Bitmap shlightBitmap;
    private Bitmap shmapsBitmap;
    private Bitmap shsettingsBitmap;
    private Bitmap shtimerBitmap;
    private Bitmap shtranslateBitmap;
    private Bitmap shshortcutBitmap;
    private Bitmap shstopwatchBitmap;
    private Bitmap shfindmyphoneBitmap;

    private Bitmap mMissedCallsScaledBitmap;
    private Bitmap mHeartScaledBitmap;
    private Bitmap mRunnerScaledBitmap;
    private Bitmap mMessageScaledBitmap;
    private Bitmap mEmailScaledBitmap;
    private Bitmap mPhoneScaledBitmap;
    private Bitmap mWeatherScaledBitmap;
    private Bitmap shcalendarScaledBitmap;
    private Bitmap shclockScaledBitmap;
    private Bitmap shhangoutScaledBitmap;
    private Bitmap shlightScaledBitmap;
    private Bitmap shmapsScaledBitmap;
    private Bitmap shsettingsScaledBitmap;
    private Bitmap shtimerScaledBitmap;
    private Bitmap shtranslateScaledBitmap;
    private Bitmap shshortcutScaledBitmap;
    private Bitmap shstopwatchScaledBitmap;
    private Bitmap shfindmyphoneScaledBitmap;

    private Typeface mDigitFont;
    private Typeface mBatteryFont;
    private Typeface mTitleFont;
    private Typeface mShortcutFont;
    private SurfaceHolder holder;
    /**
     * Last surface size reported by surfaceChanged. The layout treats a width-by-width square as
     * the design area and centres it vertically inside the height.
     */
    private int mHeight;
    private int mWidth;
    private boolean mDebugAmbient = false;
    /**
     * True while a delayed draw is queued, so a burst of tryDrawing calls produces a single frame.
     */
    private boolean mTryDrawing = false;
    private int mWeatherIconIdx = 0;
    private float mWeatherDegree = 0;
    private boolean mWeatherSynched = false;
    private int mStepCount = 0;

    /**
     * Each slot holds a WIDGET_TYPE_* index read by getWidget. By default the centre shows the
     * weather sample and both sides are empty.
     */
    private int mWidgetLeft = WIDGET_TYPE_NONE;
    private int mWidgetCenter = WIDGET_TYPE_WEATHER;
    private int mWidgetRight = WIDGET_TYPE_NONE;

    /**
     * Each corner holds a SHORTCUT_* index. Only its text label is drawn, positioned by corner in
     * drawStuff.
     */
    private int mShortcutTLeft = SHORTCUT_NONE;
    private int mShortcutTRight = SHORTCUT_NONE;
    private int mShortcutBRight = SHORTCUT_NONE;
    private int mShortcutBLeft = SHORTCUT_NONE;


    private boolean mDataReady = false;
    private int mWeatherRefreshRate = 600;
    /**
     * 0 selects the Celsius sample text in getWidget; any other value selects the Fahrenheit one.
     */
    private int mWeatherUnit = 0;
    private int mSmsUnread = 0;
    private int mGmailUnread = 0;
    private int mHeartBeat = 0;
    private int mMissedCalls = 0;
    private boolean mHeartSensorRegistered = false;
    private int mAmbientFull = 0;
    private int mHeartRefreshRate = 60;
    private String mDataSms = "";
    private String mDataCalls = "";
    private String mDataGmail = "";
    private long mLastChargingTime = 0;
    private long mLastChargingWTime = 0;
    private Float mLastChargingPct = Float.valueOf(0);
    private Float mLastChargingWPct = Float.valueOf(0);
    private boolean phoneNotReachable = true;
    private boolean phoneNotReachableRetry = true;
    private long lastUpdateData = -1;
    private long nextUpdateData = 0;
    private long nextUpdateHeartRate = 0;
    private long nextUpdateWeather = 0;
    /**
     * Fractions from 0 to 1 turned into a percentage and a tick count. For example, 0.5 becomes
     * "50%" and 5 lit ticks.
     */
    private float mBatteryLevel = 0.5f;
    private float mBatteryPhoneLevel = 0.5f;
    private boolean mTwelveMode = false;
    private boolean mBigCard = false;
    private boolean mPeekCard = false;
    private boolean mAcceptTapEvents = false;
    private boolean mInteractivActivated = false;
    private boolean mBigCardApplied = false;
    private boolean mPeekCardApplied = false;
    private boolean mFirstApply = true;
    private int mInteractivMode = 2;
    /**
     * Surface width divided by 550, set once in surfaceChanged. Every design coordinate and stroke
     * width is multiplied by it, and it stays 0 until then.
     */
    private float mScale = 0;
    /**
     * Chooses between the circular layout (tick rings, circle mask) and the square one (ticks
     * projected onto the edges, longer hands).
     */
    private boolean mIsRound = true;
    private boolean mLowBitAmbient = false;
    private int mScreenOnOverride = 0;
    private boolean mScreenOnOverrideNeeded = false;

    /**
     * 0 disables the second zone. A value n selects entry n-1 of R.array.timezones, so n must not
     * exceed that array's length.
     */
    private int mSecondTimezone = 0;
    private int mTouchCoordinateX = -1;
    private int mTouchCoordinateY = -1;
    private int mTouchSize = 0;
    private boolean mEuropeanDate = false;
    private String mCurrentTLeftPackageName = "";
    private String mCurrentTRightPackageName = "";
    private String mCurrentBRightPackageName = "";
    private String mCurrentBLeftPackageName = "";
    private boolean mLeadingZero = false;
    private boolean mBrandName = true;
    private boolean mTouchAreas = false;
    private boolean mAmbientDeco = true;
    private boolean mDisplaySecondDots = true;
    /**
     * Title text centred near the top. The logo is placed immediately after its measured width.
     */
    private String mDriverName = "RAPIER";
    /**
     * Index into R.array.bg_arrays. When it changes, mNeedRecycleBg tells generateBackground to
     * drop the current scaled background and rebuild it from this index on the next draw.
     */
    private int mBgIdx = 0;
    private boolean mNeedRecycleBg = false;
    private boolean mNeedles = true;
    private SensorManager mSensorManager;
    private PowerManager.WakeLock mWakeLock;


    /**
     * init runs only outside edit mode, because isInEditMode is true when a layout tool renders
     * the view and would not provide the assets this view loads.
     */
    public PreviewView(Context context) {
        this(context, null);

        if (!this.isInEditMode()) {
            init();
        }
    }

    public PreviewView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);

        if (!this.isInEditMode()) {
            init();
        }
    }

    public PreviewView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        if (!this.isInEditMode()) {
            init();
        }
    }

    /**
     * Loads every bitmap through getDrawable and casts it to BitmapDrawable, so each referenced
     * drawable must be a plain bitmap or the cast throws. It then reads the starting colors,
     * creates the typefaces from assets, configures the paints and attaches the surface callback.
     * Scaling is deferred to surfaceChanged, because the size is not known yet.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private void init() {
        Resources resources = getContext().getResources();
        Drawable phoneDrawable = resources.getDrawable(R.drawable.phone);
        mPhoneBitmap = ((BitmapDrawable) phoneDrawable).getBitmap();
        Drawable runnerDrawable = resources.getDrawable(R.drawable.runner);
        mRunnerBitmap = ((BitmapDrawable) runnerDrawable).getBitmap();
        Drawable heartDrawable = resources.getDrawable(R.drawable.heart);
        mHeartBitmap = ((BitmapDrawable) heartDrawable).getBitmap();
        Drawable missedCallsDrawable = resources.getDrawable(R.drawable.missedcalls);
        mMissedCallsBitmap = ((BitmapDrawable) missedCallsDrawable).getBitmap();
        Drawable emailDrawable = resources.getDrawable(R.drawable.email);
        mEmailBitmap = ((BitmapDrawable) emailDrawable).getBitmap();
        Drawable messageDrawable = resources.getDrawable(R.drawable.message);
        mMessageBitmap = ((BitmapDrawable) messageDrawable).getBitmap();
        Drawable weatherDrawable = resources.getDrawable(R.drawable.w01d);
        mWeatherBitmap = ((BitmapDrawable) weatherDrawable).getBitmap();

        Drawable calendarDrawable = resources.getDrawable(R.drawable.shcalendar);
        shcalendarBitmap = ((BitmapDrawable) calendarDrawable).getBitmap();
        Drawable clockDrawable = resources.getDrawable(R.drawable.shclock);
        shclockBitmap = ((BitmapDrawable) clockDrawable).getBitmap();
        Drawable hangoutDrawable = resources.getDrawable(R.drawable.shhangout);
        shhangoutBitmap = ((BitmapDrawable) hangoutDrawable).getBitmap();
        Drawable lightDrawable = resources.getDrawable(R.drawable.shlight);
        shlightBitmap = ((BitmapDrawable) lightDrawable).getBitmap();
        Drawable mapsDrawable = resources.getDrawable(R.drawable.shmaps);
        shmapsBitmap = ((BitmapDrawable) mapsDrawable).getBitmap();
        Drawable settingsDrawable = resources.getDrawable(R.drawable.shsettings);
        shsettingsBitmap = ((BitmapDrawable) settingsDrawable).getBitmap();
        Drawable timerDrawable = resources.getDrawable(R.drawable.shtimer);
        shtimerBitmap = ((BitmapDrawable) timerDrawable).getBitmap();
        Drawable translateDrawable = resources.getDrawable(R.drawable.shtranslate);
        shtranslateBitmap = ((BitmapDrawable) translateDrawable).getBitmap();
        Drawable shortcutDrawable = resources.getDrawable(R.drawable.shshortcut);
        shshortcutBitmap = ((BitmapDrawable) shortcutDrawable).getBitmap();
        Drawable stopwatchDrawable = resources.getDrawable(R.drawable.shstopwatch);
        shstopwatchBitmap = ((BitmapDrawable) stopwatchDrawable).getBitmap();
        Drawable findMyPhoneDrawable = resources.getDrawable(R.drawable.shfindmyphone);
        shfindmyphoneBitmap = ((BitmapDrawable) findMyPhoneDrawable).getBitmap();

        Drawable backgroundDrawable = resources.getDrawable(R.drawable.bg0);
        mBgBitmap = ((BitmapDrawable) backgroundDrawable).getBitmap();
        Drawable hoursDrawable = resources.getDrawable(R.drawable.hours);
        mHoursBitmap = ((BitmapDrawable) hoursDrawable).getBitmap();
        Drawable hoursDrawable2 = resources.getDrawable(R.drawable.hoursover);
        mHours2Bitmap = ((BitmapDrawable) hoursDrawable2).getBitmap();

        Drawable minutesDrawable = resources.getDrawable(R.drawable.minutes);
        mMinutesBitmap = ((BitmapDrawable) minutesDrawable).getBitmap();
        Drawable minutesDrawable2 = resources.getDrawable(R.drawable.minutesover);
        mMinutes2Bitmap = ((BitmapDrawable) minutesDrawable2).getBitmap();
        Drawable mLogoDrawable = resources.getDrawable(R.drawable.logo);
        mLogoBitmap = ((BitmapDrawable) mLogoDrawable).getBitmap();

        // These resource colors are only the starting values; the config keys handled by
        // updateUiForKey overwrite them later.
        mAmbientColor = resources.getColor(R.color.white900_color_watch_background);
        mInteractiveColor = resources.getColor(R.color.digitalbg);
        mDigitalTextColor = resources.getColor(R.color.digital);
        mHoursColors = resources.getColor(R.color.blue600_color_widgets_center);
        mSecondsColors = resources.getColor(R.color.red600_color_widgets_center);

        mDigitFont = Typeface.createFromAsset(getResources().getAssets(), "e.ttf");
        mBatteryFont = Typeface.createFromAsset(getResources().getAssets(), "Roboto-Black.ttf");
        mShortcutFont = Typeface.createFromAsset(getResources().getAssets(), "Roboto-Bol.ttf");
        mTitleFont = Typeface.createFromAsset(getResources().getAssets(), "NFS_by_JLTV.ttf");

        mBackgroundPaint = new Paint();
        mBackgroundPaint.setAntiAlias(true);

        mBackgroundDigitalPaint = new Paint();
        mBackgroundDigitalPaint.setAntiAlias(true);
        mBackgroundDigitalPaint.setColor(mInteractiveColor);

        mTextBatteryPaint = new Paint();
        mTextBatteryPaint.setStyle(Paint.Style.FILL);
        mTextBatteryPaint.setColor(Color.WHITE);
        mTextBatteryPaint.setAntiAlias(true);
        mTextBatteryPaint.setTypeface(mBatteryFont);
        mTextBatteryPaint.setTextAlign(Paint.Align.RIGHT);


        mTouchPaint = new Paint();
        mTouchPaint.setAntiAlias(true);
        mTouchPaint.setColor(0x55FFFFFF);//transparent white

        mNeedlesPaint = new Paint();
        mNeedlesPaint.setAntiAlias(true);
        mNeedlesPaint.setFilterBitmap(true);
        // LightingColorFilter multiplies each channel by the given color and adds the second one.
        // A white pixel of the hand bitmap therefore becomes exactly mHoursColors, black stays
        // black, and grey gives a darker shade of the same hue.
        mNeedlesPaint.setColorFilter(new LightingColorFilter(mHoursColors, Color.TRANSPARENT));//use same color for r,g and b for bright areas

        mOverNeedlesPaint = new Paint();
        mOverNeedlesPaint.setFilterBitmap(true);

        mTouchAreasPaint = new Paint();
        mTouchAreasPaint.setAntiAlias(true);
        mTouchAreasPaint.setColor(0x5500FF00);//transparent green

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

        // The copy constructor duplicates font, color, style and alignment, so only the alignment
        // needs changing. Text size is applied to both paints separately in surfaceChanged because
        // the copy is made before any size is set.
        mShortcutTextLPaint = new Paint(mShortcutTextPaint);
        mShortcutTextLPaint.setTextAlign(Paint.Align.LEFT);


        mDigitalHourPaint = new Paint();
        mDigitalHourPaint.setStyle(Paint.Style.FILL);
        mDigitalHourPaint.setColor(mDigitalTextColor);
        mDigitalHourPaint.setAntiAlias(true);
        mDigitalHourPaint.setTextAlign(Paint.Align.CENTER);
        mDigitalHourPaint.setTypeface(mDigitFont);

        // Also copied before sizing, so surfaceChanged sets its own, separate seconds text size.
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
        // Tints the white parts of the widget icons to the digital text color, in the same way the
        // hand filter works.
        mWidgetPicPaint.setColorFilter(new LightingColorFilter(mDigitalTextColor, Color.TRANSPARENT));//use same color for r,g and b for bright areas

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

        mSecondTitlePaint = new Paint(mTitlePaint);

        mSecondPaint = new Paint();
        mSecondPaint.setColor(mSecondsColors);
        mSecondPaint.setAntiAlias(true);
        mSecondPaint.setStyle(Paint.Style.FILL);

        mBatteryTickPaint = new Paint();
        mBatteryTickPaint.setColor(Color.WHITE);
        mBatteryTickPaint.setAntiAlias(true);
        mBatteryTickPaint.setStyle(Paint.Style.FILL);

        // The same white tick with alpha 0x3f, about a quarter opacity. It is used for the ten
        // background ticks over which the lit ones are drawn.
        mBatteryTick2Paint = new Paint(mBatteryTickPaint);
        mBatteryTick2Paint.setColor(0x3fffffff);

        // A thick black stroke drawn around the circular face edge. Its width is set later to 48
        // design units, so it covers 24 units on each side of the circle.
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

        // The surface callback is the only trigger for the initial scaling and the first draw;
        // nothing is drawn until the surface reports a size.
        holder = getHolder();

        holder.addCallback(new SurfaceHolder.Callback() {
            @Override
            public void surfaceDestroyed(SurfaceHolder holder) {
                Logger.d("" + holder);
            }

            @Override
            public void surfaceCreated(SurfaceHolder holder) {
                Logger.d("" + holder);
            }

            @Override
            public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
                Logger.d("" + holder);
                Logger.d("width=" + width + "height=" + height);
                // The size is refreshed on every change. The scaled assets below are built only
                // once, so later changes reuse the first mScale with the new width and height.
                mWidth = width;
                mHeight = height;

                if (mWeatherScaledBitmap == null) {
                    // The design grid is 550 units wide. For example, a 320 px wide surface gives
                    // mScale ≈ 0.582, so the coordinate 310 maps to about 180 px.
                    mScale = ((float) width) / 550.f;
                    // Widget and shortcut icons are drawn at half the layout scale. A 100 px icon
                    // on a 320 px surface becomes (int)(100 × 0.582 × 0.5) = 29 px.
                    mWeatherScaledBitmap = Bitmap.createScaledBitmap(mWeatherBitmap, (int) (mWeatherBitmap.getWidth() * mScale * 0.5f), (int) (mWeatherBitmap.getHeight() * mScale * 0.5f), true);
                    mPhoneScaledBitmap = Bitmap.createScaledBitmap(mPhoneBitmap, (int) (mPhoneBitmap.getWidth() * mScale * 0.5f), (int) (mPhoneBitmap.getHeight() * mScale * 0.5f), true);
                    mRunnerScaledBitmap = Bitmap.createScaledBitmap(mRunnerBitmap, (int) (mRunnerBitmap.getWidth() * mScale * 0.5f), (int) (mRunnerBitmap.getHeight() * mScale * 0.5f), true);
                    mEmailScaledBitmap = Bitmap.createScaledBitmap(mEmailBitmap, (int) (mEmailBitmap.getWidth() * mScale * 0.5f), (int) (mEmailBitmap.getHeight() * mScale * 0.5f), true);
                    mMessageScaledBitmap = Bitmap.createScaledBitmap(mMessageBitmap, (int) (mMessageBitmap.getWidth() * mScale * 0.5f), (int) (mMessageBitmap.getHeight() * mScale * 0.5f), true);
                    mHeartScaledBitmap = Bitmap.createScaledBitmap(mHeartBitmap, (int) (mHeartBitmap.getWidth() * mScale * 0.5f), (int) (mHeartBitmap.getHeight() * mScale * 0.5f), true);
                    mMissedCallsScaledBitmap = Bitmap.createScaledBitmap(mMissedCallsBitmap, (int) (mMissedCallsBitmap.getWidth() * mScale * 0.5f), (int) (mMissedCallsBitmap.getHeight() * mScale * 0.5f), true);

                    shcalendarScaledBitmap = Bitmap.createScaledBitmap(shcalendarBitmap, (int) (shcalendarBitmap.getWidth() * mScale * 0.5f), (int) (shcalendarBitmap.getHeight() * mScale * 0.5f), true);
                    shclockScaledBitmap = Bitmap.createScaledBitmap(shclockBitmap, (int) (shclockBitmap.getWidth() * mScale * 0.5f), (int) (shclockBitmap.getHeight() * mScale * 0.5f), true);
                    shhangoutScaledBitmap = Bitmap.createScaledBitmap(shhangoutBitmap, (int) (shhangoutBitmap.getWidth() * mScale * 0.5f), (int) (shhangoutBitmap.getHeight() * mScale * 0.5f), true);
                    shlightScaledBitmap = Bitmap.createScaledBitmap(shlightBitmap, (int) (shlightBitmap.getWidth() * mScale * 0.5f), (int) (shlightBitmap.getHeight() * mScale * 0.5f), true);
                    shmapsScaledBitmap = Bitmap.createScaledBitmap(shmapsBitmap, (int) (shmapsBitmap.getWidth() * mScale * 0.5f), (int) (shmapsBitmap.getHeight() * mScale * 0.5f), true);
                    shsettingsScaledBitmap = Bitmap.createScaledBitmap(shsettingsBitmap, (int) (shsettingsBitmap.getWidth() * mScale * 0.5f), (int) (shsettingsBitmap.getHeight() * mScale * 0.5f), true);
                    shtimerScaledBitmap = Bitmap.createScaledBitmap(shtimerBitmap, (int) (shtimerBitmap.getWidth() * mScale * 0.5f), (int) (shtimerBitmap.getHeight() * mScale * 0.5f), true);
                    shtranslateScaledBitmap = Bitmap.createScaledBitmap(shtranslateBitmap, (int) (shtranslateBitmap.getWidth() * mScale * 0.5f), (int) (shtranslateBitmap.getHeight() * mScale * 0.5f), true);
                    shshortcutScaledBitmap = Bitmap.createScaledBitmap(shshortcutBitmap, (int) (shshortcutBitmap.getWidth() * mScale * 0.5f), (int) (shshortcutBitmap.getHeight() * mScale * 0.5f), true);
                    shfindmyphoneScaledBitmap = Bitmap.createScaledBitmap(shfindmyphoneBitmap, (int) (shfindmyphoneBitmap.getWidth() * mScale * 0.5f), (int) (shfindmyphoneBitmap.getHeight() * mScale * 0.5f), true);
                    shstopwatchScaledBitmap = Bitmap.createScaledBitmap(shstopwatchBitmap, (int) (shstopwatchBitmap.getWidth() * mScale * 0.5f), (int) (shstopwatchBitmap.getHeight() * mScale * 0.5f), true);

                    // The background, hands and logo use the full scale, so they line up with the
                    // 550-unit coordinates used in drawStuff.
                    mBgScaledBitmap = Bitmap.createScaledBitmap(mBgBitmap, (int) (mBgBitmap.getWidth() * mScale), (int) (mBgBitmap.getHeight() * mScale), true);
                    mHoursScaledBitmap = Bitmap.createScaledBitmap(mHoursBitmap, (int) (mHoursBitmap.getWidth() * mScale), (int) (mHoursBitmap.getHeight() * mScale), true);
                    mHours2ScaledBitmap = Bitmap.createScaledBitmap(mHours2Bitmap, (int) (mHours2Bitmap.getWidth() * mScale), (int) (mHours2Bitmap.getHeight() * mScale), true);
                    mMinutesScaledBitmap = Bitmap.createScaledBitmap(mMinutesBitmap, (int) (mMinutesBitmap.getWidth() * mScale), (int) (mMinutesBitmap.getHeight() * mScale), true);
                    mMinutes2ScaledBitmap = Bitmap.createScaledBitmap(mMinutes2Bitmap, (int) (mMinutes2Bitmap.getWidth() * mScale), (int) (mMinutes2Bitmap.getHeight() * mScale), true);
                    mLogoScaledBitmap = Bitmap.createScaledBitmap(mLogoBitmap, (int) (mLogoBitmap.getWidth() * mScale), (int) (mLogoBitmap.getHeight() * mScale), true);

                    mBatteryTickPaint.setStrokeWidth(18f * mScale);
                    mBatteryTick2Paint.setStrokeWidth(18f * mScale);
                    mMaskCirclePaint.setStrokeWidth(48f * mScale);
                    mTickBigPaint.setStrokeWidth(3f * mScale);
                    mTickSmallPaint.setStrokeWidth(1f * mScale);

                    // Text sizes use a separate factor, based on a 320-unit reference width
                    // applied to the dimension resources. A 320 px surface keeps those sizes
                    // unchanged, and a 480 px one makes them 1.5 times larger.
                    float ratio = (float) width / 320.0f;
                    Logger.d("ratio = " + ratio);
                    mTextBatteryPaint.setTextSize(getResources().getDimension(R.dimen.mTextBatteryPaint) * ratio);
                    mDigitalHourPaint.setTextSize(getResources().getDimension(R.dimen.mDigitalHourPaint) * ratio);
                    mDigitalSecondPaint.setTextSize(getResources().getDimension(R.dimen.mDigitalSecondPaint) * ratio);
                    mTwelveTipsPaint.setTextSize(getResources().getDimension(R.dimen.mTwelveTipsPaint) * ratio);
                    mDatePaint.setTextSize(getResources().getDimension(R.dimen.mDatePaint) * ratio);
                    mWidgetTextPaint.setTextSize(getResources().getDimension(R.dimen.mWidgetTextPaint) * ratio);
                    mShortcutTextPaint.setTextSize(getResources().getDimension(R.dimen.mShortcutTextPaint) * ratio);
                    mShortcutTextLPaint.setTextSize(getResources().getDimension(R.dimen.mShortcutTextPaint) * ratio);
                    mTitlePaint.setTextSize(getResources().getDimension(R.dimen.mTitlePaint) * ratio);
                    mSecondTitlePaint.setTextSize(getResources().getDimension(R.dimen.mSecondTitlePaint) * ratio);

                    // The overlay is loaded here rather than in init; only its scaled copy is
                    // kept, in mBg2ScaledBitmap.
                    Drawable backgroundDrawable = getResources().getDrawable(R.drawable.overlayround);
                    Bitmap mBgOverlayBitmap = ((BitmapDrawable) backgroundDrawable).getBitmap();
                    mBg2ScaledBitmap = Bitmap.createScaledBitmap(mBgOverlayBitmap, (int) (mBgOverlayBitmap.getWidth() * mScale), (int) (mBgOverlayBitmap.getHeight() * mScale), true);

                    mSecondPaint.setStrokeWidth(22f * mScale);
                }

                // A redraw is scheduled on every size change, not just the first one.
                tryDrawing();
            }
        });
    }

    /**
     * Result holder shared by getWidget and getShortcut. A null icon tells drawStuff to skip a
     * widget; isCustomShortcut is set only for SHORTCUT_CUSTOM.
     */
    private class WidgetInfo {
        public String text;
        public Bitmap icon;
        public boolean isCustomShortcut = false;
    }

    /**
     * Maps a corner's shortcut index to a fixed label and its scaled icon. SHORTCUT_CUSTOM gives
     * the "CUSTOM" label with no icon, and unknown indices fall to the empty default. Icons are
     * null until surfaceChanged has scaled them.
     */
    private WidgetInfo getShortcut(int idx, String shCustomPackageName) {
        WidgetInfo info = new WidgetInfo();
        switch (idx) {
            case SHORTCUT_CUSTOM:
                info.text = "CUSTOM";
                info.isCustomShortcut = true;
                info.icon = null;
                break;
            case SHORTCUT_FLASHLIGHT:
                info.text = "FLASH";
                info.icon = shlightScaledBitmap;
                break;
            case SHORTCUT_SETTINGS:
                info.text = "SETTINGS";
                info.icon = shsettingsScaledBitmap;
                break;
            case SHORTCUT_TRANSLATE:
                info.text = "TRANSLATE";
                info.icon = shtranslateScaledBitmap;
                break;
            case SHORTCUT_DESKCLOCK:
                info.text = "DESKCLOCK";
                info.icon = shclockScaledBitmap;
                break;
            case SHORTCUT_TIMER:
                info.text = "TIMER";
                info.icon = shtimerScaledBitmap;
                break;
            case SHORTCUT_MAPS:
                info.text = "MAPS";
                info.icon = shmapsScaledBitmap;
                break;
            case SHORTCUT_AGENDA:
                info.text = "CALENDAR";
                info.icon = shcalendarScaledBitmap;
                break;
            case SHORTCUT_HANGOUT:
                info.text = "HANGOUT";
                info.icon = shhangoutScaledBitmap;
                break;
            case SHORTCUT_STOPWATCH:
                info.text = "STOPW";
                info.icon = shstopwatchScaledBitmap;
                break;
            case SHORTCUT_FINDMYPHONE:
                info.text = "FIND.PHONE";
                info.icon = shfindmyphoneScaledBitmap;
                break;
            case SHORTCUT_NONE:
            default:
                info.text = "";
                info.icon = null;
                break;
        }
        return info;
    }


    /**
     * Returns fixed sample text plus the scaled icon for a widget type, so the preview shows
     * plausible values without live data. WIDGET_TYPE_NONE and unknown indices give a null icon,
     * which makes drawStuff skip that slot entirely.
     */
    private WidgetInfo getWidget(int idx) {
        WidgetInfo info = new WidgetInfo();
        switch (idx) {
            case WIDGET_TYPE_WEATHER:
                if (mWeatherUnit == 0) {
                    info.text = "22C";
                } else {
                    info.text = "72F";
                }
                info.icon = mWeatherScaledBitmap;
                break;
            case WIDGET_TYPE_MOBILE:
                info.text = "50%";
                info.icon = mPhoneScaledBitmap;
                break;
            case WIDGET_TYPE_RUNNER:
                info.text = "2567";
                info.icon = mRunnerScaledBitmap;
                break;
            case WIDGET_TYPE_UNREAD_SMS:
                info.text = "5";
                info.icon = mMessageScaledBitmap;
                break;
            case WIDGET_TYPE_GMAIL:
                info.text = "5";
                info.icon = mEmailScaledBitmap;
                break;
            case WIDGET_TYPE_MISSED_CALLS:
                info.text = "2";
                info.icon = mMissedCallsScaledBitmap;
                break;
            case WIDGET_TYPE_HEART:
                info.text = "79";
                info.icon = mHeartScaledBitmap;
                break;
            case WIDGET_TYPE_NONE:
            default:
                info.text = "";
                info.icon = null;
                break;
        }
        return info;
    }

    /**
     * Adds up the per-character advance widths to get the rendered width of the string in the
     * paint's current font and size. An empty string gives 0.
     */
    private float getWidthFromString(String str, Paint p) {
        float[] widths = new float[str.length()];
        p.getTextWidths(str, widths);
        float tWidth = 0;
        for (int i = 0; i < widths.length; i++) {
            tWidth += widths[i];
        }
        return tWidth;
    }

    /**
     * Composes one frame from back to front; the order matters because later layers cover earlier
     * ones. The displayed time is fixed at 22:09:38, while the date and the second-zone time come
     * from the real clock. Every position is a 550-grid coordinate times mScale, shifted down by
     * topLimit.
     */
    protected void drawStuff(Canvas canvas) {
        Logger.d("" + canvas);
        float mCircleWidth = mWidth;
        float mSize = mWidth;
        float mCenterX = ((float) mWidth) / 2.0f;
        float mCenterY = ((float) mHeight) / 2.0f;
        // Offset that centres the square design area vertically. For example, height 400 and width
        // 320 give 40; a surface wider than it is tall gives a negative offset.
        int topLimit = (mHeight - mWidth) / 2;
        boolean mInAmbientMode = false;//for preview always not in ambient mode
        boolean mLowBitAmbient = true;
        boolean isRound = mIsRound;//use prefs

        TimeZone timeZone = null;

        // fixed time shown in the preview
        int hour24 = 22;
        int minute = 9;
        int sec = 38;

        // With mInAmbientMode fixed to false, the first branch always runs, so the interactive
        // background is drawn.
        if (!mInAmbientMode || (mInAmbientMode && !mLowBitAmbient)) {
            generateBackground(true, canvas);
        } else {
            generateBackground((mAmbientFull == 2), canvas);
        }

        //BATTERY
        int batLevelScale = (int) (mBatteryLevel * 100);
        // Integer division turns the percentage into whole tenths. For example, 0.57 becomes 57%
        // and 5 ticks, and a level of 1.0 becomes 10 ticks.
        int batLevel = batLevelScale / 10;

        for (int i = 0; i < batLevel; i++) {
            // Tick i sits 8 units higher than tick i-1 and each tick is 6 units tall, so the watch
            // gauge grows upward from y = 252–258, leaving 2-unit gaps between ticks.
            RectF r = new RectF(112f * mScale, 252f * mScale + (float) topLimit - i * 8 * mScale, 126f * mScale, 258f * mScale + (float) topLimit - i * 8 * mScale);
            canvas.drawRect(r, mBatteryTickPaint);
        }
        // Right-aligned at x = 110, so the label ends just before the tick column that starts at x
        // = 112.
        canvas.drawText(batLevelScale + "%", 110f * mScale, 258f * mScale + (float) topLimit, mTextBatteryPaint);

        if (!mInAmbientMode || mAmbientFull != 0) {
            batLevelScale = (int) (mBatteryPhoneLevel * 100);
            batLevel = batLevelScale / 10;

            for (int i = 0; i < batLevel; i++) {
                // The phone gauge mirrors the watch one: its ticks start at y = 293 and grow
                // downward by 8 units each.
                RectF r = new RectF(112f * mScale, 293f * mScale + (float) topLimit + i * 8 * mScale, 126f * mScale, 299f * mScale + (float) topLimit + i * 8 * mScale);
                canvas.drawRect(r, mBatteryTickPaint);
            }
            canvas.drawText(batLevelScale + "%", 110f * mScale, 310f * mScale + (float) topLimit, mTextBatteryPaint);
        }
        //DATE+SECOND TIME or AP/PM
        String strHourMinute;
        String strHour2Minute;
        int printHour = hour24;
        int printMinute = minute;
        float digit2widthTotal;

        String HOUR24 = "%d:%02d";
        // The leading-zero option pads the hour. For 9:05 the pattern gives "09:05" instead of
        // "9:05".
        if (mLeadingZero) {
            HOUR24 = "%02d:%02d";
        }

        if (mTwelveMode) {
            // 12-hour conversion: hour 0 shows as 12, hours 13–23 lose 12, and hours 1–12 are
            // kept. With the fixed hour 22 this gives "10:09" and the PM marker.
            if (hour24 == 0) {
                printHour = 12;
            } else if (printHour > 12) {
                printHour = printHour - 12;
            }
            strHourMinute = String.format(HOUR24, printHour, printMinute);
            // The hour text is centre-aligned, so its width is needed to place the seconds right
            // after its right edge.
            digit2widthTotal = getWidthFromString(strHourMinute, mDigitalHourPaint);

            if (hour24 < 12) {
                canvas.drawText("AM", 146f * mScale, 230f * mScale + (float) topLimit, mTwelveTipsPaint);
            } else {
                canvas.drawText("PM", 146f * mScale, 230f * mScale + (float) topLimit, mTwelveTipsPaint);
            }
        } else {
            String HOUR2 = "%d:%02d";
            if (mLeadingZero) {
                HOUR2 = "%02d:%02d";
            }
            strHourMinute = String.format(HOUR2, printHour, printMinute);
            digit2widthTotal = getWidthFromString(strHourMinute, mDigitalHourPaint);
        }

        // Centred on x = 310, so the right edge of the string is at 310 × mScale +
        // digit2widthTotal / 2.
        canvas.drawText(strHourMinute, 310f * mScale, 284f * mScale + (float) topLimit, mDigitalHourPaint);

        if (!mInAmbientMode) {
            String strSecond = String.format("%02d", sec);
            // Left-aligned 5 units after that right edge. For example, on a 320 px surface with an
            // 80 px wide time, the seconds start at about 180.4 + 40 + 2.9 ≈ 223 px.
            canvas.drawText(strSecond, 310f * mScale + digit2widthTotal / 2 + 5f * mScale, 284f * mScale + (float) topLimit, mDigitalSecondPaint);
        }

        //EXTRA TIME ZONE
        if (mSecondTimezone != 0) {
            // The index is shifted by one because 0 means no second zone.
            String[] timezones = getResources().getStringArray(R.array.timezones);
            timeZone = TimeZone.getTimeZone(timezones[mSecondTimezone - 1]);
            // The second zone shows the current real time in that zone, not the fixed preview
            // time. It overwrites printHour/printMinute, which the main time has already used
            // by this point.
            Calendar c = Calendar.getInstance(timeZone);
            printHour = c.get(Calendar.HOUR_OF_DAY);
            printMinute = c.get(Calendar.MINUTE);
        }

        //DATE
        String strdateshort = getWatchDate().toUpperCase();
        if (timeZone != null) {
            // The second zone always uses the 24-hour pattern, because HOUR_OF_DAY gives 0–23 and
            // no 12-hour conversion is applied here.
            strHour2Minute = String.format(HOUR24, printHour, printMinute);
            canvas.drawText(strdateshort + "  |  " + strHour2Minute, 322f * mScale, 202f * mScale + (float) topLimit, mDatePaint);
        } else {
            canvas.drawText(strdateshort, 322f * mScale, 202f * mScale + (float) topLimit, mDatePaint);
        }

        //WIDGETS
        if (!mInAmbientMode || mAmbientFull != 0) {
            // Widgets sit at x = 436 (right), 310 (centre) and 182 (left) on a common row at y =
            // 345. Each icon is centred 20 units above that row, and its text baseline is 30 units
            // below it.
            float pic1x = 436f * mScale;
            float pic1y = 345f * mScale + (float) topLimit;
            WidgetInfo tWidget;
            tWidget = getWidget(mWidgetRight);

            if (tWidget.icon != null) {
                // The half-width and half-height offsets centre the icon on its point, whatever
                // the icon's scaled size.
                canvas.drawBitmap(tWidget.icon, pic1x - tWidget.icon.getWidth() / 2, pic1y - 20f * mScale - tWidget.icon.getHeight() / 2, mWidgetPicPaint);
                canvas.drawText(tWidget.text, pic1x, pic1y + 30f * mScale, mWidgetTextPaint);
            }

            pic1x = 310f * mScale;
            pic1y = 345f * mScale + (float) topLimit;
            tWidget = getWidget(mWidgetCenter);

            if (tWidget.icon != null) {
                canvas.drawBitmap(tWidget.icon, pic1x - tWidget.icon.getWidth() / 2, pic1y - 20f * mScale - tWidget.icon.getHeight() / 2, mWidgetPicPaint);
                canvas.drawText(tWidget.text, pic1x, pic1y + 30f * mScale, mWidgetTextPaint);
            }

            pic1x = 182f * mScale;
            pic1y = 345f * mScale + (float) topLimit;
            tWidget = getWidget(mWidgetLeft);

            if (tWidget.icon != null) {
                canvas.drawBitmap(tWidget.icon, pic1x - tWidget.icon.getWidth() / 2, pic1y - 20f * mScale - tWidget.icon.getHeight() / 2, mWidgetPicPaint);
                canvas.drawText(tWidget.text, pic1x, pic1y + 30f * mScale, mWidgetTextPaint);
            }
        }

        //SHORTCUTS

        if (!mInAmbientMode || mAmbientFull == 2) {
            WidgetInfo tWidget;//only the shortcut text is drawn
            tWidget = getShortcut(mShortcutTLeft, mCurrentTLeftPackageName);
            // Left-corner labels are left-aligned at x = 136 so they grow rightward. The
            // right-corner labels below are right-aligned at x = 398 so they grow leftward,
            // keeping both clear of the centre.
            canvas.drawText(tWidget.text.toUpperCase(), 136f * mScale, 160f * mScale + (float) topLimit, mShortcutTextLPaint);

            tWidget = getShortcut(mShortcutBLeft, mCurrentBLeftPackageName);
            canvas.drawText(tWidget.text.toUpperCase(), 136f * mScale, 404f * mScale + (float) topLimit, mShortcutTextLPaint);

            tWidget = getShortcut(mShortcutBRight, mCurrentBRightPackageName);
            canvas.drawText(tWidget.text.toUpperCase(), 398f * mScale, 404f * mScale + (float) topLimit, mShortcutTextPaint);

            tWidget = getShortcut(mShortcutTRight, mCurrentTRightPackageName);
            canvas.drawText(tWidget.text.toUpperCase(), 398f * mScale, 160f * mScale + (float) topLimit, mShortcutTextPaint);
        }

        //SECONDS
        if (mDisplaySecondDots && (!mInAmbientMode || mAmbientFull == 2)) {
            // Dots with an index up to this value are lit. With sec = 38, indices 0 to 38 light
            // up, which is 39 dots.
            int lastLitSecond = sec;
            if (mInAmbientMode) {
                lastLitSecond = 60;
            }

            if (mIsRound) {
                // Each dot is a short radial line between 6 and 16 units inside the half-width, so
                // it lies outside the ring drawn by printTick.
                float innerTickRadiusSec = mCenterX - 6 * mScale;
                float outerTickRadiusSec = mCenterX - 16 * mScale;
                for (int tickIndex = 0; tickIndex < 60; tickIndex++) {
                    // Index 0 points straight up. With sin on x and cos subtracted from y,
                    // positive angles run clockwise, one dot per 6°.
                    float tickRot = (float) (tickIndex * Math.PI * 2 / 60);
                    float cos = (float) Math.cos(tickRot);
                    float sin = (float) Math.sin(tickRot);
                    if (tickIndex <= lastLitSecond) {
                        canvas.drawLine(
                                mCenterX + sin * innerTickRadiusSec,
                                mCenterY - innerTickRadiusSec * cos,
                                mCenterX + sin * outerTickRadiusSec,
                                mCenterY - outerTickRadiusSec * cos,
                                mSecondPaint);
                    }
                }
            } else {
                // On a square face, each side carries 15 segments laid along the edge line at 8
                // units from the edge, and the canvas is rotated 90° clockwise between sides.
                float outerTickRadiusSec = mCenterY - 8 * mScale;
                canvas.save();
                // Starting at 53 makes the top side cover indices 53–59 and 0–7. Index 60 (j = 0)
                // falls on the top centre, and taking the index modulo 60 maps it to 0.
                int tickIndex = 53;
                for (int i = 0; i < 4; i++) {
                    for (int j = -7; j < 8; j++) {
                        if (tickIndex % 60 <= lastLitSecond) {
                            // A segment spans half a step on either side of step j, projected onto
                            // the horizontal edge with tan. At j = 7 the angle is 45°, so the
                            // side's segments end near its corners.
                            float tickRot = (float) ((j - 0.5f) * Math.PI * 2 / 60);
                            float x1 = (float) Math.tan(tickRot) * outerTickRadiusSec;
                            float tickRot2 = (float) ((j + 0.5f) * Math.PI * 2 / 60);
                            float x2 = (float) Math.tan(tickRot2) * outerTickRadiusSec;
                            // Each end is pulled in by 4 units so that neighbouring segments leave
                            // a visible gap.
                            canvas.drawLine(mCenterX + x1 + 4 * mScale, mCenterY - outerTickRadiusSec, mCenterX + x2 - 4 * mScale, mCenterY - outerTickRadiusSec, mSecondPaint);
                        }
                        tickIndex++;
                    }
                    // The rotation is cumulative, so after four rotations the canvas is back at
                    // 0°; restore also undoes it.
                    canvas.rotate(90.0f, mCenterX, mCenterY);
                }
                canvas.restore();
            }
        }

        //NEEDLES
        if (mNeedles) {
            // The hour part is the literal 10, so the hand does not follow hour24; only the minute
            // moves it. With minute 9, the angle is (10 + 9/60) × 30 = 304.5°.
            float angle =  (10 + (float) minute / 60.0f) * 30.0f;

            float radius;
            if (isRound) {
                radius = mCenterX - 22f * mScale;
            } else {
                // angle folded into [-45, 45] to reach the square border
                float foldedAngle = angle % 90.0f;
                if (foldedAngle > 45.0f) {
                    foldedAngle -= 90.0f;
                }
                // On a square face the hand grows to reach the border: radius = base /
                // cos(folded angle). At 304.5° the folded angle is 34.5°, so radius ≈ 1.21 × base.
                // At 45° radius reaches √2 × base.
                radius = (float) (((mCenterX - 22f * mScale) / Math.cos(Math.toRadians(foldedAngle))));
            }

            canvas.save();
            // The hand bitmaps are drawn pointing up, and the canvas rotation around the centre
            // turns them to the angle.
            canvas.rotate(angle, mCenterX, mCenterY);
            // The bitmap's top edge is placed radius above the centre before the rotation, so its
            // tip ends at that radius along the rotated direction.
            canvas.drawBitmap(mHoursScaledBitmap, mCenterX - mHoursScaledBitmap.getWidth() / 2, mCenterY - radius, mNeedlesPaint);
            // The overlay bitmap is drawn without a tint over the tinted hand. Its x offset reuses
            // the base hand's width so both left edges line up.
            if (!mInAmbientMode || mAmbientFull == 2)
                canvas.drawBitmap(mHours2ScaledBitmap, mCenterX - mHoursScaledBitmap.getWidth() / 2, mCenterY - radius, mOverNeedlesPaint);
            canvas.restore();

            // Each minute is 6° and the seconds add a fraction of one. With 9:38, the angle is
            // (38/60 + 9) × 6 = 57.8°.
            angle = (((float) sec / 60.0f) + minute) * 6f;

            if (isRound) {
                radius = mCenterX - 22f * mScale;
            } else {
                // 57.8° folds to 57.8 − 90 = −32.2°, and cos of that is about 0.846, so the minute
                // hand is about 1.18 times the round-face length.
                float foldedAngle = angle % 90.0f;
                if (foldedAngle > 45.0f) {
                    foldedAngle -= 90.0f;
                }
                radius = (float) (((mCenterX - 22f * mScale) / Math.cos(Math.toRadians(foldedAngle))));
            }
            canvas.save();
            canvas.rotate(angle, mCenterX, mCenterY);
            canvas.drawBitmap(mMinutesScaledBitmap, mCenterX - mMinutesScaledBitmap.getWidth() / 2, mCenterY - radius, mNeedlesPaint);
            if (!mInAmbientMode || mAmbientFull == 2)
                canvas.drawBitmap(mMinutes2ScaledBitmap, mCenterX - mMinutesScaledBitmap.getWidth() / 2, mCenterY - radius, mOverNeedlesPaint);
            canvas.restore();
        }
    }


    /**
     * Builds the short date from the current date in the default locale and time zone: abbreviated
     * day, abbreviated month and day of month, as "day, month n". The European option reorders it
     * to "day n month". drawStuff uppercases the result.
     */
    private String getWatchDate() {
        SimpleDateFormat sdf = new SimpleDateFormat("EEE");
        SimpleDateFormat sdf2 = new SimpleDateFormat("MMM");
        SimpleDateFormat sdf3 = new SimpleDateFormat("d");
        Date d = new Date();
        String dayOfTheWeek = sdf.format(d);
        String MonthOfTheYear = sdf2.format(d);
        String DayOfTheMonth = sdf3.format(d);
        String strdateshort = dayOfTheWeek + ", " + MonthOfTheYear + " " + DayOfTheMonth;
        if (mEuropeanDate) {
            strdateshort = dayOfTheWeek + " " + DayOfTheMonth + " " + MonthOfTheYear;
        }
        return strdateshort;
    }

    /**
     * Paints the static layer beneath the dynamic content. The scaled background bitmap is cached
     * in mBgScaledBitmap and rebuilt only when it is null or flagged for recycling.
     */
    private void generateBackground(boolean interactiveMode, Canvas canvas) {
        float mCircleWidth = mWidth;
        int mSize = mWidth;
        int topLimit = (mHeight - mWidth) / 2;
        float mCenterX = ((float) mWidth) / 2.0f;
        float mCenterY = ((float) mHeight) / 2.0f;

        // Recycling frees the old pixels before the replacement is built, and setting the field to
        // null forces the rebuild below.
        if (mNeedRecycleBg) {
            if (mBgScaledBitmap != null) {
                mBgScaledBitmap.recycle();
            }
            mBgScaledBitmap = null;
            mNeedRecycleBg = false;
        }

        if (mBgScaledBitmap == null) {
            // The TypedArray is recycled right after the drawable is read, as the resource API
            // requires; the BitmapDrawable stays usable after that.
            TypedArray typedArray = getResources().obtainTypedArray(R.array.bg_arrays);
            BitmapDrawable curBgDrawable = (BitmapDrawable) typedArray.getDrawable(mBgIdx);
            typedArray.recycle();
            Bitmap curBgBitmap = curBgDrawable.getBitmap();
            mBgScaledBitmap = Bitmap.createScaledBitmap(curBgBitmap, (int) (curBgBitmap.getWidth() * mScale), (int) (curBgBitmap.getHeight() * mScale), true);
        }

        // The whole canvas is first filled with mBackgroundPaint, which has no color set and so
        // uses the default black. This clears anything from earlier frames, including the bands
        // above and below the square area.
        canvas.drawRect(0, 0, canvas.getWidth(), canvas.getHeight(), mBackgroundPaint);

            // The digital panel rectangle goes down first and the background bitmap on top of it,
            // so the panel color only shows where the bitmap is transparent.
            if (interactiveMode || mAmbientFull == 2) {
                //DIGITAL BG
                canvas.drawRect(mScale * 121f, (float) topLimit + mScale * 148f, mScale * 528f, (float) topLimit + mScale * 382f, mBackgroundDigitalPaint);
                // BG
                canvas.drawBitmap(mBgScaledBitmap, 0, 0 + topLimit, null);

                //TRANSPARENT TO BLACK
                if (mIsRound) {
                    // Radius mSize/2 puts the stroke's centre on the face edge, hiding the bitmap
                    // corners outside the circle.
                    canvas.drawCircle(mCenterX, mCenterY, mSize / 2, mMaskCirclePaint);
                }

                //TOP
                canvas.drawBitmap(mBg2ScaledBitmap, 0, 0 + topLimit, null);

                //DASHES
                canvas.drawText("---------------------------", 325f * mScale, 306f * mScale + (float) topLimit, mDatePaint);

                // Centre-aligned title at x = mCenterX. The next two lines place the logo's left
                // edge at the title's right edge and its bottom on the title baseline at y = 114.
                canvas.drawText(mDriverName, mCenterX, 114f * mScale + (float) topLimit, mTitlePaint);

                float tWidth = getWidthFromString(mDriverName, mTitlePaint);

                canvas.drawBitmap(mLogoScaledBitmap, tWidth / 2 + mCenterX, 114f * mScale + (float) topLimit - mLogoScaledBitmap.getHeight(), null);

                if (mBrandName) {
                    canvas.drawText("by THEMA", 310f * mScale, 134f * mScale + (float) topLimit, mSecondTitlePaint);
                }
                //BATTERY
                for (int i = 0; i < 10; i++) {
                    // Ten dim ticks per gauge at the same positions drawStuff uses, so unlit ticks
                    // show as faint slots under the bright ones.
                    RectF r = new RectF(112f * mScale, 252f * mScale + (float) topLimit - i * 8 * mScale, 126f * mScale, 258f * mScale + (float) topLimit - i * 8 * mScale);
                    canvas.drawRect(r, mBatteryTick2Paint);
                }
                for (int i = 0; i < 10; i++) {
                    RectF r = new RectF(112f * mScale, 293f * mScale + (float) topLimit + i * 8 * mScale, 126f * mScale, 299f * mScale + (float) topLimit + i * 8 * mScale);
                    canvas.drawRect(r, mBatteryTick2Paint);
                }

                //SECONDS TICKS
                printTick(canvas);
            } else if (mAmbientDeco) {
                // Only reached when interactiveMode is false and mAmbientFull is not 2; drawStuff
                // in this class always passes true.
                canvas.drawBitmap(mBgAmbScaledBitmap, 0f, 0f, mWidgetPicPaint);
                printTick(canvas);
        }
    }

    /**
     * Draws the fixed minute ring that sits inside the second dots. Indices 10 to 20 inclusive are
     * skipped on both face shapes, leaving a gap on the right side between 60° and 120°.
     */
    private void printTick(Canvas canvas) {
        //SECONDS TICKS
        float mCenterX = ((float) mWidth) / 2.0f;
        float mCenterY = ((float) mHeight) / 2.0f;
        if (mIsRound) {

            float innerTickRadius = mCenterX - 50 * mScale;
            float innerTickRadiusSec = mCenterX - 42 * mScale;
            float outerTickRadius = mCenterX - 33 * mScale;
            for (int tickIndex = 0; tickIndex < 60; tickIndex++) {
                // Indices 10 to 20 lie between 60° and 120° clockwise from the top, which is the
                // right-hand part of the ring.
                if (tickIndex < 10 || tickIndex > 20) {
                    float tickRot = (float) (tickIndex * Math.PI * 2 / 60);
                    float cos = (float) Math.cos(tickRot);
                    float sin = (float) Math.sin(tickRot);
                    float x1 = sin * outerTickRadius;
                    float y1 = cos * outerTickRadius;
                    // Every fifth index gets a big tick from 50 to 33 units inside the edge; the
                    // others start at 42 units, so they are shorter.
                    if (tickIndex % 5 == 0) {
                        float x0 = sin * innerTickRadius;
                        float y0 = cos * innerTickRadius;
                        canvas.drawLine(mCenterX + x0, mCenterY - y0, mCenterX + x1, mCenterY - y1, mTickBigPaint);
                    } else {
                        float x0 = sin * innerTickRadiusSec;
                        float y0 = cos * innerTickRadiusSec;
                        canvas.drawLine(mCenterX + x0, mCenterY - y0, mCenterX + x1, mCenterY - y1, mTickSmallPaint);
                    }
                }
            }
        } else {
            float innerTickRadius = mCenterY - 42 * mScale;
            float outerTickRadius = mCenterY - 25 * mScale;
            float innerTickRadiusSec = mCenterY - 34 * mScale;
            canvas.save();

            // Same side-by-side walk as the second dots: 53 puts index 0 at j = 0 on the top side,
            // and each side is rotated 90° after the previous one.
            int tickIndex = 53;
            for (int i = 0; i < 4; i++) {
                for (int j = -7; j < 8; j++) {
                    if (tickIndex % 60 < 10 || tickIndex % 60 > 20) {
                        float tickRot = (float) (j * Math.PI * 2 / 60);
                        float x1 = (float) Math.tan(tickRot) * outerTickRadius;
                        float y1 = outerTickRadius;
                        // The index equals 60 + j + 15 × i, and both 60 and 15 are multiples of 5,
                        // so j % 5 == 0 picks exactly the indices divisible by 5, including j =
                        // −5.
                        if (j % 5 == 0) {
                            float x0 = (float) Math.tan(tickRot) * innerTickRadius;
                            float y0 = innerTickRadius;
                            canvas.drawLine(mCenterX + x1, mCenterY - y1, mCenterX + x0, mCenterY - y0, mTickBigPaint);
                        } else {
                            float x0 = (float) Math.tan(tickRot) * innerTickRadiusSec;
                            float y0 = innerTickRadiusSec;
                            canvas.drawLine(mCenterX + x1, mCenterY - y1, mCenterX + x0, mCenterY - y0, mTickSmallPaint);
                        }
                    }
                    tickIndex++;
                }
                canvas.rotate(90.0f, mCenterX, mCenterY);
            }

            canvas.restore();
        }
    }

    /**
     * Schedules one draw 100 ms later and ignores any further call until it runs. This merges
     * rapid setting changes into a single frame.
     */
    public void tryDrawing() {
        if (!mTryDrawing) {
            mTryDrawing = true;
            // The Handler binds to the calling thread's Looper, so tryDrawing must be called from
            // a thread that has one, such as the UI thread.
            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // lockCanvas returns null when the surface is not available. In that case the
                    // frame is skipped, but the flag is still cleared so that a later call can
                    // retry.
                    Canvas c = holder.lockCanvas(null);
                    if (c != null) {
                        drawStuff(c);
                        holder.unlockCanvasAndPost(c);
                    }
                    mTryDrawing = false;
                }
            }, 100);
        }
    }


    /**
     * Replaces the hand tint filter. With mDebugAmbient false it uses mHoursColors, which is why
     * updateUiForKey calls this after changing that field.
     */
    private void setHoursColor() {
        if (mDebugAmbient) {
            mNeedlesPaint.setColorFilter(new LightingColorFilter(mAmbientColor, Color.TRANSPARENT));
        } else {
            mNeedlesPaint.setColorFilter(new LightingColorFilter(mHoursColors, Color.TRANSPARENT));
        }

    }

    /**
     * Applies the seconds color to the second dots and the big ticks. The small ticks go back to
     * white outside the ambient debug mode.
     */
    private void setSecondsColor() {
        if (mDebugAmbient) {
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
     * Reapplies the digital text color to every text paint that uses it, and rebuilds the widget
     * icon tint so that icons and their labels match.
     */
    private void setDigitalTextColor() {
        if (mDebugAmbient) {
            mDigitalHourPaint.setColor(mAmbientColor);
            mDigitalSecondPaint.setColor(mAmbientColor);
            mTwelveTipsPaint.setColor(mAmbientColor);
            mDatePaint.setColor(mAmbientColor);
            mWidgetTextPaint.setColor(mAmbientColor);

            mWidgetPicPaint.setColorFilter(new LightingColorFilter(mAmbientColor, Color.TRANSPARENT));
        } else {
            mDigitalHourPaint.setColor(mDigitalTextColor);
            mDigitalSecondPaint.setColor(mDigitalTextColor);
            mTwelveTipsPaint.setColor(mDigitalTextColor);
            mDatePaint.setColor(mDigitalTextColor);
            mWidgetTextPaint.setColor(mDigitalTextColor);

            mWidgetPicPaint.setColorFilter(new LightingColorFilter(mDigitalTextColor, Color.TRANSPARENT));

        }
    }


    /**
     * The panel turns black in ambient debug mode; otherwise it uses the configured
     * mInteractiveColor.
     */
    private void setBgColor() {
        if (mDebugAmbient) {
            mBackgroundDigitalPaint.setColor(Color.BLACK);
        } else {
            mBackgroundDigitalPaint.setColor(mInteractiveColor);
        }
    }

    /**
     * Handles string settings. Only DRIVER_NAME is recognised; it replaces the title and triggers
     * a redraw. configKey must not be null, and the return value tells the caller whether the key
     * was recognised.
     */
    public boolean updateUiForKey(String configKey, String value) {
        boolean hasBeenUpdated = false;
        if (configKey.equals("DRIVER_NAME")) {
            mDriverName = value;
            hasBeenUpdated = true;
        } else {
            Logger.w("Ignoring unknown config key: " + configKey);
        }
        if (hasBeenUpdated) {
            tryDrawing();
        }
        return hasBeenUpdated;
    }

    /**
     * Handles integer settings by key. Every recognised key returns true and schedules a redraw,
     * even when the value is unchanged. Unknown keys are logged, change nothing and return false.
     */
    public boolean updateUiForKey(String configKey, int value) {
        boolean hasBeenUpdated = false;
        if (configKey.equals("BACKGROUND_IDX")) {
            // Only a real change flags the background for rebuilding. The actual reload happens
            // lazily in generateBackground during the next draw.
            if (mBgIdx != value) {
                mBgIdx = value;
                mNeedRecycleBg = true;
                Logger.d("Update Bg");
            }
            hasBeenUpdated = true;
        } else if (configKey.equals("BG_COLOR")) {
            // Colors are compared before reapplying, so repeating the same color leaves the paints
            // untouched.
            if (value != mInteractiveColor) {
                Logger.d("mInteractiveColor value=" + value);
                mInteractiveColor = value;
                setBgColor();
            }
            hasBeenUpdated = true;
        } else if (configKey.equals("DIGIT_TEXT_COLOR")) {
            if (value != mDigitalTextColor) {
                Logger.d("mDigitalTextColor value=" + value);
                mDigitalTextColor = value;
                setDigitalTextColor();
            }
            hasBeenUpdated = true;
        } else if (configKey.equals("HANDSH_COLOR")) {
            if (value != mHoursColors) {
                Logger.d("mHoursColors value=" + value);
                mHoursColors = value;
                setHoursColor();
            }
            hasBeenUpdated = true;
        } else if (configKey.equals("HANDSS_COLOR")) {
            if (value != mSecondsColors) {
                Logger.d("mSecondsColors value=" + value);
                mSecondsColors = value;
                setSecondsColor();
            }
            hasBeenUpdated = true;
            //COMPLICATTIONS
        } else if (configKey.equals("WIDGET_LEFT")) {

            // Widget values are stored without checks. Indices outside 0..6 behave like
            // WIDGET_TYPE_NONE when drawn.
            mWidgetLeft = value;
            hasBeenUpdated = true;

        } else if (configKey.equals("WIDGET_CENTER")) {

            mWidgetCenter = value;
            hasBeenUpdated = true;

        } else if (configKey.equals("WIDGET_RIGHT")) {
            mWidgetRight = value;
            hasBeenUpdated = true;

            //SHORTCUT
        } else if (configKey.equals("SHORTCUT_TLEFT")) {
            mShortcutTLeft = value;
            hasBeenUpdated = true;
        } else if (configKey.equals("SHORTCUT_TRIGHT")) {
            mShortcutTRight = value;
            hasBeenUpdated = true;
        } else if (configKey.equals("SHORTCUT_BRIGHT")) {
            mShortcutBRight = value;
            hasBeenUpdated = true;
        } else if (configKey.equals("SHORTCUT_BLEFT")) {
            mShortcutBLeft = value;
            hasBeenUpdated = true;
        } else if (configKey.equals("WEATHER_UNIT")) {
            mWeatherUnit = value;
            hasBeenUpdated = true;
        } else if (configKey.equals("TWELVE_MODE")) {
            // Switch keys treat exactly 1 as on; any other value, such as 2 or −1, turns the
            // option off.
            mTwelveMode = (value == 1);
            hasBeenUpdated = true;
        } else if (configKey.equals("AMBIENT_DECO")) {
            mAmbientDeco = (value == 1);
            hasBeenUpdated = true;
        } else if (configKey.equals("SECOND_DOTS")) {
            mDisplaySecondDots = (value == 1);
            hasBeenUpdated = true;
        } else if (configKey.equals("EUROPEAN_DATE")) {
            mEuropeanDate = (value == 1);
            hasBeenUpdated = true;
        } else if (configKey.equals("LEADING_ZERO")) {
            mLeadingZero = (value == 1);
            hasBeenUpdated = true;
        } else if (configKey.equals("BRAND_NAME")) {
            mBrandName = (value == 1);
            hasBeenUpdated = true;
        } else if (configKey.equals("TOUCH_AREAS")) {
            mTouchAreas = (value == 1);
            hasBeenUpdated = true;
        } else if (configKey.equals("NEEDLES")) {
            mNeedles = (value == 1);
            hasBeenUpdated = true;
        } else if (configKey.equals("TIMEZONE")) {
            // Stored as is. drawStuff reads entry value − 1 of R.array.timezones, so the value
            // must stay between 0 and that array's length.
            mSecondTimezone = value;
            hasBeenUpdated = true;
        } else {
            Logger.w("Ignoring unknown config key: " + configKey);
        }
        // A redraw is scheduled only for recognised keys, which leaves the preview untouched on
        // unknown ones.
        if (hasBeenUpdated) {
            tryDrawing();
        }
        return hasBeenUpdated;
    }

}
