/*
 * Renders the watch face into a square bitmap for each home-screen widget and hands it over
 * through RemoteViews, with a tap that opens the app's config screen for that widget id. onUpdate
 * draws every listed widget and then arms a repeating alarm whose broadcast returns to onUpdate at
 * each minute boundary; updateAll lets other code trigger the same path directly. onDisabled
 * cancels that alarm by rebuilding the same PendingIntent. The size comes from the smaller of the
 * widget's reported minimum width and height.
 */
package fr.beldelin.wear.watch.frameworkmobile.widget;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Bundle;
import android.view.View;
import android.widget.RemoteViews;

import fr.beldelin.wear.watch.frameworkmobile.AbstractMobileApplication;
import fr.beldelin.wear.watch.frameworkmobile.AbstractWatchFaceView;
import fr.beldelin.wear.watch.frameworkmobile.R;

/**
 * The home-screen widget: the face drawn from the widgets' settings into a picture, for each
 * widget, every minute and after each change of those settings. A tap opens the settings screen
 * for the widget.
 */
public class WatchFaceWidgetProvider extends AppWidgetProvider {
    /**
     * One minute, which is also the grid the first alarm is aligned to.
     */
    static final long REFRESH_MS = 60_000L;
    /**
     * Used when the widget reports no size or a size of zero or less.
     */
    private static final int DEFAULT_SIZE_DP = 180;

    /** Draws every widget again. */
    public static void updateAll(Context context) {
        AppWidgetManager manager = AppWidgetManager.getInstance(context);
        // A fresh instance is used here; when ids is empty, nothing is drawn and no alarm is
        // armed.
        int[] ids = manager.getAppWidgetIds(new ComponentName(context, WatchFaceWidgetProvider.class));
        new WatchFaceWidgetProvider().onUpdate(context, manager, ids);
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager manager, int[] appWidgetIds) {
        // The cast requires the application to extend AbstractMobileApplication.
        AbstractMobileApplication app = (AbstractMobileApplication) context.getApplicationContext();
        for (int id : appWidgetIds) {
            RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget_face);
            views.setImageViewBitmap(R.id.widget_face, draw(context, sizePx(context, manager, id)));
            // FLAG_ACTIVITY_NEW_TASK is needed because the activity is started from outside any
            // activity.
            Intent settings = new Intent(context, app.getConfigClass())
                    .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // Using the widget id as the request code keeps one PendingIntent per widget; with a
            // shared code, FLAG_UPDATE_CURRENT would overwrite the extra and every widget would
            // open the last id.
            views.setOnClickPendingIntent(R.id.widget_face, PendingIntent.getActivity(context, id, settings,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
            manager.updateAppWidget(id, views);
        }
        // Skipped for an empty id array.
        if (appWidgetIds.length > 0) {
            scheduleRefresh(context);
        }
    }

    @Override
    public void onDisabled(Context context) {
        // Cancelling matches an equal intent, so refreshIntent must build the same action and
        // component it was scheduled with.
        alarms(context).cancel(refreshIntent(context));
    }

    private static int sizePx(Context context, AppWidgetManager manager, int id) {
        Bundle options = manager.getAppWidgetOptions(id);
        // The smaller side keeps the face square inside the widget: 250 x 180 dp gives 180 dp,
        // which becomes 360 px at density 2.0.
        int dp = Math.min(options.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH, DEFAULT_SIZE_DP),
                options.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT, DEFAULT_SIZE_DP));
        return Math.round((dp > 0 ? dp : DEFAULT_SIZE_DP) * context.getResources().getDisplayMetrics().density);
    }

    /** The face of the widgets' settings, size pixels square. */
    static Bitmap draw(Context context, int size) {
        View face = AbstractWatchFaceView.create(context, true);
        // A view that is not attached must be measured and laid out at an exact size before draw.
        face.measure(View.MeasureSpec.makeMeasureSpec(size, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(size, View.MeasureSpec.EXACTLY));
        face.layout(0, 0, size, size);
        // ARGB_8888 keeps an alpha channel in the picture.
        Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        face.draw(new Canvas(bitmap));
        return bitmap;
    }

    private static AlarmManager alarms(Context context) {
        return (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
    }

    private static PendingIntent refreshIntent(Context context) {
        // The ids are read when the intent is built, and FLAG_UPDATE_CURRENT replaces the stored
        // list each time it is scheduled.
        Intent update = new Intent(context, WatchFaceWidgetProvider.class).setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, AppWidgetManager.getInstance(context)
                        .getAppWidgetIds(new ComponentName(context, WatchFaceWidgetProvider.class)));
        return PendingIntent.getBroadcast(context, 0, update, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    /** Draws the widgets again at the start of each minute. */
    private static void scheduleRefresh(Context context) {
        // Rounds up to the next minute boundary: a now of 125_000 ms gives 180_000.
        long next = (System.currentTimeMillis() / REFRESH_MS + 1) * REFRESH_MS;
        // RTC does not wake the device, and setting an alarm with an equal PendingIntent replaces
        // the earlier one, so calling this on every update does not stack alarms.
        alarms(context).setRepeating(AlarmManager.RTC, next, REFRESH_MS, refreshIntent(context));
    }
}
