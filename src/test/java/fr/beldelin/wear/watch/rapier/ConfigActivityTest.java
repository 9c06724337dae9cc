/*
 * Drives the phone's settings activity through its list of tagged views. Opened from the launcher,
 * it edits the watch store and sends each change to the recorded watch node as a "/config/KEY
 * value" message. Opened with a widget id, it edits the widget store and sends nothing. Helpers
 * find controls by tag, click colour swatches, or deliver a real touch through the window. The
 * billing answer is a static flag, so tearDown resets it and setUp clears messages kept from
 * earlier tests.
 */
package fr.beldelin.wear.watch.rapier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Switch;

import com.google.android.gms.wearable.Wearable;

import fr.beldelin.wear.watch.RecordingCanvas;
import fr.beldelin.wear.watch.frameworkmobile.ConfigStore;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.util.List;

import standin.billing.Billing;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ConfigActivityTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        Wearable.getWatch().clearReceived();
    }

    @After
    public void tearDown() {
        // The paid answer is static and would otherwise leak into later tests, where premium views
        // are expected to be disabled.
        Billing.answerPaidForTest(false);
    }

    static WatchFaceCompanionConfigActivity open(Intent intent) {
        return Robolectric.buildActivity(WatchFaceCompanionConfigActivity.class, intent).setup().get();
    }

    static WatchFaceCompanionConfigActivity openForWatch() {
        // A launcher intent carries no widget id, which opens the activity for the watch.
        return open(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
    }

    static <T extends View> T find(WatchFaceCompanionConfigActivity activity, String tag) {
        // Controls are found by tag inside the list. Null means no view has that tag, as for the
        // watch-only rows when the activity is opened for a widget.
        return activity.findViewById(android.R.id.list).findViewWithTag(tag);
    }

    /** Taps the swatch of colour index i of a colour picker. */
    static void tapColor(WatchFaceCompanionConfigActivity activity, String key, int i) {
        ((ViewGroup) activity.findViewById(android.R.id.list).findViewWithTag(key)).getChildAt(i).performClick();
    }

    /** A finger's tap on view, dispatched through the window at its centre once it is scrolled to mid-screen. */
    static void tap(WatchFaceCompanionConfigActivity activity, View view) {
        // performClick calls the listener even on a disabled view, but a touch through the window
        // only clicks an enabled one, which the premium test relies on. The list is first scrolled
        // so the view's top sits at the list's middle. For example, a view 1500 pixels below the
        // top of an 800-pixel list scrolls by 1100. The position is then read again before the
        // events are built.
        View list = activity.findViewById(android.R.id.list);
        int[] at = new int[2];
        int[] listAt = new int[2];
        view.getLocationInWindow(at);
        list.getLocationInWindow(listAt);
        list.scrollBy(0, at[1] - listAt[1] - list.getHeight() / 2);
        view.getLocationInWindow(at);
        float x = at[0] + view.getWidth() / 2f;
        float y = at[1] + view.getHeight() / 2f;
        long now = SystemClock.uptimeMillis();
        View window = activity.getWindow().getDecorView();
        window.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        window.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
        // The click from ACTION_UP is posted to the main looper, so it only runs here.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private SharedPreferences watchConfig() {
        return ConfigStore.prefs(context, true);
    }

    @Test
    public void changesAreStoredRedrawnAndSentToTheWatch() {
        // Without hands, which would cross the preview's pixel read at some times of the day.
        ConfigStore.put(context, true, "NEEDLES", 0);
        WatchFaceCompanionConfigActivity activity = openForWatch();

        this.<Switch>find(activity, "TWELVE_MODE").setChecked(true);
        tapColor(activity, "BG_COLOR", 5);
        this.<Spinner>find(activity, "WEATHER_UNIT").setSelection(1);
        this.<Spinner>find(activity, "VIBRATE_FROM").setSelection(7);
        this.<EditText>find(activity, "DRIVER_NAME").setText("EPEE");
        // Runs the work these changes posted to the main looper before the stores are read.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(1, watchConfig().getInt("TWELVE_MODE", 0));
        assertEquals(0xFFE53935, watchConfig().getInt("BG_COLOR", 0));
        assertEquals(1, watchConfig().getInt("WEATHER_UNIT", 0));
        assertEquals(7, watchConfig().getInt("VIBRATE_FROM", 0));
        assertEquals("EPEE", watchConfig().getString("DRIVER_NAME", null));
        // Each message is the path, a space and the payload. The colour int has its top bit set,
        // so string concatenation writes it as a negative decimal.
        assertTrue(Wearable.getWatch().getReceived().containsAll(List.of("/config/TWELVE_MODE 1",
                "/config/BG_COLOR " + 0xFFE53935, "/config/WEATHER_UNIT 1", "/config/VIBRATE_FROM 7",
                "/config/DRIVER_NAME EPEE")));

        RecordingCanvas preview = RecordingCanvas.draw(activity.getPreview());
        assertTrue(preview.texts.contains("AM") || preview.texts.contains("PM"));
        // On the 320-pixel preview, the panel's design point (480, 240) becomes pixel (279, 139)
        // after integer division.
        assertEquals(0xFFE53935, preview.bitmap.getPixel(480 * 320 / 550, 240 * 320 / 550));
    }

    @Test
    public void timezoneSpinnerListsNoneThenTheZones() {
        Spinner timezone = find(openForWatch(), "TIMEZONE");
        String[] zones = context.getResources().getStringArray(R.array.timezones);
        // Position 0 is the "None" entry, so each zone sits one place later and the count is one
        // more than the array length.
        assertEquals(zones.length + 1, timezone.getCount());
        assertEquals("None", timezone.getItemAtPosition(0));
        assertEquals(zones[0], timezone.getItemAtPosition(1));
    }

    @Test
    public void presetSetsItsValuesAndThePickersShowThem() {
        // Presets stay disabled until billing answers paid.
        Billing.answerPaidForTest(true);
        WatchFaceCompanionConfigActivity activity = openForWatch();
        // A different name is typed first, so the assertions prove the preset overwrote both the
        // stored value and the field.
        this.<EditText>find(activity, "DRIVER_NAME").setText("EPEE");

        activity.findViewById(android.R.id.list).findViewWithTag("Kevlar").performClick();

        assertEquals(-4776932, watchConfig().getInt("BG_COLOR", 0));
        assertEquals(6, watchConfig().getInt("BACKGROUND_IDX", 0));
        assertEquals(1, watchConfig().getInt("TWELVE_MODE", 0));
        assertEquals("RAPIER", watchConfig().getString("DRIVER_NAME", null));
        assertTrue(this.<Switch>find(activity, "TWELVE_MODE").isChecked());
        assertEquals("RAPIER", this.<EditText>find(activity, "DRIVER_NAME").getText().toString());
        assertTrue(Wearable.getWatch().getReceived().contains("/config/BACKGROUND_IDX 6"));
    }

    @Test
    public void premiumPickersAndPresetsWaitForPayment() {
        WatchFaceCompanionConfigActivity activity = openForWatch();
        View premiumSwitch = find(activity, "WIDGET_COMPLICATION_TINT");
        View preset = find(activity, "Wood");
        // The thumb at index 3 inside the first child of the background picker; once enabled,
        // tapping it stores that index.
        View thumb = ((ViewGroup) this.<ViewGroup>find(activity, "BACKGROUND_IDX").getChildAt(0)).getChildAt(3);
        assertFalse(premiumSwitch.isEnabled());
        assertFalse(preset.isEnabled());
        assertTrue(find(activity, "TWELVE_MODE").isEnabled());
        tap(activity, thumb);
        // While unpaid, the real touch on the disabled thumb is ignored and no background key is
        // written.
        assertFalse(watchConfig().contains("BACKGROUND_IDX"));

        Billing.answerPaidForTest(true);
        // The views are only checked after this click, which enables the premium views and sends
        // "/premium 1" now that billing answers paid.
        find(activity, "PREMIUM_SYNC").performClick();

        assertTrue(premiumSwitch.isEnabled());
        assertTrue(preset.isEnabled());
        tap(activity, thumb);
        assertEquals(3, watchConfig().getInt("BACKGROUND_IDX", 0));
        assertTrue(Wearable.getWatch().getReceived().contains("/config/BACKGROUND_IDX 3"));
        assertEquals("Premium is active.", this.<android.widget.TextView>find(activity, "PREMIUM_STATE").getText().toString());
        assertTrue(Wearable.getWatch().getReceived().contains("/premium 1"));
    }

    @Test
    public void openedForAWidgetEditsTheWidgetAndSendsNothing() {
        // Id 7 belongs to no created widget; the id extra alone opens the activity for a widget,
        // which leaves out these watch-only rows.
        WatchFaceCompanionConfigActivity activity = open(new Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 7));
        assertNull(find(activity, "SECOND_DOTS"));
        assertNull(find(activity, "WIDGET_LEFT"));
        assertNull(find(activity, "SHORTCUT_TLEFT"));

        this.<Switch>find(activity, "TWELVE_MODE").setChecked(true);

        assertEquals(1, ConfigStore.prefs(context, false).getInt("TWELVE_MODE", 0));
        // The change lands only in the widget store: the watch store stays without the key and no
        // message is sent.
        assertFalse(watchConfig().contains("TWELVE_MODE"));
        assertTrue(Wearable.getWatch().getReceived().isEmpty());
    }

    @Test
    public void collapsedCardsOpenOnATapOfTheirTitle() {
        WatchFaceCompanionConfigActivity activity = openForWatch();
        View unit = find(activity, "WEATHER_UNIT");
        assertFalse(unit.isShown());
        // Each card title is tagged with its title string, and a click on it shows the card's
        // hidden rows.
        find(activity, context.getString(R.string.titleUnits)).performClick();
        assertTrue(unit.isShown());
    }
}
