/*
 * Stand-in for the maps library's map: a plain view of the whole world (longitude across,
 * latitude down, both linear) that turns a tap into a latitude and longitude.
 */
package standin.maps;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.MotionEvent;
import android.view.View;

public class MapView extends View {
    /** Told the position of each tap. */
    public interface OnMapClickListener {
        void onMapClick(double latitude, double longitude);
    }

    private final Paint mMarkerPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private OnMapClickListener mListener;
    private double mLatitude = Double.NaN;
    private double mLongitude = Double.NaN;

    public MapView(Context context) {
        super(context);
        setBackgroundColor(Color.rgb(0x4F, 0x9D, 0xC8));
        mMarkerPaint.setColor(Color.RED);
    }

    public void setOnMapClickListener(OnMapClickListener listener) {
        mListener = listener;
    }

    /** Shows a marker at the position. */
    public void setMarker(double latitude, double longitude) {
        mLatitude = latitude;
        mLongitude = longitude;
        invalidate();
    }

    public double latitudeAt(float y) {
        return 90.0 - 180.0 * y / getHeight();
    }

    public double longitudeAt(float x) {
        return 360.0 * x / getWidth() - 180.0;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_UP) {
            double latitude = latitudeAt(event.getY());
            double longitude = longitudeAt(event.getX());
            setMarker(latitude, longitude);
            if (mListener != null) {
                mListener.onMapClick(latitude, longitude);
            }
        }
        return true;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (!Double.isNaN(mLatitude)) {
            float x = (float) ((mLongitude + 180.0) / 360.0 * getWidth());
            float y = (float) ((90.0 - mLatitude) / 180.0 * getHeight());
            canvas.drawCircle(x, y, 12f, mMarkerPaint);
        }
    }
}
