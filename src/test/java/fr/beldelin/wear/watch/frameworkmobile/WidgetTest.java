/*
 * Checks the home-screen widget under Robolectric. Each test creates a widget for the provider and
 * then does one of four things: reads the face bitmap the shadow widget manager holds, edits it
 * through a settings activity opened with its id, follows the activity a tap starts, or inspects
 * the redraw alarm. The widget is drawn from the store written with false, never from the watch
 * store written with true.
 */
package fr.beldelin.wear.watch.frameworkmobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.google.android.gms.wearable.Wearable;

import fr.beldelin.wear.watch.frameworkmobile.widget.WatchFaceWidgetProvider;
import fr.beldelin.wear.watch.rapier.WatchFaceCompanionConfigActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlarmManager;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class WidgetTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final AppWidgetManager widgets = AppWidgetManager.getInstance(app);

    @Before
    public void setUp() {
        // The watch node is static and keeps every message across tests, so it is emptied first;
        // otherwise the isEmpty check below would see earlier sends.
        Wearable.getWatch().clearReceived();
        // Without hands, which would cross the panel's pixel read at some times of the day.
        ConfigStore.put(app, false, "NEEDLES", 0);
    }

    /**
     * The widget view is an ImageView holding the whole face as a BitmapDrawable; these casts fail
     * if the provider shows it any other way.
     */
    private Bitmap face(int id) {
        ImageView view = (ImageView) shadowOf(widgets).getViewFor(id);
        return ((BitmapDrawable) view.getDrawable()).getBitmap();
    }

    /** The colour of the digital panel, which BG_COLOR tints. */
    private int panel(int id) {
        Bitmap face = face(id);
        // Scales the design point (480, 240) of the 550-unit face to the bitmap size with integer
        // division: on a 550-pixel bitmap it stays (480, 240), and on a 320-pixel one it becomes
        // (279, 139).
        return face.getPixel(480 * face.getWidth() / 550, 240 * face.getHeight() / 550);
    }

    @Test
    public void anAddedWidgetShowsTheFaceOfTheWidgetSettings() {
        ConfigStore.put(app, false, "BG_COLOR", Color.RED);
        ConfigStore.put(app, true, "BG_COLOR", Color.BLUE);

        // Red is in the widget store and blue in the watch store, so reading red proves a new
        // widget is drawn from the widget store.
        int id = shadowOf(widgets).createWidget(WatchFaceWidgetProvider.class, R.layout.widget_face);

        assertEquals(Color.RED, panel(id));
    }

    @Test
    public void aChangeFromTheWidgetSettingsRedrawsItAndReachesNoWatch() {
        int id = shadowOf(widgets).createWidget(WatchFaceWidgetProvider.class, R.layout.widget_face);
        WatchFaceCompanionConfigActivity settings = Robolectric.buildActivity(WatchFaceCompanionConfigActivity.class,
                new Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id)).setup().get();

        ((ViewGroup) settings.findViewById(android.R.id.list).findViewWithTag("BG_COLOR")).getChildAt(4).performClick();

        // Swatch index 4 must store this colour. The widget is redrawn at once, and because the
        // activity was opened with a widget id, nothing reaches the watch.
        assertEquals(0xFF1E88E5, panel(id));
        assertTrue(Wearable.getWatch().getReceived().isEmpty());
    }

    @Test
    public void aTapOpensTheSettingsForTheWidget() {
        int id = shadowOf(widgets).createWidget(WatchFaceWidgetProvider.class, R.layout.widget_face);

        shadowOf(widgets).getViewFor(id).performClick();

        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(WatchFaceCompanionConfigActivity.class.getName(), started.getComponent().getClassName());
        // The -1 default makes a missing id fail instead of matching by chance.
        assertEquals(id, started.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1));
    }

    @Test
    public void widgetsAreDrawnAgainEveryMinute() {
        shadowOf(widgets).createWidget(WatchFaceWidgetProvider.class, R.layout.widget_face);
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(app.getSystemService(AlarmManager.class)).peekNextScheduledAlarm();
        assertEquals(60_000L, alarm.getIntervalMs());
        // A zero remainder means the first trigger falls on a whole minute, so each redraw lands
        // on a minute boundary.
        assertEquals(0, alarm.getTriggerAtMs() % 60_000L);
    }
}
