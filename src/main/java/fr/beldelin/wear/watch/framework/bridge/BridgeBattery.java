package fr.beldelin.wear.watch.framework.bridge;

/**
 * A battery level in percent (type 1 the phone, type 18 the watch).
 */
public class BridgeBattery extends BridgeData {

    public void set(int percent) {
        setValues(percent);
    }

    /** The percent, 0 while unknown. */
    public int get() {
        Object[] values = getValues();
        return values == null ? 0 : (Integer) values[0];
    }

    @Override
    public boolean hasRange() {
        return true;
    }

    @Override
    public float getRangeFraction() {
        return Math.max(0, Math.min(100, get())) / 100f;
    }
}
