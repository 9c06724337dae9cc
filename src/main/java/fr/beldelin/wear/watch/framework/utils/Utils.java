package fr.beldelin.wear.watch.framework.utils;

import android.graphics.Paint;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Text helpers shared by the faces.
 */
public final class Utils {
    private Utils() {
    }

    /** Width of text drawn with paint: the sum of its characters' advances. */
    public static float getWidthFromString(String text, Paint paint) {
        float[] widths = new float[text.length()];
        paint.getTextWidths(text, widths);
        float sum = 0f;
        for (float width : widths) {
            sum += width;
        }
        return sum;
    }

    /** Today's date as the face shows it; see {@link #getFullWatchDate(Date, boolean, boolean, boolean)}. */
    public static String getFullWatchDate(boolean shortNames, boolean european, boolean forcedUs) {
        return getFullWatchDate(new Date(), shortNames, european, forcedUs);
    }

    /**
     * The date as "EEE, MMM d" (US order), or "EEE d MMM" when european. forcedUs keeps the US
     * order and English names whatever the switch or the locale; otherwise the names follow the
     * locale. shortNames false gives the full day and month names.
     */
    public static String getFullWatchDate(Date date, boolean shortNames, boolean european, boolean forcedUs) {
        String day = shortNames ? "EEE" : "EEEE";
        String month = shortNames ? "MMM" : "MMMM";
        String pattern = european && !forcedUs ? day + " d " + month : day + ", " + month + " d";
        Locale locale = forcedUs ? Locale.US : Locale.getDefault();
        return new SimpleDateFormat(pattern, locale).format(date);
    }
}
