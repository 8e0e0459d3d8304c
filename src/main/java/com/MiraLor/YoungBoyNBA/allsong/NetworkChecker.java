/*
 * Reports whether the active network is connected, using a Context held in a static field; until
 * setContext has run, it answers false.
 */
package com.MiraLor.YoungBoyNBA.allsong;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Tells whether a network is connected. AudioCacheService hands it a Context when it is created.
 */
public final class NetworkChecker {

    private static Context context;

    private NetworkChecker() {
    }

    static void setContext(Context appContext) {
        // Keeps the application context, so the static field does not hold the Service or Activity
        // that was passed in.
        context = appContext.getApplicationContext();
    }

    public static boolean isConnected() {
        if (context == null) {
            return false;
        }
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network, info is null, which counts as not connected.
        NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }
}
