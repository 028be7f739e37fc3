/*
 * Applies remote analytics settings and reports stored impression revenue. onRemoteSettings reads
 * the collection mask, the revenue commission and the waterfall name, and forces the mask back to
 * 8 in test mode. It then loads the pending revenue from SdkService.preferences and flushes it.
 * flushImpressionRevenue converts the stored integer to a decimal value, logs events through
 * SdkService.sdkHelper as the mask bits allow, then zeroes the pending total and saves it.
 */
package com.velvovik.internal.services

import android.content.Context
import android.os.Bundle
import android.util.Log

import com.velvovik.internal.ExceptionLogger
import com.velvovik.internal.main.ConfigListener
import com.velvovik.internal.main.ServiceContainer
import com.velvovik.mediation.DebugUnit
import com.velvovik.sdk.base.CASAnalytics

internal class AnalyticsService : ConfigListener, DebugUnit {

    override val logTag: String
        get() = "Analytics service"

    /**
     * Bit flags: 1024 enables the "ad_impression" event and 64 enables the CASAnalytics impression
     * event; the default 8 enables neither.
     */
    var collectionMask = 8

    var waterfallName: String? = null

    /**
     * Fraction of revenue kept after commission: a remote revenueCommission of 25 gives 1 - 0.25 =
     * 0.75.
     */
    var revenueShare = 0.9f

    var pendingImpressionRevenue = 0L

    override fun onRemoteSettings(services: ServiceContainer) {
        val sdk = SdkService
        services.settings.remoteConfig?.apply {
            collectionMask = optInt("collectAnalytics", 8)
            // Only commissions from 0 to 100 are accepted; the -1 default and out-of-range values
            // leave the current share.
            optInt("revenueCommission", -1).let { ln ->
                if (ln >= 0 && ln < 101) {
                    revenueShare = 1f - ln / 100f
                }
            }
            // When the 1 bit of abTestIgnore is set, the previous waterfallName is kept.
            if (optInt("abTestIgnore", 0) and 1 != 1) {
                waterfallName = opt("waterfallName")?.toString()
            }
        }
        if (sdk.isTestMode()) {
            collectionMask = 8
        }

        // The in-memory total serves as the default when nothing is stored.
        pendingImpressionRevenue = sdk.preferences.getLong(
            "impression_revenue_bundle",
            pendingImpressionRevenue
        )
        flushImpressionRevenue()
    }

    fun flushImpressionRevenue() {
        if (pendingImpressionRevenue == 0L) return

        val reportAd = collectionMask and 1024 == 1024
        val reportImp = collectionMask and 64 == 64
        if (reportImp || reportAd) {
            // The stored total is in millionths, so 2500000 is reported as 2.5.
            val impressionRevenue = pendingImpressionRevenue / 1000000.0
            SdkService.sdkHelper?.apply {
                val bundle = Bundle()
                bundle.putString("ad_platform", waterfallName ?: "")
                bundle.putString("ad_source", "ads_bundle")
                bundle.putString("ad_format", "ads_bundle")
                bundle.putString("ad_unit_name", "ads_bundle")
                bundle.putString("currency", "")
                bundle.putDouble("value", impressionRevenue)
                if (reportAd) {
                    logEvent("ad_impression", bundle)
                }
                if (reportImp) {
                    logEvent(CASAnalytics.eventNameForImpressions, bundle)
                }
            }
        }
        // Cleared even when neither bit is set or sdkHelper is null, so revenue that was not
        // reported is discarded. The 0 is then persisted, and a failed write is logged, not
        // thrown.
        pendingImpressionRevenue = 0

        val sdk = SdkService
        sdk.appContext.application?.apply {
            try {
                val preferences = getSharedPreferences("com.cleversolutions.ads.file", Context.MODE_PRIVATE)
                preferences.edit()
                    .putLong("impression_revenue_bundle", pendingImpressionRevenue)
                    .apply()
            } catch (e: Throwable) {
                ExceptionLogger.log(e, StringBuilder("Edit CAS Prefs failed "), sdk, Log.ERROR)
            }
        }
    }
}
