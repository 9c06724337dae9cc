/*
 * Builds a settings screen in code for a face, either for the watch or, when started with a widget
 * id, for the home-screen widgets. For each setting it keeps three things in step: mConfig, the
 * matching ConfigStore file and the picker that shows it. Subclasses add their cards in
 * setUpAllPickersImpl, which onCreate calls after the content view exists and after premium is
 * read; applyPremium then gates every registered view. Every picker change goes through
 * onValueChanged. Pickers register one shower per key so applyPreset can redisplay values, and
 * their listeners compare against mConfig so a redisplay is not stored twice.
 */
package fr.beldelin.wear.watch.frameworkmobile.activity.config;

import android.app.Activity;
import android.app.AlertDialog;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.provider.Settings;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;

import com.google.android.gms.wearable.DataMap;

import fr.beldelin.wear.watch.frameworkmobile.AbstractMobileApplication;
import fr.beldelin.wear.watch.frameworkmobile.AbstractWatchFaceView;
import fr.beldelin.wear.watch.frameworkmobile.ConfigStore;
import fr.beldelin.wear.watch.frameworkmobile.R;
import fr.beldelin.wear.watch.frameworkmobile.WatchLink;
import fr.beldelin.wear.watch.frameworkmobile.preset.AbstractPresetFragment;
import fr.beldelin.wear.watch.frameworkmobile.weather.WeatherUpdater;
import fr.beldelin.wear.watch.frameworkmobile.widget.WatchFaceWidgetProvider;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Consumer;

import standin.ads.AdBanner;
import standin.billing.Billing;
import standin.fitness.FitnessSignIn;

/**
 * The settings screen of a face, for the watch or, opened with a widget id, for the home-screen
 * widgets: the preview, then a scrolling list of cards of pickers. Each picker shows the stored
 * value or its default; a change is stored, shown on the preview and sent to the watch, or redraws
 * the widgets. Premium pickers and the presets are disabled while the store answers unpaid.
 */
public abstract class AbstractWatchFaceCompanionConfigActivity extends Activity {
    private static final int CARD_COLOR = Color.WHITE;
    private static final int SCREEN_COLOR = Color.rgb(0xEC, 0xEF, 0xF1);
    private static final int TEXT_COLOR = Color.rgb(0x21, 0x21, 0x21);
    private static final int SMALL_TEXT_COLOR = Color.rgb(0x61, 0x61, 0x61);
    private static final int ACCENT_COLOR = Color.rgb(0x1E, 0x88, 0xE5);
    private static final int PREMIUM_COLOR = Color.rgb(0xB2, 0x6A, 0x00);

    /** True when the screen sets the watch's face, false for the home-screen widgets. */
    protected boolean mForWatch;
    /**
     * Stays INVALID_APPWIDGET_ID in watch mode; any other value read from the launching intent
     * means widget mode.
     */
    protected int mAppWidgetId = AppWidgetManager.INVALID_APPWIDGET_ID;
    private AbstractMobileApplication mApp;
    /**
     * Loaded once in onCreate and updated by onValueChanged. Picker listeners compare against it
     * to skip values that are already stored.
     */
    private DataMap mConfig;
    private AbstractWatchFaceView mPreview;
    private LinearLayout mCards;
    private View mAdBanner;
    /**
     * Read from billing in onCreate and again on each sync press. registerPremiumView and
     * applyPremium both read it.
     */
    private boolean mPremium;
    /**
     * Views enabled or disabled together by applyPremium, including all their descendants.
     */
    private final List<View> mPremiumViews = new ArrayList<>();
    /**
     * Premium badges, visible only while unpaid.
     */
    private final List<View> mPremiumMarks = new ArrayList<>();
    /**
     * One shower per key; a later registration for the same key replaces the earlier one.
     * applyPreset uses these to redisplay values.
     */
    private final Map<String, Consumer<Object>> mShowers = new HashMap<>();
    /**
     * Run at the end of every applyPremium, so views whose state depends on premium refresh on
     * create and after each sync.
     */
    private final List<Runnable> mPremiumListeners = new ArrayList<>();
    /**
     * A single thread, so weather updates run one at a time in click order. Shut down in
     * onDestroy.
     */
    private final ExecutorService mBackground = Executors.newSingleThreadExecutor();
    /**
     * Posts background results back to the UI thread, the only place these views may be touched.
     */
    private final Handler mMain = new Handler(Looper.getMainLooper());

