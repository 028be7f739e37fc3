/*
 * Network-state interface: a nullable ConnectivityManager, connection and metered flags, a network
 * type code, and whenConnected taking a Runnable.
 */
package com.velvovik.internal.services;

import android.net.ConnectivityManager;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

public interface NetworkManager {

    @Nullable
    ConnectivityManager getConnectivityManager();

    boolean isConnected();

    int getNetworkType();

    boolean isMetered();

    void whenConnected(@NonNull Runnable task);

}
