package fr.beldelin.wear.watch.frameworkmobile;

import android.app.Application;

/**
 * The phone app of one face: what the shared screens, the widget, the weather and the watch link
 * need to know of it.
 */
public abstract class AbstractMobileApplication extends Application {
    /** The capability the watch side announces, to find the watch. */
    public abstract String getWearCapability();

    /** The settings screen, opened by a tap on a home-screen widget. */
    public abstract Class<?> getConfigClass();

    /** The view drawing the face, with a (Context, Boolean isWidget) constructor. */
    public abstract Class<?> getWatchFaceViewClass();

    /** The weather provider's API key. */
    public abstract String getOwmId();

    public abstract String getAdAppId();

    public abstract String getAdUnitId();

    /** The settings screen's title. */
    public abstract String getAppName();

    /** The face's name, drawn when none is set. */
    public abstract String getAppNameWF();

    /** The settings screen's header icon. */
    public abstract int getPreviewIcon();
}
