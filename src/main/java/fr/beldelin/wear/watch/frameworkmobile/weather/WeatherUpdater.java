/*
 * Finds a position, builds a weather request for it, and turns the JSON answer into a rounded
 * temperature, an icon code and a line of text. update drives the whole path. position picks the
 * map-chosen pair or the phone's last known location, and baseUrl picks the provider's URL or a
 * stored override. On success, keep stores the temperature and unit and feedLastWeather passes
 * them to the weather bridge; then WatchLink sends "temperature;unit;icon" to the watch. Each
 * failure shown here becomes one of the weather_* strings rather than an exception, and every
 * setting and the last result live in the preferences returned by prefs.
 */
package fr.beldelin.wear.watch.frameworkmobile.weather;

import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationManager;
import android.preference.PreferenceManager;

import fr.beldelin.wear.watch.framework.bridge.BridgeData;
import fr.beldelin.wear.watch.framework.bridge.BridgeWeather;
import fr.beldelin.wear.watch.frameworkmobile.AbstractMobileApplication;
import fr.beldelin.wear.watch.frameworkmobile.R;
import fr.beldelin.wear.watch.frameworkmobile.WatchLink;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Locale;

/**
 * Fetches the current weather for the phone's position, or the one picked on the map, from the
 * chosen provider; keeps it for the preview and sends it to the watch. Its settings live in the
 * default SharedPreferences.
 */
public final class WeatherUpdater {
    /**
     * An int switch: 1 means use the stored map position, and any other value means use the
     * phone's location.
     */
    public static final String KEY_MANUAL = "WEATHER_POSITION_MANUAL";
    /**
     * An int index into the wprovider_base_urls array; an index outside the array falls back to 0.
     */
    public static final String KEY_PROVIDER = "WEATHER_PROVIDER";
    /**
     * Latitude and longitude are stored as Double.toString text and parsed back with
     * Double.parseDouble.
     */
    public static final String KEY_LATITUDE = "WEATHER_LATITUDE";
    public static final String KEY_LONGITUDE = "WEATHER_LONGITUDE";
    /** Overrides the provider's base URL. */
    public static final String KEY_BASE_URL = "WEATHER_BASE_URL";
    /**
     * The last fetched temperature and unit, read back by feedLastWeather.
     */
    private static final String LAST_TEMPERATURE = "LAST_WEATHER_TEMPERATURE";
    private static final String LAST_UNIT = "LAST_WEATHER_UNIT";
    /**
     * Used for both the connect and the read timeout, so each of those two waits can last up to
     * ten seconds.
     */
    private static final int TIMEOUT_MS = 10000;

    private WeatherUpdater() {
    }

