package fr.beldelin.wear.watch.framework.utils;

import android.util.Log;

/**
 * Debug logging of the framework and the faces, to android.util.Log.
 */
public final class Logger {
    private Logger() {
    }

    public static void d(String tag, String msg) {
        Log.d(tag, msg);
    }
}
