package com.velvovik.internal.services;

import android.net.ConnectivityManager;

public interface NetworkMonitor2 {

    ConnectivityManager getConnectivityManager();

    boolean isNetworkAvailable();

    int getNetworkType();

    boolean isWifiConnected();

    /**
     * The listener runs when connectivity changes.
     */
    void runOnNetworkChange(Runnable updateListener);

}
