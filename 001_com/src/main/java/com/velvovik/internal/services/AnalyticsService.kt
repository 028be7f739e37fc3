/*
 * Applies remote configuration to analytics behaviour and reports revenue events through the
 * analytics wrapper held by AppServices. initServices reads the settings JSON to set the
 * collectAnalytics bitmask, the commission factor, the waterfall name, a mediation user property
 * and an API key. It then logs a one-off installer event in the first session and flushes any
 * stored impression revenue. flushImpressionRevenue turns the accumulated revenue into one bundle,
 * logs it under the event names selected by collectAnalytics bits, then clears the counter and
 * writes the cleared value back, so the bitmask set in initServices decides what every later flush
 * sends.
 */
package com.velvovik.internal.services

import android.content.Context
import android.os.Bundle
import android.util.Log
import com.velvovik.internal.ErrorLogger
import com.velvovik.internal.main.DeviceInfoProvider
import com.velvovik.internal.main.SettingsManager
import com.velvovik.mediation.DebugUnit
import com.velvovik.mediation.debug
import com.velvovik.sdk.base.CASAnalytics

internal class AnalyticsService : DeviceInfoProvider, DebugUnit {

    override val logTag: String
        get() = "Analytics service"

    var waterfallName: String? = null

    /**
     * Bitmask of enabled reports: bit 65536 gates the installer event, bit 1024 the ad_impression
     * event and bit 64 the event named by CASAnalytics.eventNameForImpressions; test mode forces
     * it back to 8.
     */
    var collectAnalytics = 8
        private set

    /**
     * Share of revenue kept after commission, as a factor between 0 and 1.
     */
    var revenueCommission = 0.9f
        private set

    val flags: Int
        get() = collectAnalytics

    /**
     * Accumulated revenue in millionths of a unit; flushImpressionRevenue divides it by 1,000,000,
     * so 2,500,000 is sent as 2.5.
     */
    var impressionRevenue: Long = 0
    /**
     * Keeps the installer event to at most one log per instance even if initServices runs again.
     */
    private var installerSent = false

    override fun initServices(services: SettingsManager) {
        val config = services.settings.json
        if (config != null) {
            collectAnalytics = config.optInt("collectAnalytics", 8)

            val revenueCommission = config.optInt("revenueCommission", -1)
            // Only percentages 0 to 100 are accepted; 10 gives 1 - 0.1 = 0.9, while a missing or
            // out-of-range value keeps the current factor.
            if (revenueCommission >= 0 && revenueCommission < 101) {
                this.revenueCommission = 1f - revenueCommission / 100f
            }

            // When bit 1 of abTestIgnore is set the waterfall name is not read and any earlier
            // value stays.
            if (config.optInt("abTestIgnore", 0) and 1 != 1) {
                waterfallName = config.opt("waterfallName")?.toString()
                if (AppServices.isDevMode()) {
                    waterfallName?.let {
                        debug("Configuration name: $it", 2)
                    }
                }
            }

            AppServices.analytics?.let { firebase ->
                val mediationPlatform = config.opt("firebaseMediation")?.toString()
                // With JVM assertions enabled an over-long value fails here, before the try, so
                // the catch below cannot swallow it.
                assert(mediationPlatform == null || mediationPlatform.length <= MAX_USER_PROPERTY_LENGTH) {
                    "Property value exceeds the maximum allowed length " +
                            "of $MAX_USER_PROPERTY_LENGTH characters: $mediationPlatform"
                }
                val analytics = firebase.getFirebaseAnalytics()
                if (analytics != null) {
                    // Any failure of the method lookup or call lands in the Throwable catch and is
                    // logged at level 6; AssertionError is rethrown so assertion failures still
                    // surface.
                    try {
                        // The property is set by reflection on the analytics instance
                        analytics.javaClass
                            .getMethod("setUserProperty", String::class.java, String::class.java)
                            .invoke(analytics, PROPERTY_NAME_MEDIATION_PLATFORM, mediationPlatform)
                        if (AppServices.isDevMode() && mediationPlatform != null) {
                            firebase.debug("(D) Set User property mediation_platform: $mediationPlatform", 2)
                        }
                    } catch (e: AssertionError) {
                        throw e
                    } catch (e: Throwable) {
                        firebase.debug("Failed to set mediation platform " + Log.getStackTraceString(e), 6)
                    }
                }
            }

            val tenjinKey = config.opt("tenjin_api_key")?.toString()
            if (tenjinKey != null) {
                AppServices.tenjin?.apiKey = tenjinKey
            }
        }

        // Test mode overrides the remote bitmask, so the installer and revenue events are gated by
        // the default value instead.
        if (AppServices.isTestMode()) {
            collectAnalytics = 8
        }

        // Runs only in the first session; installerSent is set only after a successful log, so a
        // later call retries if analytics or bit 65536 was missing before.
        if (!installerSent && AppServices.sessionCount == 1) {
            AppServices.analytics?.let { firebase ->
                if (collectAnalytics and 65536 == 65536) {
                    val deviceInfo = AppServices.deviceInfo
                    val source = deviceInfo.appStorePackage
                    val bundle = Bundle()
                    bundle.putString("Source", source)
                    bundle.putString("Version", deviceInfo.appVersion)
                    // IsCheater is 0 only when the installer package equals the Play Store
                    // package, so a null or any other source gives 1.
                    bundle.putInt("IsCheater", if (source == "com.android.vending") 0 else 1)

                    firebase.logEvent("InstallerName", bundle)
                    installerSent = true
                }
            }
        }

        // Loads persisted revenue, falling back to the in-memory value, and flushes it right away.
        impressionRevenue = AppServices.preferences.getLong(IMPRESSION_REVENUE_KEY, impressionRevenue)
        flushImpressionRevenue()
    }

