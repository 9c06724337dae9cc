package fr.beldelin.wear.watch.framework.bridge;

import java.util.HashMap;
import java.util.Map;

/**
 * The latest values of one data type (battery, weather, ...) and whether any are known. There is
 * one per type, shared by every area that shows that type.
 */
public class BridgeData {
    public static final int TYPE_WEATHER = 0;
    public static final int TYPE_BATTERY_MOBILE = 1;
    public static final int TYPE_BATTERY_WATCH = 18;

    private static final Map<Integer, BridgeData> sByType = new HashMap<>();

    private Object[] mValues;

    /** The data of a type, created on first use. */
    public static synchronized BridgeData forType(int type) {
        BridgeData data = sByType.get(type);
        if (data == null) {
            if (type == TYPE_BATTERY_MOBILE || type == TYPE_BATTERY_WATCH) {
                data = new BridgeBattery();
            } else if (type == TYPE_WEATHER) {
                data = new BridgeWeather();
            } else {
                data = new BridgeData();
            }
            sByType.put(type, data);
        }
        return data;
    }

    public synchronized void setValues(Object... values) {
        mValues = values.clone();
    }

    public synchronized boolean isKnown() {
        return mValues != null;
    }

    /** The values in the order the type's formatter pattern takes them; null while unknown. */
    public synchronized Object[] getValues() {
        return mValues == null ? null : mValues.clone();
    }

    /** Whether the values lie in a range, drawn as a track and a filled part. */
    public boolean hasRange() {
        return false;
    }

    /** How much of the range is filled, 0 to 1. */
    public float getRangeFraction() {
        return 0f;
    }
}
