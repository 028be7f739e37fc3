/*
 * Answers network questions synchronously by querying the ConnectivityManager on each call and
 * mapping the results to simple values. Every query catches failures and falls back to a value
 * that does not hold requests back: available, unknown type or not restricted. The class is open,
 * so subclasses may replace any of these answers.
 */
package com.velvovik.internal.services

import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Build
import android.telephony.TelephonyManager

/**
 * Network state read on demand from a ConnectivityManager, with no change callbacks. Without a
 * manager (the placeholder used before initialization) the network is reported as available and
 * of unknown type, and a change listener runs at once because no change will ever be seen.
 */
internal open class BasicNetworkMonitor(
    private val connectivity: ConnectivityManager?
) : NetworkMonitor {

    override fun getConnectivityManager(): ConnectivityManager? = connectivity

    @Suppress("DEPRECATION")
    override fun isNetworkAvailable(): Boolean {
        val manager = connectivity ?: return true
        return try {
            // From API 23 the capabilities of the active network decide. Older versions fall back
            // to the connected state of the active network info.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                val capabilities = manager.getNetworkCapabilities(manager.activeNetwork)
                capabilities != null &&
                        capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
            } else {
                manager.activeNetworkInfo?.isConnected == true
            }
        } catch (e: Throwable) {
            // Without ACCESS_NETWORK_STATE the state is unknown, so requests are not held back.
            true
        }
    }

    /**
     * OpenRTB connection type: 0 unknown, 1 ethernet, 2 wifi, 3 cellular of unknown generation,
     * 4 2G, 5 3G, 6 4G and 7 5G.
     */
    @Suppress("DEPRECATION")
    override fun getNetworkType(): Int {
        val manager = connectivity ?: return 0
        return try {
            // The active network info is used on every API level, and no active network gives 0.
            val info = manager.activeNetworkInfo ?: return 0
            when (info.type) {
                ConnectivityManager.TYPE_ETHERNET -> 1
                ConnectivityManager.TYPE_WIFI -> 2
                // Cellular subtypes are grouped by generation; for example, LTE gives 6 and an
                // unlisted subtype gives 3. Other transports, such as Bluetooth or VPN, give 0.
                ConnectivityManager.TYPE_MOBILE -> when (info.subtype) {
                    TelephonyManager.NETWORK_TYPE_GPRS,
                    TelephonyManager.NETWORK_TYPE_EDGE,
                    TelephonyManager.NETWORK_TYPE_CDMA,
                    TelephonyManager.NETWORK_TYPE_1xRTT,
                    TelephonyManager.NETWORK_TYPE_IDEN,
                    TelephonyManager.NETWORK_TYPE_GSM -> 4
                    TelephonyManager.NETWORK_TYPE_UMTS,
                    TelephonyManager.NETWORK_TYPE_EVDO_0,
                    TelephonyManager.NETWORK_TYPE_EVDO_A,
                    TelephonyManager.NETWORK_TYPE_HSDPA,
                    TelephonyManager.NETWORK_TYPE_HSUPA,
                    TelephonyManager.NETWORK_TYPE_HSPA,
                    TelephonyManager.NETWORK_TYPE_EVDO_B,
                    TelephonyManager.NETWORK_TYPE_EHRPD,
                    TelephonyManager.NETWORK_TYPE_HSPAP,
                    TelephonyManager.NETWORK_TYPE_TD_SCDMA -> 5
                    TelephonyManager.NETWORK_TYPE_LTE,
                    TelephonyManager.NETWORK_TYPE_IWLAN -> 6
                    TelephonyManager.NETWORK_TYPE_NR -> 7
                    else -> 3
                }
                else -> 0
            }
        } catch (e: Throwable) {
            0
        }
    }

    /**
     * Follows getNetworkType, so it is false without a manager or when the type cannot be read.
     */
    override fun isWifiConnected(): Boolean = getNetworkType() == 2

    override fun isBackgroundRestricted(): Boolean {
        val manager = connectivity ?: return false
        // Background data restriction exists only from API 24, so older versions report no
        // restriction.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) return false
        return try {
            manager.restrictBackgroundStatus ==
                    ConnectivityManager.RESTRICT_BACKGROUND_STATUS_ENABLED
        } catch (e: Throwable) {
            false
        }
    }

    override fun runOnNetworkChange(updateListener: Runnable) {
        // Runs the listener at once on the calling thread.
        updateListener.run()
    }
}
