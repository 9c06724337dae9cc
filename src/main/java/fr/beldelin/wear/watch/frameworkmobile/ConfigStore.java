/*
 * Keeps face settings in one of two private SharedPreferences files, chosen by forWatch. load
 * turns a whole file into a DataMap. Each put writes one key and saves it with apply(), which does
 * not wait for the write to finish.
 */
package fr.beldelin.wear.watch.frameworkmobile;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.android.gms.wearable.DataMap;

import java.util.Map;

/**
 * The stored settings of the watch's face and of the home-screen widgets' face, each in its own
 * SharedPreferences, an int or a String per config key.
 */
public final class ConfigStore {
    private static final String WATCH = "watch_config";
    private static final String WIDGET = "widget_config";

    private ConfigStore() {
    }

    public static SharedPreferences prefs(Context context, boolean forWatch) {
        return context.getSharedPreferences(forWatch ? WATCH : WIDGET, Context.MODE_PRIVATE);
    }

    public static DataMap load(Context context, boolean forWatch) {
        DataMap map = new DataMap();
        for (Map.Entry<String, ?> entry : prefs(context, forWatch).getAll().entrySet()) {
            // Integers keep their type. Any other non-null value is stored as its toString text,
            // so a stored boolean true would come back as the String "true".
            if (entry.getValue() instanceof Integer) {
                map.putInt(entry.getKey(), (Integer) entry.getValue());
            } else if (entry.getValue() != null) {
                map.putString(entry.getKey(), entry.getValue().toString());
            }
        }
        return map;
    }

    public static void put(Context context, boolean forWatch, String key, int value) {
        prefs(context, forWatch).edit().putInt(key, value).apply();
    }

    public static void put(Context context, boolean forWatch, String key, String value) {
        prefs(context, forWatch).edit().putString(key, value).apply();
    }
}
