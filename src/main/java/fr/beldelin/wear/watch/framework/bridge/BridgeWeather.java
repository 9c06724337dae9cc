package fr.beldelin.wear.watch.framework.bridge;

/**
 * The last weather: temperature and unit ("C" or "F"), formatted as the type's pattern says.
 */
public class BridgeWeather extends BridgeData {

    public void set(int temperature, String unit) {
        setValues(temperature, unit);
    }
}
