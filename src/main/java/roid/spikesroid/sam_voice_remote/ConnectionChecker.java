/*
 * Turns the Wi-Fi and mobile-data state reported by the system ConnectivityManager into the codes
 * given in the class comment. Each call asks the manager afresh.
 */
package roid.spikesroid.sam_voice_remote;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Reports the phone's connection: 2 for Wi-Fi, 1 for mobile data only, 0 for none.
 */
class ConnectionChecker {
    final ConnectivityManager manager;

    ConnectionChecker(Context context) {
        this.manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
    }

    int getPrimaryConnection() {
        return isConnected(ConnectivityManager.TYPE_WIFI) ? 2 : 0;
    }

    int getSecondaryConnection() {
        return isConnected(ConnectivityManager.TYPE_MOBILE) ? 1 : 0;
    }

    private boolean isConnected(int type) {
        NetworkInfo info = this.manager.getNetworkInfo(type);
        // A device without that network type gets null back, which counts as not connected.
        return info != null && info.isConnected();
    }
}