    fun flushImpressionRevenue() {
        val revenue = impressionRevenue
        // Zero means nothing to report, and the persisted value is left untouched.
        if (revenue == 0L) return

        val sendLtvEvent = collectAnalytics and 1024 == 1024
        val sendImpressionEvent = collectAnalytics and
                64 == 64

        // With neither bit set the revenue is still cleared below, so it is dropped rather than
        // kept for a later flush.
        if (sendImpressionEvent || sendLtvEvent) {
            val ltvValue = revenue / 1_000_000.0
            AppServices.analytics?.let { firebase ->
                val platform = waterfallName ?: ""
                val bundle = Bundle()
                bundle.putString("ad_source", BUNDLE_KEY)
                bundle.putString("ad_format", BUNDLE_KEY)
                bundle.putString("ad_unit_name", BUNDLE_KEY)
                bundle.putString("ad_platform", platform)
                bundle.putString("currency", "")
                bundle.putDouble("value", ltvValue)

                if (sendLtvEvent) {
                    firebase.logEvent("ad_impression", bundle)
                }

                if (sendImpressionEvent) {
                    firebase.logEvent(CASAnalytics.eventNameForImpressions, bundle)
                }
            }
        }

        // The counter is cleared even when analytics is absent, and this zero is the value
        // persisted below.
        impressionRevenue = 0

        val context: Context? = AppServices.contextHolder.application
        if (context != null) {
            // Failures other than AssertionError are logged at level 6; the in-memory counter
            // stays zero either way.
            try {
                val cache = context.getSharedPreferences(
                    "com.cleversolutions.ads.file",
                    Context.MODE_PRIVATE
                )
                cache.edit().putLong(IMPRESSION_REVENUE_KEY, impressionRevenue).apply()
            } catch (e: AssertionError) {
                throw e
            } catch (e: Throwable) {
                ErrorLogger.log(e, StringBuilder("Edit CAS Prefs failed "), AppServices, 6)
            }
        }
    }

    companion object {
        private const val MAX_USER_PROPERTY_LENGTH = 36
        private const val BUNDLE_KEY = "ads_bundle"
        private const val IMPRESSION_REVENUE_KEY = "impression_revenue_bundle"
        private const val PROPERTY_NAME_MEDIATION_PLATFORM = "mediation_platform"
    }
}
