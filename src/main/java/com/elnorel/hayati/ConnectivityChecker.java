/*
 * Answers, with no Context passed in, whether the active network is connected, by reaching the
 * application reflectively and asking its ConnectivityManager; a failed reflective call counts as
 * offline.
 */
package com.elnorel.hayati;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Tells whether a network is connected. Its callers hold no Context, so it asks the
 * ConnectivityManager of the application that ActivityThread.currentApplication returns.
 */
final class ConnectivityChecker {
    private ConnectivityChecker () { }

    static boolean isAvailable () {
        try {
            Context context = (Context) Class.forName ("android.app.ActivityThread").getMethod ("currentApplication").invoke (null);
            ConnectivityManager manager = (ConnectivityManager) context.getSystemService (Context.CONNECTIVITY_SERVICE);
            NetworkInfo info = manager.getActiveNetworkInfo ();
            // getActiveNetworkInfo gives null when there is no active network, which also reads as
            // offline.
            return info != null && info.isConnected ();
        }
        catch (ReflectiveOperationException e) {
            return false;
        }
    }
}
