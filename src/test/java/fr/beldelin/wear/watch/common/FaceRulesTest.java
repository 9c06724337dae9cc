/*
 * Robolectric tests of the face's display rules, drawn with native graphics into a RecordingCanvas
 * and checked through the strings drawn. painter builds a WatchFacePainter from "KEY=int"
 * settings, and draw renders it at a chosen UTC hour and minute with 30 seconds, so texts can look
 * for the time, date, seconds and widget labels. setUp fixes the time zone to UTC and sets the
 * phone battery and weather bridges to 40 and 21 C; tearDown restores the zone and the locale
 * because both are process-wide. Date formatting and WidgetFormatter patterns are checked
 * directly.
 */
package fr.beldelin.wear.watch.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Bitmap;

import com.google.android.gms.wearable.DataMap;

import fr.beldelin.wear.watch.RecordingCanvas;
import fr.beldelin.wear.watch.framework.WidgetFormatter;
import fr.beldelin.wear.watch.framework.bridge.BridgeBattery;
import fr.beldelin.wear.watch.framework.bridge.BridgeConfig;
import fr.beldelin.wear.watch.framework.bridge.BridgeData;
import fr.beldelin.wear.watch.framework.bridge.BridgeWeather;
import fr.beldelin.wear.watch.framework.utils.Utils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.util.Arrays;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FaceRulesTest {
    /**
     * Matches an upper-case short date such as "THU, MAR 5".
     */
    private static final String DATE = "[A-Z]{3}, [A-Z]{3} \\d{1,2}";
    private final Context context = RuntimeEnvironment.getApplication();
    private TimeZone savedZone;
    private Locale savedLocale;

    @Before
    public void setUp() {
        savedZone = TimeZone.getDefault();
        savedLocale = Locale.getDefault();
        // Makes the calendar built in draw land on the hour and minute asked for.
        TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
        ((BridgeBattery) BridgeData.forType(BridgeData.TYPE_BATTERY_MOBILE)).set(40);
        ((BridgeWeather) BridgeData.forType(BridgeData.TYPE_WEATHER)).set(21, "C");
    }

    @After
    public void tearDown() {
        TimeZone.setDefault(savedZone);
        Locale.setDefault(savedLocale);
    }

    /** The texts the face draws at hour:minute UTC with the given settings, "KEY=value" each. */
    private List<String> texts(int hour, int minute, boolean ambient, String... settings) {
        return draw(painter(ambient, settings), hour, minute).texts;
    }

    /** A 320-pixel round face with the given settings, "KEY=value" each. */
    private WatchFacePainter painter(boolean ambient, String... settings) {
        DataMap map = new DataMap();
        for (String setting : settings) {
            // Each setting is split on "=" and parsed as an int, so it must read "KEY=number".
            String[] pair = setting.split("=");
            map.putInt(pair[0], Integer.parseInt(pair[1]));
        }
        // Every painter gets its own BridgeConfig built from the map, so settings do not carry
        // over between calls.
        WatchFacePainter painter = new WatchFacePainter(context, () -> { }, null, new BridgeConfig(map, "RAPIER"), false);
        painter.setSize(320, 320, true);
        painter.setDataReady(true);
        painter.setAmbientMode(ambient);
        return painter;
    }

    private static RecordingCanvas draw(WatchFacePainter painter, int hour, int minute) {
        RecordingCanvas canvas = new RecordingCanvas(320, 320);
        // A fixed date with 30 seconds, so a drawn "30" means the seconds are shown.
        painter.draw(canvas, new GregorianCalendar(2026, Calendar.MARCH, 5, hour, minute, 30).getTimeInMillis());
        return canvas;
    }

    @Test
    public void twelveHourTime() {
        // In twelve-hour mode midnight reads 12 with AM, noon is PM, and 13:07 becomes 1:07 unless
        // LEADING_ZERO pads it to 01:07.
        assertTrue(texts(0, 5, false, "TWELVE_MODE=1").containsAll(Arrays.asList("12:05", "AM")));
        assertTrue(texts(12, 0, false, "TWELVE_MODE=1").containsAll(Arrays.asList("12:00", "PM")));
        assertTrue(texts(13, 7, false, "TWELVE_MODE=1").containsAll(Arrays.asList("1:07", "PM")));
        assertTrue(texts(13, 7, false, "TWELVE_MODE=1", "LEADING_ZERO=1").contains("01:07"));
        // Without TWELVE_MODE the hour stays 13 and no PM label is drawn.
        List<String> day = texts(13, 7, false);
        assertTrue(day.contains("13:07"));
        assertFalse(day.contains("PM"));
    }

    @Test
    public void secondTimeZoneFollowsTheDate() {
        String[] zones = context.getResources().getStringArray(R.array.timezones);
        // The setting's value is the zone's index in the array plus one.
        int tokyo = Arrays.asList(zones).indexOf("Asia/Tokyo") + 1;
        // The second zone shows the present time there, after the date.
        Calendar now = Calendar.getInstance(TimeZone.getTimeZone("Asia/Tokyo"));
        // Only the hour and colon are matched, so a minute change during the test cannot break it.
        String hour = "  |  " + now.get(Calendar.HOUR_OF_DAY) + ":";
        // Calendar.HOUR gives 0 for twelve o'clock, which the face shows as 12.
        String twelveHour = "  |  " + (now.get(Calendar.HOUR) == 0 ? 12 : now.get(Calendar.HOUR)) + ":";
        String amPm = now.get(Calendar.AM_PM) == Calendar.AM ? " AM" : " PM";
        assertTrue(texts(13, 7, false, "TIMEZONE=" + tokyo).stream()
                .anyMatch(t -> t.matches(DATE + ".*") && t.contains(hour)));
        assertTrue(texts(13, 7, false, "TIMEZONE=" + tokyo, "TWELVE_MODE=1").stream()
                .anyMatch(t -> t.contains(twelveHour) && t.endsWith(amPm)));
        // Without a TIMEZONE setting, no text contains the "|" separator.
        assertTrue(texts(13, 7, false).stream().noneMatch(t -> t.contains("|")));
    }

    @Test
    public void ambientBranches() {
        // Essential ambient: time, date and the watch battery ("--", unknown on the phone); no
        // seconds, phone battery, weather widget or shortcut labels.
        List<String> essential = texts(13, 7, true);
        assertTrue(essential.contains("13:07"));
        assertTrue(essential.stream().anyMatch(t -> t.matches(DATE)));
        assertFalse(essential.contains("30"));
        assertTrue(essential.contains("--"));
        assertFalse(essential.contains("40%"));
        assertFalse(essential.contains("21°C"));
        assertFalse(essential.contains("TIMER"));

        // DIGITALAMB=0 and DATEAMB=0 take the time and the date away in ambient mode.
        List<String> bare = texts(13, 7, true, "DIGITALAMB=0", "DATEAMB=0");
        assertFalse(bare.contains("13:07"));
        assertTrue(bare.stream().noneMatch(t -> t.matches(DATE)));

        // AMBIENT_FULL=1 adds the battery and weather widgets but not the shortcut labels.
        List<String> withWidgets = texts(13, 7, true, "AMBIENT_FULL=1");
        assertTrue(withWidgets.containsAll(Arrays.asList("40%", "21°C")));
        assertFalse(withWidgets.contains("TIMER"));

        // AMBIENT_FULL=2 adds the shortcuts as well and still shows no seconds; here the time is
        // drawn even with DIGITALAMB=0.
        List<String> full = texts(13, 7, true, "AMBIENT_FULL=2", "DIGITALAMB=0");
        assertTrue(full.containsAll(Arrays.asList("13:07", "21°C", "TIMER")));
        assertFalse(full.contains("30"));

        // A change of Ambient display while in ambient draws at once what leaving ambient and
        // entering it again draws: the full face's colours, then the essential face's.
        WatchFacePainter painter = painter(true);
        // Trying 2 and then 0 checks the switch into the full face and the switch back to the
        // essential one.
        for (int ambientFull : new int[] {2, 0}) {
            painter.updateUiForKey(null, "AMBIENT_FULL", ambientFull);
            // The backgrounds are regenerated for the changed setting before the first image is
            // drawn.
            painter.needGenerateBackgrounds();
            Bitmap changed = draw(painter, 13, 7).bitmap;
            // Leaving and re-entering ambient mode produces the reference image for the same
            // setting.
            painter.setAmbientMode(false);
            painter.setAmbientMode(true);
            // sameAs compares the two bitmaps pixel by pixel.
            assertTrue(changed.sameAs(draw(painter, 13, 7).bitmap));
        }
    }

    @Test
    public void dateFormats() {
        // Under a French locale, with the last flag true the output stays in English; with it
        // false the French long form is used.
        Locale.setDefault(Locale.FRANCE);
        java.util.Date date = new GregorianCalendar(2026, Calendar.MARCH, 5).getTime();
        // With the first flag true the names are short whatever the second flag; with it false
        // they are full day and month names.
        assertEquals("Thu, Mar 5", Utils.getFullWatchDate(date, true, false, true));
        assertEquals("Thu, Mar 5", Utils.getFullWatchDate(date, true, true, true));
        assertEquals("Thursday, March 5", Utils.getFullWatchDate(date, false, true, true));
        assertEquals("jeudi 5 mars", Utils.getFullWatchDate(date, false, true, false));
        Locale.setDefault(Locale.US);
        // Under the US locale with the last flag false, the day comes before the month and there
        // is no comma.
        assertEquals("Thu 5 Mar", Utils.getFullWatchDate(date, true, true, false));
    }

    @Test
    public void formatterPatterns() {
        WidgetFormatter formatter = new WidgetFormatter();
        // Patterns are registered by index, and %% yields a literal percent sign.
        formatter.addFormatter(0, "%s°%s");
        formatter.addFormatter(1, "%s%%");
        assertEquals("22°C", formatter.format(0, 22, "C"));
        assertEquals("57%", formatter.format(1, 57));
        // An index with no pattern formats the value as plain text.
        assertEquals("1200", formatter.format(2, 1200));
    }
}
