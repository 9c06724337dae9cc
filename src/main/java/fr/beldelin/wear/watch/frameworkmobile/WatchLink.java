package fr.beldelin.wear.watch.frameworkmobile;

import android.content.Context;

import com.google.android.gms.wearable.Wearable;

import java.nio.charset.StandardCharsets;

/**
 * Sends to every watch found with the app's wear capability: each setting, the weather and the
 * premium state, one message each.
 */
public final class WatchLink {
    public static final String PATH_CONFIG = "/config/";
    public static final String PATH_WEATHER = "/weather";
    public static final String PATH_PREMIUM = "/premium";

    private WatchLink() {
    }

    /** Sends payload on path to each watch; returns how many were reached. */
    public static int send(Context context, String path, String payload) {
        String capability = ((AbstractMobileApplication) context.getApplicationContext()).getWearCapability();
        int sent = 0;
        for (Wearable.Node node : Wearable.getReachableNodes(context, capability)) {
            Wearable.sendMessage(context, node.getId(), path, payload.getBytes(StandardCharsets.UTF_8));
            sent++;
        }
        return sent;
    }

    public static int sendConfig(Context context, String key, String value) {
        return send(context, PATH_CONFIG + key, value);
    }
}