    /**
     * This is the one place that picks the preferences file; every method here and the callers
     * that set KEY_MANUAL or KEY_BASE_URL go through it.
     */
    public static SharedPreferences prefs(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context);
    }

    /** Stores the manual position. */
    public static void setManualPosition(Context context, double latitude, double longitude) {
        // apply writes to disk later but updates the in-memory preferences at once, so a following
        // getManualPosition already sees the new pair.
        prefs(context).edit().putString(KEY_LATITUDE, Double.toString(latitude))
                .putString(KEY_LONGITUDE, Double.toString(longitude)).apply();
    }

    /** The stored manual position, null when none is. */
    public static double[] getManualPosition(Context context) {
        SharedPreferences prefs = prefs(context);
        // Both keys must exist; a position that has only one half is treated as none.
        if (!prefs.contains(KEY_LATITUDE) || !prefs.contains(KEY_LONGITUDE)) {
            return null;
        }
        // Parses the stored text back, so "48.0" becomes 48.0.
        return new double[]{Double.parseDouble(prefs.getString(KEY_LATITUDE, "0")),
                Double.parseDouble(prefs.getString(KEY_LONGITUDE, "0"))};
    }

    /** The manual position when that switch is on, else the phone's last known location; null when none. */
    static double[] position(Context context) {
        // In manual mode the stored pair is returned even when it is null, with no fallback to the
        // location service.
        if (prefs(context).getInt(KEY_MANUAL, 0) == 1) {
            return getManualPosition(context);
        }
        LocationManager locations = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        try {
            // Only enabled providers are asked, and the first one with any last known fix wins,
            // whatever its age or accuracy.
            for (String provider : locations.getProviders(true)) {
                Location location = locations.getLastKnownLocation(provider);
                if (location != null) {
                    return new double[]{location.getLatitude(), location.getLongitude()};
                }
            }
        } catch (SecurityException e) {
            // No location permission: no position.
        }
        // Reached when no enabled provider has a fix or the location permission is missing.
        return null;
    }

    /** The chosen provider's base URL, or the stored one that overrides it. */
    static String baseUrl(Context context) {
        // The index is clamped: with three URLs, a stored provider of 5 uses urls[0].
        String[] urls = context.getResources().getStringArray(R.array.wprovider_base_urls);
        int provider = prefs(context).getInt(KEY_PROVIDER, 0);
        String url = urls[provider >= 0 && provider < urls.length ? provider : 0];
        // A stored KEY_BASE_URL replaces the array's choice entirely, which is how the tests point
        // requests at a local server.
        return prefs(context).getString(KEY_BASE_URL, url);
    }

    /**
     * Fetches the weather in the unit of unitIndex (0 Celsius, else Fahrenheit), keeps it and
     * sends it to the watch. Blocks: call it off the main thread. Returns what to show.
     */
    public static String update(Context context, int unitIndex) {
        // Without a position no request is made, and nothing is kept or sent.
        double[] position = position(context);
        if (position == null) {
            return context.getString(R.string.weather_no_position);
        }
        // The key comes from the application object, so the application must extend
        // AbstractMobileApplication or this cast fails.
        String key = ((AbstractMobileApplication) context.getApplicationContext()).getOwmId();
        boolean celsius = unitIndex == 0;
        String unit = celsius ? "C" : "F";
        HttpURLConnection connection = null;
        try {
            // Locale.ROOT keeps a decimal point whatever the device language, and %.4f writes four
            // decimals, so 51.3 becomes 51.3000. "weather" is appended directly to the base URL,
            // and the key is URL-encoded.
            URL url = new URL(String.format(Locale.ROOT, "%sweather?lat=%.4f&lon=%.4f&units=%s&appid=%s",
                    baseUrl(context), position[0], position[1], celsius ? "metric" : "imperial",
                    URLEncoder.encode(key, "UTF-8")));
            connection = (HttpURLConnection) url.openConnection();
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            // getResponseCode performs the request; 401 and 403 are reported as a refusal, kept
            // apart from the other errors.
            int code = connection.getResponseCode();
            if (code == HttpURLConnection.HTTP_UNAUTHORIZED || code == HttpURLConnection.HTTP_FORBIDDEN) {
                return context.getString(R.string.weather_refused);
            }
            // Any other non-200 code, such as 404 or 500, shows as no answer.
            if (code != HttpURLConnection.HTTP_OK) {
                return context.getString(R.string.weather_no_answer);
            }
            JSONObject answer = new JSONObject(read(connection.getInputStream()));
            // Rounded half up to an int, so 16.5 becomes 17 and -0.6 becomes -1.
            int temperature = (int) Math.round(answer.getJSONObject("main").getDouble("temp"));
            // The icon comes from the first entry of the weather array only.
            String icon = answer.getJSONArray("weather").getJSONObject(0).getString("icon");
            // Kept before the watch is told, so the phone's own bridge gets the new value too.
            keep(context, temperature, unit);
            // The payload is "temperature;unit;icon", for example "17;C;04d".
            WatchLink.send(context, WatchLink.PATH_WEATHER, temperature + ";" + unit + ";" + icon);
            // optString keeps a missing city name from failing the whole update.
            return context.getString(R.string.weather_result, temperature, unit, answer.optString("name"), icon);
        } catch (IOException | JSONException e) {
            // Network failures, including an unreachable server, end here, and so does malformed
            // JSON; parsing happens before keep, so a bad answer stores nothing.
            return context.getString(R.string.weather_no_answer);
        } finally {
            // disconnect runs on every return path, including the early returns for status codes.
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /**
     * Closes the stream through try-with-resources and decodes the whole body as UTF-8.
     */
    private static String read(InputStream in) throws IOException {
        try (InputStream stream = in) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            // Copies 4 KB at a time until read returns no more bytes.
            for (int n; (n = stream.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
            return out.toString(StandardCharsets.UTF_8.name());
        }
    }

    /**
     * Stores the values and then pushes them to the weather bridge at once, so the preview can
     * show them.
     */
    private static void keep(Context context, int temperature, String unit) {
        prefs(context).edit().putInt(LAST_TEMPERATURE, temperature).putString(LAST_UNIT, unit).apply();
        feedLastWeather(context);
    }

    /** Gives the weather widget (type 0) the last weather fetched, if any. */
    public static void feedLastWeather(Context context) {
        // Nothing is set until a first fetch has succeeded, so until then the bridge keeps
        // whatever value it had.
        SharedPreferences prefs = prefs(context);
        if (prefs.contains(LAST_TEMPERATURE)) {
            ((BridgeWeather) BridgeData.forType(BridgeData.TYPE_WEATHER)).set(prefs.getInt(LAST_TEMPERATURE, 0),
                    prefs.getString(LAST_UNIT, "C"));
        }
    }
}
