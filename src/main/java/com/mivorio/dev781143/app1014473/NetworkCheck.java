/*
 * Reports connectivity through static queries on the system ConnectivityManager, using a Context
 * that must be installed first with init.
 */
package com.mivorio.dev781143.app1014473;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Answers from the device's active network. Its callers pass no Context, so AudioCacheService
 * hands the application context over with init when it is created.
 */
public final class NetworkCheck {

    private static Context context;

    private NetworkCheck() {
    }

    /**
     * Only the application context is kept, so the static field never holds an activity alive.
     * Before init, context is null and every query fails with a NullPointerException.
     */
    static void init(Context context) {
        NetworkCheck.context = context.getApplicationContext();
    }

    public static boolean isNetworkAvailable() {
        NetworkInfo info = activeNetwork();
        return info != null && info.isConnected();
    }

    public static boolean isWifi() {
        NetworkInfo info = activeNetwork();
        return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
    }

    private static NetworkInfo activeNetwork() {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // No active network, or no manager, gives null, which both queries read as false.
        return manager == null ? null : manager.getActiveNetworkInfo();
    }
}
