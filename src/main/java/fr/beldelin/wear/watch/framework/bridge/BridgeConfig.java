package fr.beldelin.wear.watch.framework.bridge;

import com.google.android.gms.wearable.DataMap;

/**
 * The face's settings, a DataMap of config keys. Each getter reads its key with the settings
 * screen's default; boolean getters are true when the value is 1.
 */
public class BridgeConfig {
    private final DataMap mMap;
    private final String mDefaultWfName;

    /** defaultWfName: the face's name drawn while DRIVER_NAME is not set. */
    public BridgeConfig(DataMap map, String defaultWfName) {
        mMap = map;
        mDefaultWfName = defaultWfName;
    }

    public DataMap getDataMap() {
        return mMap;
    }

    public void put(String key, int value) {
        mMap.putInt(key, value);
    }

    public void put(String key, String value) {
        mMap.putString(key, value);
    }

    private boolean is(String key, int defaultValue) {
        return mMap.getInt(key, defaultValue) == 1;
    }

    /** 0 essential, 1 with widgets, 2 the full face in ambient. */
    public int getAmbientFull() {
        return mMap.getInt("AMBIENT_FULL", 0);
    }

    public boolean getLeadingZero() {
        return is("LEADING_ZERO", 0);
    }

    public boolean getBatteryAmb() {
        return is("BATTERYAMB", 1);
    }

    public boolean getHideBattW() {
        return is("WIDGET_HIDE_BATTERY_W", 0);
    }

    public boolean getHideBattM() {
        return is("WIDGET_HIDE_BATTERY_M", 0);
    }

    public boolean getDigitalAmb() {
        return is("DIGITALAMB", 1);
    }

    public boolean getTwelveMode() {
        return is("TWELVE_MODE", 0);
    }

    public boolean getDateAmb() {
        return is("DATEAMB", 1);
    }

    /** 0 for none, n for R.array.timezones[n - 1]. */
    public int getSecondTimezone() {
        return mMap.getInt("TIMEZONE", 0);
    }

    public boolean getEuropeanDate() {
        return is("EUROPEAN_DATE", 0);
    }

    public boolean getForcedUsDate() {
        return is("FORCED_US_DATE", 0);
    }

    public boolean getShortcutHide() {
        return is("SHORTCUT_HIDE", 0);
    }

    public boolean getLockerActivated() {
        return is("LOCKER", 0);
    }

    public boolean getDisplaySecondDots() {
        return is("SECOND_DOTS", 1);
    }

    public boolean getNeedles() {
        return is("NEEDLES", 1);
    }

    public boolean getNeedlesAmb() {
        return is("NEEDLESAMB", 1);
    }

    /** The name drawn on the face (DRIVER_NAME), the app's face name by default. */
    public String getWfName() {
        return mMap.getString("DRIVER_NAME", mDefaultWfName);
    }

    public boolean getBrandName() {
        return is("BRAND_NAME", 1);
    }

    public boolean getAmbientDeco() {
        return is("AMBIENT_DECO", 1);
    }
}