    /** The store's public key, handed to billing. */
    protected abstract String getInAppPurchasePublicKey();

    /**
     * Supplies the fragment placed in the presets card, once per onCreate.
     */
    protected abstract AbstractPresetFragment getPresetFragmentInstance();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mApp = (AbstractMobileApplication) getApplication();
        mAppWidgetId = getIntent().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
        // With no widget id extra in the intent, the screen sets the watch face.
        mForWatch = mAppWidgetId == AppWidgetManager.INVALID_APPWIDGET_ID;
        if (!mForWatch) {
            // Setting RESULT_OK with the widget id right away means the widget host keeps the
            // widget even if the user leaves with back without changing anything.
            setResult(RESULT_OK, new Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, mAppWidgetId));
        }
        setTitle(mApp.getAppName());
        mConfig = ConfigStore.load(this, mForWatch);
        // Must come before setUpAllPickersImpl, because registerPremiumView applies the current
        // premium state at the moment each view is registered.
        mPremium = new Billing(this, getInAppPurchasePublicKey()).isPremiumPurchased();

        LinearLayout screen = new LinearLayout(this);
        screen.setOrientation(LinearLayout.VERTICAL);
        screen.setBackgroundColor(SCREEN_COLOR);

        LinearLayout header = new LinearLayout(this);
        header.setGravity(Gravity.CENTER_VERTICAL);
        header.setPadding(dp(16), dp(12), dp(16), dp(4));
        ImageView icon = new ImageView(this);
        icon.setImageResource(mApp.getPreviewIcon());
        header.addView(icon, new LinearLayout.LayoutParams(dp(40), dp(40)));
        TextView title = text(mApp.getAppName(), 22, TEXT_COLOR);
        title.setPadding(dp(12), 0, 0, 0);
        header.addView(title);
        screen.addView(header);

        mPreview = AbstractWatchFaceView.create(this, !mForWatch);
        LinearLayout.LayoutParams previewParams = new LinearLayout.LayoutParams(dp(240), dp(240));
        previewParams.gravity = Gravity.CENTER_HORIZONTAL;
        previewParams.setMargins(0, dp(8), 0, dp(8));
        screen.addView(mPreview, previewParams);

        mAdBanner = new AdBanner(this, mApp.getAdAppId(), mApp.getAdUnitId());
        screen.addView(mAdBanner);

        mCards = new LinearLayout(this);
        mCards.setOrientation(LinearLayout.VERTICAL);
        mCards.setPadding(dp(8), 0, dp(8), dp(8));
        screen.addView(mCards);

        ScrollView scroll = new ScrollView(this);
        scroll.setId(android.R.id.list);
        scroll.addView(screen);
        // The content view is set before the pickers are built, because the preset fragment
        // transaction needs its holder already attached to the activity's views.
        setContentView(scroll);

        setUpAllPickersImpl(mConfig);
        // Runs after all pickers exist, so every badge, the banner and every listener registered
        // during setup gets its first state.
        applyPremium();
    }

    @Override
    protected void onDestroy() {
        // Drops queued weather updates and tries to interrupt the running one.
        mBackground.shutdownNow();
        super.onDestroy();
    }

    public AbstractWatchFaceView getPreview() {
        return mPreview;
    }

    /** Adds the cards the base gives every face: the presets. Faces add theirs, then call this. */
    protected void setUpAllPickersImpl(DataMap config) {
        // Opens expanded, with a premium badge.
        CardContainer presets = addCard(R.string.presets_title, false, true);
        FrameLayout holder = new FrameLayout(this);
        holder.setId(View.generateViewId());
        presets.add(holder);
        // The generated id lets replace() find the holder. commitNow attaches the fragment before
        // this method returns.
        getFragmentManager().beginTransaction().replace(holder.getId(), getPresetFragmentInstance()).commitNow();
    }

    // ---------------------------------------------------------------- changes

    /** Stores a changed setting, shows it on the preview and sends it to the watch or redraws the widgets. */
    protected void onValueChanged(String key, Object value) {
        // Integers are stored and previewed as ints. Anything else, such as an edit text's String,
        // is stored as its String.valueOf text.
        if (value instanceof Integer) {
            int number = (Integer) value;
            mConfig.putInt(key, number);
            ConfigStore.put(this, mForWatch, key, number);
            mPreview.updateUiForKey(key, number);
        } else {
            String text = String.valueOf(value);
            mConfig.putString(key, text);
            ConfigStore.put(this, mForWatch, key, text);
            mPreview.updateUiForKey(key, text);
        }
        if (mForWatch) {
            // The watch gets every value as text, on "/config/" followed by the key: key K with
            // value 3 sends "3" on "/config/K".
            WatchLink.sendConfig(this, key, String.valueOf(value));
        } else {
            // Widget mode sends nothing; all widgets are redrawn instead.
            WatchFaceWidgetProvider.updateAll(this);
        }
    }

    /** Applies a preset's settings as if each picker had been changed; the pickers show them. */
    public void applyPreset(Map<String, Object> settings) {
        for (Map.Entry<String, Object> setting : settings.entrySet()) {
            // The value is stored before the shower runs. A switch, spinner or text field that
            // fires its listener on redisplay then finds mConfig already equal, so it does not
            // store or send a second time.
            onValueChanged(setting.getKey(), setting.getValue());
            Consumer<Object> shower = mShowers.get(setting.getKey());
            // Keys with no picker on this screen are still stored and sent, just not shown.
            if (shower != null) {
                shower.accept(setting.getValue());
            }
        }
    }

    // ---------------------------------------------------------------- premium

    /** A view usable only with premium: it and every control inside it are disabled while unpaid. */
    public void registerPremiumView(View view) {
        mPremiumViews.add(view);
        // The current state is applied at once, so a view looks right whether it is registered
        // before or after applyPremium.
        setPremiumEnabled(view);
        // Half opacity shows the view is disabled while unpaid.
        view.setAlpha(mPremium ? 1f : 0.5f);
    }

    private void setPremiumEnabled(View view) {
        view.setEnabled(mPremium);
        // Recurses into every descendant. For a view that is not a ViewGroup the loop condition
        // fails at once, so only that view itself is set.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            setPremiumEnabled(((ViewGroup) view).getChildAt(i));
        }
    }

    private void applyPremium() {
        for (View view : mPremiumViews) {
            setPremiumEnabled(view);
            view.setAlpha(mPremium ? 1f : 0.5f);
        }
        for (View mark : mPremiumMarks) {
            // Badges hide once premium is active; the ad banner below follows the same rule.
            mark.setVisibility(mPremium ? View.GONE : View.VISIBLE);
        }
        mAdBanner.setVisibility(mPremium ? View.GONE : View.VISIBLE);
        for (Runnable listener : mPremiumListeners) {
            listener.run();
        }
    }

    // ---------------------------------------------------------------- cards

    /** A card: a title that opens and closes it, and its rows. */
    public class CardContainer {
        final LinearLayout mCard;
        final LinearLayout mContent;
        /**
         * Starts true, so the first row gets no line above it. add clears the flag, and
         * forceNoSeparator sets it again.
         */
        boolean mNoSeparator = true;

        CardContainer(int title, boolean collapsed, boolean premiumBadge) {
            mCard = new LinearLayout(AbstractWatchFaceCompanionConfigActivity.this);
            mCard.setOrientation(LinearLayout.VERTICAL);
            mCard.setBackgroundColor(CARD_COLOR);
            mCard.setPadding(dp(12), dp(8), dp(12), dp(8));
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            params.setMargins(0, dp(8), 0, 0);
            // Each card is appended to mCards when it is constructed, so cards appear in the order
            // they are created.
            mCards.addView(mCard, params);

            LinearLayout titleRow = new LinearLayout(AbstractWatchFaceCompanionConfigActivity.this);
            titleRow.setGravity(Gravity.CENTER_VERTICAL);
            TextView titleView = text(getString(title), 18, ACCENT_COLOR);
            titleRow.addView(titleView, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
            if (premiumBadge) {
                titleRow.addView(premiumMark());
            }
            TextView arrow = text(collapsed ? "▸" : "▾", 18, ACCENT_COLOR);
            titleRow.addView(arrow);
            titleRow.setTag(getString(title));
            mCard.addView(titleRow);

            mContent = new LinearLayout(AbstractWatchFaceCompanionConfigActivity.this);
            mContent.setOrientation(LinearLayout.VERTICAL);
            mContent.setVisibility(collapsed ? View.GONE : View.VISIBLE);
            mCard.addView(mContent);
            // Tapping the title toggles the content and the arrow: a collapsed card (GONE, "▸")
            // opens to VISIBLE with "▾".
            titleRow.setOnClickListener(v -> {
                boolean open = mContent.getVisibility() != View.VISIBLE;
                mContent.setVisibility(open ? View.VISIBLE : View.GONE);
                arrow.setText(open ? "▾" : "▸");
            });
        }

        void add(View row) {
            // Every row after the first gets a 1dp line in the screen colour above it.
            if (!mNoSeparator) {
                View line = new View(AbstractWatchFaceCompanionConfigActivity.this);
                line.setBackgroundColor(SCREEN_COLOR);
                mContent.addView(line, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(1)));
            }
            mNoSeparator = false;
            mContent.addView(row);
        }
    }

    protected CardContainer addCard(int title, boolean collapsed) {
        return addCard(title, collapsed, false);
    }

    /** A card; premiumBadge marks it as holding premium settings while unpaid. */
    protected CardContainer addCard(int title, boolean collapsed, boolean premiumBadge) {
        return new CardContainer(title, collapsed, premiumBadge);
    }

    /** No separator before the next row of card. */
    protected void forceNoSeparator(CardContainer card) {
        // Affects only the next add, which clears the flag again.
        card.mNoSeparator = true;
    }

    /** Entries of a spinner filled by run(). */
    public abstract static class PopulateRunnable implements Runnable {
        /**
         * Empty until run() is called; addSpinner calls run before reading the entries.
         */
        protected final List<String> mEntries = new ArrayList<>();

        public List<String> getEntries() {
            return mEntries;
        }
    }

    /** The second time zone's entries: "None", then R.array.timezones (entry n is timezones[n - 1]). */
    public class TimezonePopulateRunnable extends PopulateRunnable {
        @Override
        public void run() {
            // Cleared first so that running twice does not duplicate the entries.
            mEntries.clear();
            mEntries.add(getString(R.string.timezone_none));
            mEntries.addAll(Arrays.asList(getResources().getStringArray(R.array.timezones)));
        }
    }

    // ---------------------------------------------------------------- rows

    private TextView text(String value, int sp, int color) {
        TextView view = new TextView(this);
        view.setText(value);
        view.setTextSize(TypedValue.COMPLEX_UNIT_SP, sp);
        view.setTextColor(color);
        return view;
    }

    private TextView premiumMark() {
        TextView mark = text(getString(R.string.premium_mark), 12, Color.WHITE);
        mark.setBackgroundColor(PREMIUM_COLOR);
        mark.setPadding(dp(6), dp(2), dp(6), dp(2));
        mPremiumMarks.add(mark);
        return mark;
    }

    /** A row of card: title (with the premium mark for premium pickers), description (-1 none), then control. */
    private LinearLayout row(CardContainer card, boolean premium, int title, int desc, View control) {
        LinearLayout row = new LinearLayout(this);
        row.setOrientation(LinearLayout.VERTICAL);
        row.setPadding(0, dp(6), 0, dp(6));
        LinearLayout titleRow = new LinearLayout(this);
        titleRow.setGravity(Gravity.CENTER_VERTICAL);
        titleRow.addView(text(getString(title), 16, TEXT_COLOR),
                new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
        if (premium) {
            titleRow.addView(premiumMark());
        }
        row.addView(titleRow);
        // A desc of -1 means no description.
        if (desc != -1) {
            row.addView(text(getString(desc), 13, SMALL_TEXT_COLOR));
        }
        // addInfo passes a null control, which gives a row with only text.
        if (control != null) {
            row.addView(control);
            if (premium) {
                // Only the control is gated; the title and description stay enabled.
                registerPremiumView(control);
            }
        }
        card.add(row);
        return row;
    }

    private int stored(String key, DataMap config, int defaultValue) {
        // A null config gives every picker its default. Otherwise DataMap.getInt returns the
        // default when the key is absent.
        return config == null ? defaultValue : config.getInt(key, defaultValue);
    }

    /** Thumbnails of the drawables of arrayRes; the chosen index is stored. desc -1 is none. */
    protected void addThumb(CardContainer card, boolean premium, int title, int desc, int arrayRes, String key,
                            DataMap config, int defaultValue) {
        TypedArray drawables = getResources().obtainTypedArray(arrayRes);
        LinearLayout thumbs = new LinearLayout(this);
        List<View> views = new ArrayList<>();
        for (int i = 0; i < drawables.length(); i++) {
            ImageView thumb = new ImageView(this);
            thumb.setImageDrawable(drawables.getDrawable(i));
            thumb.setScaleType(ImageView.ScaleType.CENTER_CROP);
            thumb.setPadding(dp(3), dp(3), dp(3), dp(3));
            thumbs.addView(thumb, new LinearLayout.LayoutParams(dp(56), dp(56)));
            views.add(thumb);
        }
        // Recycled only after every drawable has been read out of the array.
        drawables.recycle();
        HorizontalScrollView scroll = new HorizontalScrollView(this);
        scroll.addView(thumbs);
        scroll.setTag(key);
        Consumer<Object> show = value -> {
            for (int i = 0; i < views.size(); i++) {
                // Highlights the thumbnail whose position equals the stored index. An index
                // outside the list highlights none.
                views.get(i).setBackgroundColor(i == (Integer) value ? ACCENT_COLOR : Color.TRANSPARENT);
            }
        };
        // With nothing stored and a default of 2, the third thumbnail starts highlighted.
        bind(key, show, stored(key, config, defaultValue));
        for (View view : views) {
            view.setOnClickListener(v -> {
                // The tapped view's position in the row is the index that gets stored.
                int index = views.indexOf(v);
                show.accept(index);
                onValueChanged(key, index);
            });
        }
        row(card, premium, title, desc, scroll);
    }

    private void bind(String key, Consumer<Object> shower, Object value) {
        // Registers the shower, then shows the initial value right away.
        mShowers.put(key, shower);
        shower.accept(value);
    }

    protected void addColor(CardContainer card, boolean premium, int title, int arrayRes, String key,
                            DataMap config, int defaultColorRes) {
        addColor(card, premium, title, -1, arrayRes, key, config, defaultColorRes);
    }

    /** Swatches of the colours of arrayRes; the chosen colour is stored. The default is the colour resource. */
    protected void addColor(CardContainer card, boolean premium, int title, int desc, int arrayRes, String key,
                            DataMap config, int defaultColorRes) {
        TypedArray colors = getResources().obtainTypedArray(arrayRes);
        LinearLayout swatches = new LinearLayout(this);
        swatches.setTag(key);
        List<View> views = new ArrayList<>();
        List<Integer> values = new ArrayList<>();
        for (int i = 0; i < colors.length(); i++) {
            View swatch = new View(this);
            // Entries with no colour defined fall back to black.
            values.add(colors.getColor(i, Color.BLACK));
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(dp(28), dp(28));
            params.setMargins(dp(2), dp(4), dp(2), dp(4));
            swatches.addView(swatch, params);
            views.add(swatch);
        }
        colors.recycle();
        Consumer<Object> show = value -> {
            for (int i = 0; i < views.size(); i++) {
                GradientDrawable shape = new GradientDrawable();
                shape.setColor(values.get(i));
                // Integer.equals compares the colour values, so the swatch matching the stored int
                // is marked as chosen.
                boolean chosen = values.get(i).equals(value);
                // The chosen swatch gets a 3dp accent border; the others get 1dp grey.
                shape.setStroke(chosen ? dp(3) : dp(1), chosen ? ACCENT_COLOR : Color.GRAY);
                views.get(i).setBackground(shape);
            }
        };
        // The default colour resource is resolved against the current theme.
        bind(key, show, stored(key, config, getResources().getColor(defaultColorRes, getTheme())));
        for (int i = 0; i < views.size(); i++) {
            // Each swatch's colour is copied into its own local variable so its click handler
            // stores that colour.
            int color = values.get(i);
            views.get(i).setOnClickListener(v -> {
                show.accept(color);
                onValueChanged(key, color);
            });
        }
        HorizontalScrollView scroll = new HorizontalScrollView(this);
        scroll.addView(swatches);
        row(card, premium, title, desc, scroll);
    }

    protected void addSwitch(CardContainer card, boolean premium, int title, String key, DataMap config, int defaultValue) {
        addSwitch(card, premium, title, -1, key, config, defaultValue);
    }

    /** A switch stored as 1 (on) or 0 (off). */
    protected void addSwitch(CardContainer card, boolean premium, int title, int desc, String key, DataMap config,
                             int defaultValue) {
        Switch toggle = new Switch(this);
        toggle.setTag(key);
        // The shower is bound before the listener is attached, so the initial setChecked stores
        // nothing.
        bind(key, value -> toggle.setChecked((Integer) value == 1), stored(key, config, defaultValue));
        toggle.setOnCheckedChangeListener((button, checked) -> {
            // If 1 is stored and a preset sets the switch on, 1 equals 1 and nothing happens. If
            // the user turns it off, 0 is stored and sent.
            if (stored(key, mConfig, defaultValue) != (checked ? 1 : 0)) {
                onValueChanged(key, checked ? 1 : 0);
            }
        });
        row(card, premium, title, desc, toggle);
    }

    private Spinner spinner(String key, List<String> entries, int current, Consumer<Integer> onChosen) {
        Spinner spinner = new Spinner(this, Spinner.MODE_DROPDOWN);
        spinner.setTag(key);
        ArrayAdapter<String> adapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, entries);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner.setAdapter(adapter);
        // Clamps the index into range: with 24 entries, 30 becomes 23 and -1 becomes 0; an empty
        // list gives 0. false means the selection is not animated.
        spinner.setSelection(Math.max(0, Math.min(current, entries.size() - 1)), false);
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Every selection is reported; the caller decides whether to store it.
                onChosen.accept(position);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        return spinner;
    }

    /** A spinner of entries whose chosen index is stored under key in the config, and shown again by presets. */
    private Spinner configSpinner(String key, List<String> entries, DataMap config, int defaultValue) {
        Spinner spinner = spinner(key, entries, stored(key, config, defaultValue), position -> {
            // Re-reporting the position already in mConfig, as after a preset redisplay, stores
            // and sends nothing.
            if (stored(key, mConfig, defaultValue) != position) {
                onValueChanged(key, position);
            }
        });
        // Registered separately from bind, because the spinner already starts on the stored index.
        mShowers.put(key, value -> spinner.setSelection((Integer) value, false));
        return spinner;
    }

    private void addConfigSpinner(CardContainer card, boolean premium, int title, int desc, List<String> entries,
                                  String key, DataMap config, int defaultValue) {
        row(card, premium, title, desc, configSpinner(key, entries, config, defaultValue));
    }

    private List<String> entries(int arrayRes) {
        return Arrays.asList(getResources().getStringArray(arrayRes));
    }

    protected void addSpinner(CardContainer card, boolean premium, int title, int arrayRes, String key,
                              DataMap config, int defaultValue) {
        addConfigSpinner(card, premium, title, -1, entries(arrayRes), key, config, defaultValue);
    }

    /** A spinner of the entries of arrayRes; the chosen index is stored. */
    protected void addSpinner(CardContainer card, boolean premium, int title, int desc, int arrayRes, String key,
                              DataMap config, int defaultValue) {
        addConfigSpinner(card, premium, title, desc, entries(arrayRes), key, config, defaultValue);
    }

    /** A spinner of the entries that populate gives when run; the chosen index is stored. */
    protected void addSpinner(CardContainer card, boolean premium, int title, PopulateRunnable populate, String key,
                              DataMap config, int defaultValue) {
        populate.run();
        // Copies the entries so a later run of populate cannot change the list the adapter shows.
        addConfigSpinner(card, premium, title, -1, new ArrayList<>(populate.getEntries()), key, config, defaultValue);
    }

    /** The widget type of a slot, index in widget_arrays. */
    protected void addWidgetSpinner(CardContainer card, boolean premium, int title, int arrayRes, String key,
                                    DataMap config, int defaultValue) {
        addSpinner(card, premium, title, arrayRes, key, config, defaultValue);
    }

    /** The shortcut type of a corner, index in shortcut_arrays. */
    protected void addShortcutSpinner(CardContainer card, boolean premium, int title, int arrayRes, String key,
                                      DataMap config, int defaultValue) {
        addSpinner(card, premium, title, arrayRes, key, config, defaultValue);
    }

    /** A text stored as a String; the default is the string resource. */
    protected void addEditText(CardContainer card, boolean premium, int title, String key, DataMap config,
                               int defaultStringRes) {
        EditText edit = new EditText(this);
        edit.setTag(key);
        edit.setSingleLine(true);
        // Used both as the initial text when nothing is stored and for comparisons in the
        // listener.
        String defaultValue = getString(defaultStringRes);
        bind(key, value -> {
            // Text is replaced only when it differs, which avoids resetting the cursor and stops a
            // preset from storing the same text again.
            if (!edit.getText().toString().equals(value)) {
                edit.setText(String.valueOf(value));
            }
        }, config == null ? defaultValue : config.getString(key, defaultValue));
        edit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Every edit that changes the text stores and sends the whole text: typing "ab"
                // stores "a", then "ab".
                if (!s.toString().equals(mConfig.getString(key, defaultValue))) {
                    onValueChanged(key, s.toString());
                }
            }
        });
        row(card, premium, title, -1, edit);
    }

    /** Two hour pickers, 0 to 23, stored under fromKey and toKey. */
    protected void addHoursSelector(CardContainer card, String fromKey, String toKey, DataMap config, int from, int to) {
        List<String> hours = new ArrayList<>();
        for (int hour = 0; hour < 24; hour++) {
            // Entries are "00:00" to "23:00", so the stored index equals the hour: index 7 is
            // "07:00".
            hours.add(String.format(Locale.ROOT, "%02d:00", hour));
        }
        LinearLayout row = new LinearLayout(this);
        row.setGravity(Gravity.CENTER_VERTICAL);
        for (String key : new String[]{fromKey, toKey}) {
            // One loop builds both pickers; the key decides both the label and the default.
            int defaultValue = key.equals(fromKey) ? from : to;
            row.addView(text(getString(key.equals(fromKey) ? R.string.hours_from : R.string.hours_to), 14, TEXT_COLOR));
            row.addView(configSpinner(key, hours, config, defaultValue));
        }
        // Added straight to the card, with no title row and no premium gating.
        card.add(row);
    }

    /** A text explaining the card. */
    protected void addDescriptor(CardContainer card, int textRes) {
        TextView view = text(getString(textRes), 14, SMALL_TEXT_COLOR);
        view.setPadding(0, dp(4), 0, dp(4));
        card.add(view);
    }

    /** A row whose tap shows desc in a dialog. */
    protected void addInfo(CardContainer card, int title, int small, int desc) {
        // Uses the small resource as the description line and has no control.
        LinearLayout row = row(card, false, title, small, null);
        row.setTag(getString(title));
        // Each tap opens a dialog showing the desc resource, with one OK button.
        row.setOnClickListener(v -> new AlertDialog.Builder(this).setTitle(title).setMessage(desc)
                .setPositiveButton(android.R.string.ok, null).show());
    }

    private LinearLayout stateRow(CardContainer card, int title, TextView state, Button button) {
        LinearLayout line = new LinearLayout(this);
        line.setGravity(Gravity.CENTER_VERTICAL);
        // The state text takes the remaining width and the button sits at the right. Neither is
        // premium gated.
        line.addView(state, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
        line.addView(button);
        return row(card, false, title, -1, line);
    }

    /** The fitness account: its state, and a button to sign in. */
    protected void addFitConnection(CardContainer card) {
        TextView state = text("", 14, SMALL_TEXT_COLOR);
        state.setTag("FIT_STATE");
        // A null account shows fit_none; otherwise the account is formatted into fit_signed_in.
        Consumer<String> show = account -> state.setText(account == null
                ? getString(R.string.fit_none) : getString(R.string.fit_signed_in, account));
        show.accept(FitnessSignIn.getSignedInAccount(this));
        Button connect = new Button(this);
        connect.setText(R.string.fit_connect);
        // Shows whatever signIn returns; null is shown as no account.
        connect.setOnClickListener(v -> show.accept(FitnessSignIn.signIn(this)));
        stateRow(card, R.string.fit_title, state, connect);
    }

    /** Whether the app is exempt from battery optimisation, and a button to the system's setting. */
    protected void addBackgroundRestriction(CardContainer card) {
        PowerManager power = (PowerManager) getSystemService(POWER_SERVICE);
        // The exemption state is read only when the card is built.
        TextView state = text(getString(power.isIgnoringBatteryOptimizations(getPackageName())
                ? R.string.battery_exempt : R.string.battery_restricted), 14, SMALL_TEXT_COLOR);
        Button open = new Button(this);
        open.setText(R.string.battery_open);
        open.setOnClickListener(v -> startActivity(new Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS)));
        stateRow(card, R.string.battery_title, state, open);
    }

    /** Asks the store again, updates the gating, sends the state to the watch and shows it. */
    protected void addSyncPremium(CardContainer card) {
        TextView state = text("", 14, SMALL_TEXT_COLOR);
        state.setTag("PREMIUM_STATE");
        // Fills the text on the first applyPremium in onCreate and again after each sync.
        mPremiumListeners.add(() -> state.setText(mPremium ? R.string.premium_active : R.string.premium_inactive));
        Button sync = new Button(this);
        sync.setText(R.string.premium_sync);
        sync.setTag("PREMIUM_SYNC");
        sync.setOnClickListener(v -> {
            mPremium = new Billing(this, getInAppPurchasePublicKey()).isPremiumPurchased();
            // Re-gates every premium view and badge, hides or shows the ad, and refreshes this
            // state text.
            applyPremium();
            if (mForWatch) {
                // Only watch mode tells the watch, sending "1" or "0" on the premium path.
                WatchLink.send(this, WatchLink.PATH_PREMIUM, mPremium ? "1" : "0");
            }
        });
        stateRow(card, R.string.premium_mark, state, sync);
    }

    /** Shows or hides the face's touch areas on the preview. */
    protected void addInteractiveAreasButton(CardContainer card) {
        Button button = new Button(this);
        button.setText(R.string.areas_show);
        button.setTag("TOUCH_AREAS");
        button.setOnClickListener(v -> {
            mPreview.setShowTouchAreas(!mPreview.isShowingTouchAreas());
            // The label follows the preview's new state: "hide" while the touch areas are shown.
            button.setText(mPreview.isShowingTouchAreas() ? R.string.areas_hide : R.string.areas_show);
        });
        card.add(button);
    }

    // ---------------------------------------------------------------- weather

    /** A spinner stored in the default SharedPreferences, not sent to the watch. */
    protected void addPrefSpinner(CardContainer card, boolean premium, int title, int desc, int arrayRes, String key,
                                  int defaultValue) {
        SharedPreferences prefs = WeatherUpdater.prefs(this);
        // Every reported selection is written, with no compare. The value never enters mConfig, is
        // not sent to the watch, and has no shower, so presets leave it alone.
        Spinner spinner = spinner(key, entries(arrayRes), prefs.getInt(key, defaultValue),
                position -> prefs.edit().putInt(key, position).apply());
        row(card, premium, title, desc, spinner);
    }

    /**
     * A switch stored in the default SharedPreferences, not sent to the watch, and a button that
     * runs listener, enabled while the switch is on.
     */
    protected void addSwitchForButton(CardContainer card, boolean premium, int title, int desc, String key,
                                      int defaultValue, View.OnClickListener listener) {
        SharedPreferences prefs = WeatherUpdater.prefs(this);
        Switch toggle = new Switch(this);
        toggle.setTag(key);
        // The initial state is set before the listener is attached, so it writes nothing.
        toggle.setChecked(prefs.getInt(key, defaultValue) == 1);
        Button button = new Button(this);
        button.setText(R.string.weather_pick_position);
        button.setTag(key + "_BUTTON");
        button.setOnClickListener(listener);
        toggle.setOnCheckedChangeListener((view, checked) -> {
            prefs.edit().putInt(key, checked ? 1 : 0).apply();
            // While the switch is off, its button cannot be pressed.
            button.setEnabled(checked);
        });
        LinearLayout line = new LinearLayout(this);
        line.setGravity(Gravity.CENTER_VERTICAL);
        line.addView(toggle, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
        line.addView(button);
        row(card, premium, title, desc, line);
        // Keeps the button enabled only when the switch is both enabled (premium) and on.
        // applyPremium gives the button its first state, since it is built enabled.
        mPremiumListeners.add(() -> button.setEnabled(toggle.isEnabled() && toggle.isChecked()));
    }

    /** Fetches the weather now and shows the result, or why there is none. */
    protected void addUpdateWeatherNowButton(CardContainer card) {
        TextView state = text("", 14, SMALL_TEXT_COLOR);
        state.setTag("WEATHER_STATE");
        Button update = new Button(this);
        update.setText(R.string.weather_update_now);
        update.setTag("WEATHER_UPDATE");
        update.setOnClickListener(v -> {
            state.setText(R.string.weather_updating);
            // The unit is read from mConfig on the main thread, defaulting to 0, before the work
            // is handed to the background thread.
            int unit = mConfig.getInt("WEATHER_UNIT", 0);
            mBackground.execute(() -> {
                String result = WeatherUpdater.update(this, unit);
                // The result text and the preview redraw go back to the main thread.
                mMain.post(() -> {
                    state.setText(result);
                    mPreview.invalidate();
                });
            });
        });
        LinearLayout line = new LinearLayout(this);
        line.setOrientation(LinearLayout.VERTICAL);
        line.addView(update);
        line.addView(state);
        card.add(line);
    }

    private int dp(int value) {
        // Scales by screen density and rounds: at 2.0, dp(16) gives 32 px; at 1.5, dp(3) gives
        // 4.5, rounded to 5.
        return Math.round(value * getResources().getDisplayMetrics().density);
    }
}
