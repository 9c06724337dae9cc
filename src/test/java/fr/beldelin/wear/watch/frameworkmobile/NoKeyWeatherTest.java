/*
 * Checks that when the application gives an empty weather key, pressing the update button on the
 * config screen ends with the weather_refused text and nothing sent to the watch. The test points
 * KEY_BASE_URL at a local WeatherServer, turns manual position on and stores a position. It then
 * clicks the WEATHER_UPDATE view and waits until WEATHER_STATE stops ending with "…".
 */
package fr.beldelin.wear.watch.frameworkmobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.widget.TextView;

import com.google.android.gms.wearable.Wearable;

import fr.beldelin.wear.watch.frameworkmobile.weather.WeatherUpdater;
import fr.beldelin.wear.watch.rapier.MobileApplication;
import fr.beldelin.wear.watch.rapier.WatchFaceCompanionConfigActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import standin.start.AppStart;
import standin.weather.WeatherServer;

/**
 * Swaps in NoKeyApplication, so WeatherUpdater.update reads its key through getOwmId.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = NoKeyWeatherTest.NoKeyApplication.class)
public class NoKeyWeatherTest {
    /** The app with an empty weather key. */
    public static class NoKeyApplication extends MobileApplication {
        @Override
        public String getOwmId() {
            return "";
        }
    }

    @Test
    public void anEmptyKeyIsRefusedOnScreen() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // try-with-resources closes the server even when an assertion fails.
        try (WeatherServer server = new WeatherServer(WeatherServer.STATIONS)) {
            WeatherUpdater.prefs(context).edit().putString(WeatherUpdater.KEY_BASE_URL, server.getBaseUrl())
                    .putInt(WeatherUpdater.KEY_MANUAL, 1).apply();
            WeatherUpdater.setManualPosition(context, 48.0, 2.0);
            // Cleared so that only messages sent during this test can show up.
            Wearable.getWatch().clearReceived();
            WatchFaceCompanionConfigActivity activity = Robolectric.buildActivity(WatchFaceCompanionConfigActivity.class).setup().get();
            TextView state = activity.findViewById(android.R.id.list).findViewWithTag("WEATHER_STATE");

            activity.findViewById(android.R.id.list).findViewWithTag("WEATHER_UPDATE").performClick();
            // The update finishes after the click returns, so the state text is polled until it no
            // longer ends with "…".
            AppStart.waitFor(() -> !state.getText().toString().endsWith("…"));

            assertEquals(context.getString(R.string.weather_refused), state.getText().toString());
            // A refusal returns before keep and WatchLink.send, so the watch receives nothing.
            assertTrue(Wearable.getWatch().getReceived().isEmpty());
        }
    }
}
