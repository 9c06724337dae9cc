/*
 * Shows the stored manual weather position above a map and replaces it with wherever the map is
 * tapped. onCreate builds the screen in code, then shows either the no-position text or the stored
 * pair. Each tap goes through choose, which writes the position to WeatherUpdater's preferences
 * before show updates both the text and the map marker.
 */
package fr.beldelin.wear.watch.frameworkmobile.activity.maps;

import android.app.Activity;
import android.os.Bundle;
import android.widget.LinearLayout;
import android.widget.TextView;

import fr.beldelin.wear.watch.frameworkmobile.R;
import fr.beldelin.wear.watch.frameworkmobile.weather.WeatherUpdater;

import standin.maps.MapView;

/**
 * Picks the weather's manual position: a tap on the map stores its latitude and longitude.
 */
public class MapsActivity extends Activity {
    private TextView mPosition;
    private MapView mMap;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.maps_title);
        // The screen is built in code rather than inflated: a text row on top and the map below
        // it.
        LinearLayout screen = new LinearLayout(this);
        screen.setOrientation(LinearLayout.VERTICAL);
        mPosition = new TextView(this);
        mPosition.setPadding(24, 24, 24, 24);
        screen.addView(mPosition);
        mMap = new MapView(this);
        mMap.setOnMapClickListener(this::choose);
        // A height of 0 with weight 1 lets the map fill whatever height the text row leaves.
        screen.addView(mMap, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f));
        setContentView(screen);

        // This is read after setContentView so that show can reach mPosition and mMap; position[0]
        // is the latitude and position[1] the longitude.
        double[] position = WeatherUpdater.getManualPosition(this);
        if (position == null) {
            mPosition.setText(R.string.maps_no_position);
        } else {
            show(position[0], position[1]);
        }
    }

    /**
     * Exposed so that callers can lay the map out and dispatch touches to it.
     */
    public MapView getMap() {
        return mMap;
    }

    /**
     * Stores the pair first, then shows it.
     */
    private void choose(double latitude, double longitude) {
        WeatherUpdater.setManualPosition(this, latitude, longitude);
        show(latitude, longitude);
    }

    private void show(double latitude, double longitude) {
        // With the format the tests expect, 45.0 and 0.0 read "Position: 45.00, 0.00".
        mPosition.setText(getString(R.string.maps_position, latitude, longitude));
        mMap.setMarker(latitude, longitude);
    }
}
