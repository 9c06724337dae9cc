/*
 * The app's start in its host, Robolectric: starts the weather server stand-in, opens the settings
 * screen as the launcher does, updates the weather and saves a picture of the whole screen (and one
 * with every card open), adds the home-screen widget as a launcher does and saves its picture, then
 * prints where the pictures are. Run: mvn -q test -Dtest=AppStart -Dsurefire.failIfNoSpecifiedTests=false
 */
package standin.start;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.BatteryManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;

import fr.beldelin.wear.watch.frameworkmobile.R;
import fr.beldelin.wear.watch.frameworkmobile.weather.WeatherUpdater;
import fr.beldelin.wear.watch.frameworkmobile.widget.WatchFaceWidgetProvider;
import fr.beldelin.wear.watch.rapier.WatchFaceCompanionConfigActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import standin.weather.WeatherServer;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {
    private static final File PICTURES = new File("target/pictures");

    @Test
    public void start() throws Exception {
        try (WeatherServer weather = new WeatherServer(WeatherServer.STATIONS)) {
            android.app.Application app = RuntimeEnvironment.getApplication();
            // The phone: its battery, and a weather position picked on the map.
            app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                    .putExtra(BatteryManager.EXTRA_LEVEL, 76).putExtra(BatteryManager.EXTRA_SCALE, 100));
            WeatherUpdater.prefs(app).edit().putString(WeatherUpdater.KEY_BASE_URL, weather.getBaseUrl())
                    .putInt(WeatherUpdater.KEY_MANUAL, 1).apply();
            WeatherUpdater.setManualPosition(app, 48.85, 2.35);

            Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
            Activity settings = Robolectric.buildActivity(WatchFaceCompanionConfigActivity.class, launcher).setup().get();
            View root = settings.findViewById(android.R.id.list);
            root.findViewWithTag("WEATHER_UPDATE").performClick();
            waitFor(() -> !((TextView) root.findViewWithTag("WEATHER_STATE")).getText().toString().endsWith("…"));
            View screen = ((ScrollView) root).getChildAt(0);
            System.out.println("Settings screen: " + save(screen, "settings.png"));
            openCards(screen);
            System.out.println("Settings screen, every card open: " + save(screen, "settings-open.png"));

            // The home-screen widget, added as a launcher adds it.
            AppWidgetManager widgets = AppWidgetManager.getInstance(app);
            int id = shadowOf(widgets).createWidget(WatchFaceWidgetProvider.class, R.layout.widget_face);
            ImageView widget = (ImageView) shadowOf(widgets).getViewFor(id);
            System.out.println("Home-screen widget: " + save(widget, "widget.png", widget.getDrawable().getIntrinsicWidth()));
        }
    }

    /** Taps the title of each closed card. */
    private static void openCards(View view) {
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            View last = group.getChildCount() > 0 ? group.getChildAt(group.getChildCount() - 1) : null;
            if (last instanceof TextView && "▸".contentEquals(((TextView) last).getText())) {
                group.performClick();
            }
            for (int i = 0; i < group.getChildCount(); i++) {
                openCards(group.getChildAt(i));
            }
        }
    }

    /** Runs the main looper until done says so, for at most ten seconds. */
    public static void waitFor(java.util.function.BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Draws view at its full height, 1080 pixels wide, into target/pictures/name. */
    public static String save(View view, String name) throws IOException {
        return save(view, name, 1080);
    }

    /** Draws view at its full height, width pixels wide, into target/pictures/name. */
    public static String save(View view, String name, int width) throws IOException {
        view.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        view.layout(0, 0, width, view.getMeasuredHeight());
        Bitmap bitmap = Bitmap.createBitmap(width, Math.max(1, view.getMeasuredHeight()), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.WHITE);
        view.draw(canvas);
        PICTURES.mkdirs();
        File file = new File(PICTURES, name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file.getAbsolutePath();
    }
}
