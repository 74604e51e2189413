/*
 * Answers false before setContext, and when there is no ConnectivityManager or no active network.
 */
package com.norlevia.app;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Tells whether the device has a connected network. AudioCacheService hands it the application
 * context when it is created, since the static callers have none.
 */
final class ConnectivityChecker {
    private static Context context;

    static void setContext(Context applicationContext) {
        context = applicationContext;
    }

    static boolean isConnected() {
        if (context == null)
            return false;
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // getActiveNetworkInfo gives null when no network is active, which counts as not
        // connected.
        NetworkInfo network = manager != null ? manager.getActiveNetworkInfo() : null;
        return network != null && network.isConnected();
    }
}
