/*
 * Draws the face view onto a recording canvas and checks both the text and rectangles it drew and
 * the pixels of its 320-pixel bitmap. Settings go into the watch store before a view is built, and
 * each drawing after a change uses a new view. Hands are turned off with NEEDLES 0 wherever a
 * pixel read or colour count could hit a hand at some time of day.
 */
package fr.beldelin.wear.watch.rapier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.BatteryManager;

import org.robolectric.RuntimeEnvironment;

import fr.beldelin.wear.watch.RecordingCanvas;
import fr.beldelin.wear.watch.frameworkmobile.ConfigStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class WatchFaceViewTest {
    private final Context context = RuntimeEnvironment.getApplication();

    private RecordingCanvas drawWatchFace() {
        return RecordingCanvas.draw(new WatchFaceView(context, false));
    }

    /** Pixel at a point given in the face's 550-unit design space. */
    private static int pixel(RecordingCanvas canvas, float x, float y) {
        // Scales design units by 320/550 and truncates, so (60, 275) becomes pixel (34, 160).
        return canvas.bitmap.getPixel((int) (x * 320 / 550), (int) (y * 320 / 550));
    }

    /**
     * Counts exact matches over all 102,400 pixels; anti-aliased edges in blended colours are not
     * counted.
     */
    private static int count(RecordingCanvas canvas, int color) {
        int found = 0;
        for (int x = 0; x < 320; x++) {
            for (int y = 0; y < 320; y++) {
                found += canvas.bitmap.getPixel(x, y) == color ? 1 : 0;
            }
        }
        return found;
    }

    @Test
    public void drawsTimeDateBatteryTicksAndHands() {
        Intent battery = new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, 57).putExtra(BatteryManager.EXTRA_SCALE, 100);
        // The sticky battery broadcast, level 57 of scale 100, is what the face reads back as the
        // "57%" text.
        context.sendStickyBroadcast(battery);
        ConfigStore.put(context, true, "HANDSH_COLOR", Color.GREEN);

        RecordingCanvas face = drawWatchFace();

        assertTrue(face.texts.toString(), face.texts.stream().anyMatch(t -> t.matches("\\d{1,2}:\\d\\d")));
        assertTrue(face.texts.stream().anyMatch(t -> t.matches("[A-Z]{3}, [A-Z]{3} \\d{1,2}")));
        assertTrue(face.texts.contains("57%"));
        // Five lit phone battery ticks; the unknown watch battery lights none.
        assertEquals(5, face.rects);
        // Green is only the hand colour here, so over a hundred green pixels means hands were
        // drawn; with NEEDLES 0 below, none are.
        assertTrue(count(face, Color.GREEN) > 100);

        ConfigStore.put(context, true, "NEEDLES", 0);
        assertEquals(0, count(drawWatchFace(), Color.GREEN));
    }

    @Test
    public void storedSettingsChangeTheFace() {
        // Without hands, which would cross the pixels read at some times of the day.
        ConfigStore.put(context, true, "NEEDLES", 0);
        RecordingCanvas before = drawWatchFace();
        assertEquals(Color.parseColor("#263238"), pixel(before, 60, 275));
        assertFalse(before.texts.contains("AM") || before.texts.contains("PM"));

        ConfigStore.put(context, true, "BG_COLOR", Color.RED);
        // Index 2 picks another background picture, which changes the colour at (60, 275) from the
        // default one.
        ConfigStore.put(context, true, "BACKGROUND_IDX", 2);
        ConfigStore.put(context, true, "TWELVE_MODE", 1);
        RecordingCanvas after = drawWatchFace();

        assertEquals(Color.RED, pixel(after, 480, 240));
        assertEquals(Color.parseColor("#004D40"), pixel(after, 60, 275));
        assertTrue(after.texts.contains("AM") || after.texts.contains("PM"));

        ConfigStore.put(context, true, "DRIVER_NAME", "EPEE");
        RecordingCanvas named = drawWatchFace();
        // The name is drawn into the background, between y = 80 and 120 design units.
        int[] title = new int[320 * 25];
        int[] newTitle = new int[320 * 25];
        // Design rows 80 to 120 become pixel rows 46 to 69 at 320/550, so the 25-row band starting
        // at row 45 covers the name.
        after.bitmap.getPixels(title, 0, 320, 0, 45, 320, 25);
        named.bitmap.getPixels(newTitle, 0, 320, 0, 45, 320, 25);
        assertFalse(java.util.Arrays.equals(title, newTitle));
    }

    @Test
    public void tapSwitchesAmbient() {
        ConfigStore.put(context, true, "NEEDLES", 0);
        WatchFaceView view = new WatchFaceView(context, false);
        RecordingCanvas interactive = RecordingCanvas.draw(view);
        // A click on the view toggles ambient mode; the second click below switches it back.
        view.performClick();
        RecordingCanvas ambient = RecordingCanvas.draw(view);

        assertTrue(view.getPainter().isInAmbientMode());
        // The background picture is left out in ambient and the seconds are not drawn.
        assertNotEquals(pixel(interactive, 60, 275), pixel(ambient, 60, 275));
        assertEquals(Color.BLACK, pixel(ambient, 60, 275));
        assertTrue(ambient.texts.size() < interactive.texts.size());

        view.performClick();
        assertFalse(view.getPainter().isInAmbientMode());
    }
}
