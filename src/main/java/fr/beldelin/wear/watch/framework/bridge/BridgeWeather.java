package fr.beldelin.wear.watch.framework.bridge;

/**
 * The last weather: temperature and unit ("C" or "F"), formatted as the type's pattern says, and
 * the provider's icon code.
 */
public class BridgeWeather extends BridgeData {
    private String mIconCode;

    public synchronized void set(int temperature, String unit, String iconCode) {
        mIconCode = iconCode;
        setValues(temperature, unit);
    }

    public synchronized String getIconCode() {
        return mIconCode;
    }
}
