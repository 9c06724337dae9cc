/*
 * Robolectric tests of the weather path against a local WeatherServer. setUp points KEY_BASE_URL
 * at the server, turns manual position on and clears what the watch received; tearDown closes the
 * server and resets the paid answer. The tests cover a map tap storing a position and the manual
 * switch with its map button. They also cover the update button filling the state text, the watch
 * message and the preview, and direct update calls for units, a missing position and an
 * unreachable server.
 */
package fr.beldelin.wear.watch.frameworkmobile;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.Switch;
import android.widget.TextView;

import com.google.android.gms.wearable.Wearable;

import fr.beldelin.wear.watch.RecordingCanvas;
import fr.beldelin.wear.watch.frameworkmobile.activity.maps.MapsActivity;
import fr.beldelin.wear.watch.frameworkmobile.weather.WeatherUpdater;
import fr.beldelin.wear.watch.rapier.WatchFaceCompanionConfigActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import standin.billing.Billing;
import standin.maps.MapView;
import standin.start.AppStart;
import standin.weather.WeatherServer;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class WeatherTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private WeatherServer server;

    @Before
    public void setUp() throws Exception {
        server = new WeatherServer(WeatherServer.STATIONS);
        WeatherUpdater.prefs(context).edit().putString(WeatherUpdater.KEY_BASE_URL, server.getBaseUrl())
                .putInt(WeatherUpdater.KEY_MANUAL, 1).apply();
        Wearable.getWatch().clearReceived();
    }

    @After
    public void tearDown() {
        server.close();
        Billing.answerPaidForTest(false);
    }

    @Test
    public void aTapOnTheMapStoresThePosition() {
        MapsActivity maps = Robolectric.buildActivity(MapsActivity.class).setup().get();
        MapView map = maps.getMap();
        // On a 360 x 180 map, the test expects the tap at (180, 45) to give latitude 45 and
        // longitude 0.
        map.layout(0, 0, 360, 180);
        long now = SystemClock.uptimeMillis();
        map.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 180f, 45f, 0));

        // A tolerance of 1e-9 absorbs floating-point rounding in the conversion.
        assertArrayEquals(new double[]{45.0, 0.0}, WeatherUpdater.getManualPosition(context), 1e-9);
        // Child 0 of the map's parent is the position text added first in onCreate.
        assertEquals("Position: 45.00, 0.00", ((TextView) ((android.view.ViewGroup) map.getParent()).getChildAt(0)).getText().toString());
    }

    @Test
    public void weatherSettingsStayOnThePhoneAndTheSwitchEnablesTheMapButton() {
        // Paid mode is on for this test only; tearDown turns it off again.
        Billing.answerPaidForTest(true);
        WatchFaceCompanionConfigActivity activity = Robolectric.buildActivity(WatchFaceCompanionConfigActivity.class).setup().get();
        android.view.View list = activity.findViewById(android.R.id.list);
        Switch manual = list.findViewWithTag(WeatherUpdater.KEY_MANUAL);
        android.view.View button = list.findViewWithTag(WeatherUpdater.KEY_MANUAL + "_BUTTON");
        // setUp stored KEY_MANUAL as 1, so the switch starts checked and the button enabled.
        assertTrue(manual.isChecked() && button.isEnabled());

        manual.setChecked(false);
        assertFalse(button.isEnabled());
        // Unchecking writes 0 into the preferences; the default of -1 proves that a value was
        // written.
        assertEquals(0, WeatherUpdater.prefs(context).getInt(WeatherUpdater.KEY_MANUAL, -1));

        manual.setChecked(true);
        button.performClick();
        assertEquals(MapsActivity.class.getName(),
                shadowOf((android.app.Application) context).getNextStartedActivity().getComponent().getClassName());
        // None of these setting changes reaches the watch.
        assertTrue(Wearable.getWatch().getReceived().isEmpty());
    }

    @Test
    public void updateWeatherNowShowsTheNearestStation() throws Exception {
        WeatherUpdater.setManualPosition(context, 51.3, 0.4);
        WatchFaceCompanionConfigActivity activity = Robolectric.buildActivity(WatchFaceCompanionConfigActivity.class).setup().get();
        TextView state = activity.findViewById(android.R.id.list).findViewWithTag("WEATHER_STATE");

        activity.findViewById(android.R.id.list).findViewWithTag("WEATHER_UPDATE").performClick();
        // Waits until the background update has written its result.
        AppStart.waitFor(() -> state.getText().toString().contains("London"));

        // Position 51.3, 0.4 gets the London station's answer, formatted through weather_result.
        assertEquals("17°C in London (04d)", state.getText().toString());
        // The message path and payload as WatchLink sends them.
        assertTrue(Wearable.getWatch().getReceived().contains("/weather 17;C;04d"));
        // The preview draws the value kept by the update, which feedLastWeather passed to the
        // weather bridge.
        RecordingCanvas preview = RecordingCanvas.draw(activity.getPreview());
        assertTrue(preview.texts.contains("17°C"));
    }

    @Test
    public void unitsPositionsAndErrors() throws Exception {
        WeatherUpdater.setManualPosition(context, -34.0, 151.0);
        // Unit index 1 asks for imperial and 0 for metric, so the same station gives 66°F and
        // 19°C.
        assertEquals("66°F in Sydney (02d)", WeatherUpdater.update(context, 1));
        assertEquals("19°C in Sydney (02d)", WeatherUpdater.update(context, 0));

        // Manual position off and no location known: no position.
        WeatherUpdater.prefs(context).edit().putInt(WeatherUpdater.KEY_MANUAL, 0).apply();
        assertEquals(context.getString(R.string.weather_no_position), WeatherUpdater.update(context, 0));

        WeatherUpdater.prefs(context).edit().putInt(WeatherUpdater.KEY_MANUAL, 1).apply();
        // With the server closed the connection fails with an IOException, which is reported as no
        // answer.
        server.close();
        assertEquals(context.getString(R.string.weather_no_answer), WeatherUpdater.update(context, 0));
    }
}
