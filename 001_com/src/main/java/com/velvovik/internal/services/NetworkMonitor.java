/*
 * Declares connectivity queries and a change hook. The three default methods only forward to
 * isNetworkAvailable, getNetworkType and runOnNetworkChange, so an implementation overrides those
 * and gets the other names with the same behaviour.
 */
package com.velvovik.internal.services;

import android.net.ConnectivityManager;

public interface NetworkMonitor {

    ConnectivityManager getConnectivityManager();

    boolean isNetworkAvailable();

    int getNetworkType();

    boolean isWifiConnected();

    /**
     * The listener runs when connectivity changes.
     */
    void runOnNetworkChange(Runnable updateListener);

    /**
     * True when background data is restricted for this app by Data Saver.
     */
    boolean isBackgroundRestricted();

    // Names other callers use for the members above.
    default boolean isConnected() {
        return isNetworkAvailable();
    }

    default int connectionType() {
        return getNetworkType();
    }

    default void runWhenConnected(Runnable listener) {
        runOnNetworkChange(listener);
    }

}
