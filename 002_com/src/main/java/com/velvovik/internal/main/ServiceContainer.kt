/*
 * Holds the per-adapter services and ad settings. The constructor loads settings from a preference
 * cache, else from a bundled raw JSON resource, else uses an empty config. Placements are grouped
 * per format in adsByFormat under adsLock. Each impression updates session counters on the calling
 * thread and is then reported on the handler thread: counters go to shared preferences and a log
 * line is written. Depending on bits of bundleStats.collectionMask, revenue then goes to an
 * external SDK, into a saved bundle total or out as analytics events, and a tracking event is run
 * last.
 */
package com.velvovik.internal.main

import android.app.Application
import android.content.Context
import android.content.res.Resources
import android.os.Build
import android.os.Bundle
import android.util.Log
import androidx.annotation.UiThread
import androidx.core.content.edit
import com.velvovik.internal.CASUtils
import com.velvovik.internal.ErrorLogger
import com.velvovik.internal.StringUtils
import com.velvovik.internal.content.AbstractCasRequest
import com.velvovik.internal.content.AdData
import com.velvovik.internal.content.AdapterInitRequest
import com.velvovik.internal.mediation.MediationUnit
import com.velvovik.internal.services.AnalyticsService
import com.velvovik.internal.services.IssuesService
import com.velvovik.internal.services.SdkService
import com.velvovik.internal.services.TrackingService
import com.velvovik.mediation.DebugUnitLogger
import com.velvovik.sdk.AdFormat
import com.velvovik.sdk.android.R
import com.velvovik.sdk.base.CASAnalytics
import com.velvovik.sdk.base.CASHandler
import org.json.JSONObject
import kotlin.math.roundToLong

internal class ServiceContainer(val config: AbstractCasRequest, application: Application) {

    /**
     * Never null after init; an empty config is used when neither cache nor resource yields one.
     */
    var settings: RemoteAdsConfig
    val bundleStats = AnalyticsService()
    val serviceRegistry = IssuesService()
    val taskQueue = TrackingService()
    /**
     * Seven slots indexed by AdFormat.value; a slot stays null until filled, so lookups use safe
     * calls.
     */
    val adsByFormat = arrayOfNulls<ArrayList<MediationUnit>>(7)
    val adsLock = Any()

    init {
        val gameId = (config as AdapterInitRequest).casId
        // The suffix derived from casId selects both the cache entry and the raw resource name.
        val prefsSuffix = CASUtils.getPrefSuffix(gameId)
        val settings = run {
            val context = application.applicationContext ?: application

            // A cached copy wins and skips reading the bundled resource.
            AdsConfigCache.readCache(context, prefsSuffix, gameId)?.let {
                return@run it // Cached settings
            }

            val assetName = "cas_settings$prefsSuffix"

            try {
                // A resource id of 0 means not found; the second lookup searches the package that
                // owns R.raw.cas_keep, which can differ from the app package.
                var resourceId = AdsConfigCache.getRawResourceId(context, assetName, context.packageName)
                if (resourceId == 0)
                    resourceId = AdsConfigCache.getRawResourceId(context, assetName, context.resources.getResourcePackageName(R.raw.cas_keep))
                if (resourceId == 0)
                    // Thrown so a missing resource is logged as a warning below, apart from read
                    // errors.
                    throw Resources.NotFoundException()
                val settingsText = context.resources.openRawResource(resourceId).reader().use {
                    return@use it.readText()
                }
                val localConfig = RemoteAdsConfig(settingsText, gameId)
                // Bundled settings carry no user country, and keys such as privacy and
                // waterfallName are removed from their JSON.
                localConfig.userIpCountry = null
                localConfig.userGeoCountry = null
                localConfig.json?.apply {
                    remove("waterfallName")
                    remove("privacy")
                    remove("collectIssues")
                    remove("userCountry")
                    remove("userGeo")
                }
                return@run localConfig
            } catch (notFound: Resources.NotFoundException) {
                DebugUnitLogger.log(SdkService.instance, "Settings res/raw/$assetName.json not found! In package ${context.packageName}", Log.WARN)
            } catch (error: Throwable) {
                ErrorLogger.log(error, StringUtils.withSuffix("Failed to read res/raw/$assetName.json", ' '), SdkService.instance, Log.WARN)
            }
            return@run null // No Settings or read failed
        }
        // Fallback has empty JSON and an empty id.
        this.settings = settings ?: RemoteAdsConfig(JSONObject(), "")
    }

    fun disableConfig(format: AdFormat, placement: MediationUnit) {
        synchronized(adsLock) {
            // Only this format's slot is touched; a null slot or a placement not in the list
            // changes nothing.
            adsByFormat[format.value]?.remove(placement)
        }
        DebugUnitLogger.log(config, "${placement.identifier} configuration disabled as invalid", Log.WARN)
    }

    /**
     * Counters change on the caller's thread; persisting them and all reporting run later in the
     * posted block, which reads the values current at that time.
     */
    fun onImpression(impression: AdData, rawCPM: Double) {
        SdkService.impressionDepth++
        if (impression.cpm > 0.0) {
            // Revenue is kept as a long of cpm times 1000, e.g. cpm 2.5 adds 2500; a zero or
            // negative cpm adds nothing.
            SdkService.impressionRevenue += (impression.cpm * 1000.0).roundToLong()
        }
        CASHandler.post {
            reportImpression(this, impression, rawCPM)
        }
    }

    companion object {
        @UiThread
        private fun reportImpression(
            container: ServiceContainer,
            impression: AdData,
            rawCPM: Double
        ) {
            // Persist session impression depth and revenue
            val context = SdkService.appContext.context
            // Without a context nothing is persisted, but the rest of the report still runs.
            if (context != null) {
                try {
                    val preferences = context.getSharedPreferences("com.cleversolutions.ads.file", Context.MODE_PRIVATE)
                    preferences.edit {
                        putInt("prefs_impression_depth", SdkService.impressionDepth)
                        putLong("prefs_impression_revenue", SdkService.impressionRevenue)
                    }
                } catch (error: Throwable) {
                    ErrorLogger.log(error, StringBuilder("Edit CAS Prefs failed "), SdkService.instance, Log.ERROR)
                }
            }

            // Log Impression
            val bundleStats = container.bundleStats
            // The value part is left out for a zero or negative cpm; when present it shows cpm
            // divided by 1000, e.g. cpm 2.5 prints $0.0025 through revenueFormat.
            val logMessage = StringBuilder(impression.format.label).append(" Ad Impression ")
                .append(impression.sourceName)
            if (impression.cpm > 0.0) {
                logMessage.append(" | Value ")
                    .append(
                        when (impression.revenuePrecision) {
                            1 -> "="
                            2 -> ">"
                            3 -> "~"
                            else -> "?"
                        }
                    )
                    .append(" ").append("$")
                    .append(SdkService.revenueFormat.format(impression.cpm / 1000.0))
            }
            val creativeId = impression.creativeId
            if (!creativeId.isNullOrEmpty()) {
                logMessage.append(" | CreativeId: ").append(creativeId)
            }
            logMessage.append(" | UnitId: ").append(impression.sourceUnitId)
            // The country part is added only when the location manager has one.
            SdkService.locationManager.country?.let { country ->
                logMessage.append(" | Country: ").append(country)
            }
            logMessage.append(" | CAS: 4.6.0 | API: ").append(Build.VERSION.SDK_INT)
            logMessage.append(" | Device: ").append(Build.MANUFACTURER).append(" ").append(Build.MODEL)
            Log.i("CAS.AI", logMessage.toString())

            // Tenjin event Impression
            if (bundleStats.collectionMask and 4096 == 4096) {
                // Runs only when bit 4096 of collectionMask is set and appRegistry is present; the
                // SDK instance is linked by class name on first use.
                SdkService.appRegistry?.let {
                    var tenjin = it.sdkInstance
                    if (tenjin == null) {
                        val tenjinClass = CASUtils.findClass("com.tenjin.android.TenjinSDK")
                        if (tenjinClass == null) {
                            DebugUnitLogger.log(it, "SDK Not included", Log.DEBUG)
                            SdkService.appRegistry = null
                        }
                        tenjin = it.linkSdk(tenjinClass)
                    }

                    val eventImpressionMethod = it.eventImpressionMethod
                    if (tenjin != null && eventImpressionMethod != null) {
                        // Precision 0 reports as undisclosed and 1 as bid, while 2 and 3 both
                        // report as floor, unlike the separate symbols in the log.
                        val precision = when (impression.revenuePrecision) {
                            0 -> "undisclosed"
                            1 -> "bid"
                            else -> "floor"
                        }
                        try {
                            val eventData = JSONObject()
                                .put("ad_unit_id", impression.sourceUnitId)
                                .put("creative_id", impression.creativeId ?: JSONObject.NULL)
                                .put("network_name", impression.sourceName)
                                .put("revenue", impression.cpm / 1000.0)
                                .put("revenue_precision", precision)
                                .put("format", impression.format.label.lowercase())
                                .put("ad_revenue_currency", "USD")

                            eventImpressionMethod.invoke(tenjin, eventData)

                            // The full payload is logged only in debug mode.
                            if (SdkService.isDebugMode()) {
                                DebugUnitLogger.log(it, "Event Impression: $eventData", Log.VERBOSE)
                            } else {
                                DebugUnitLogger.log(it, "Event Impression", Log.VERBOSE)
                            }
                        } catch (error: Throwable) {
                            DebugUnitLogger.log(it, "Impression event failed ${Log.getStackTraceString(error)}", Log.ERROR)
                        }
                    }
                }
            }

            // Save Impression Revenue to bundle
            if ((bundleStats.collectionMask and 1024 == 1024
                        || bundleStats.collectionMask and 64 == 64)
                && impression.cpm > 0.0) {
                // Reached when bit 1024 or 64 is set and cpm is positive; the bundle total grows
                // by cpm times 1000 (cpm 2.5 adds 2500) and is saved to preferences after each
                // addition.
                bundleStats.pendingImpressionRevenue += (impression.cpm * 1000.0).roundToLong()
                SdkService.appContext.context?.let {
                    try {
                        val preferences = it.getSharedPreferences("com.cleversolutions.ads.file", Context.MODE_PRIVATE)
                        preferences.edit {
                            putLong("impression_revenue_bundle", bundleStats.pendingImpressionRevenue)
                        }
                    } catch (error: Throwable) {
                        ErrorLogger.log(error, StringBuilder("Edit CAS Prefs failed "), SdkService.instance, Log.ERROR)
                    }
                }
                DebugUnitLogger.log(bundleStats, "Impression added to bundle", Log.VERBOSE)
            }

            // Each event needs its own bit set and its bundling bit clear, 256 without 1024 for
            // ad_impression and 128 without 64 for the paid event; e.g. mask 1024|256 bundles
            // revenue but sends no ad_impression.
            val sendAdImpression = bundleStats.collectionMask and 256 == 256
                    && bundleStats.collectionMask and 1024 != 1024
            val sendPaid = bundleStats.collectionMask and 128 == 128
                    && bundleStats.collectionMask and 64 != 64

            // Send analytics events about Impression
            if (sendPaid || sendAdImpression) {
                // Skipped when no helper is set; both events share one Bundle.
                SdkService.sdkHelper?.let { helper ->
                    val bundle = Bundle()
                    // Platform defaults to CAS when no waterfallName is known.
                    bundle.putString("ad_platform", bundleStats.waterfallName ?: "CAS")
                    bundle.putString("ad_source", impression.sourceName)
                    bundle.putString("ad_format", impression.format.label)
                    bundle.putString("ad_unit_name", impression.sourceUnitId)
                    bundle.putString("currency", "USD")
                    bundle.putDouble("value", impression.cpm / 1000.0)

                    if (sendAdImpression) helper.logEvent("ad_impression", bundle)
                    if (sendPaid) helper.logEvent(CASAnalytics.eventNameForImpressions, bundle)
                }
            }

            // Report Impression to the tracking service
            val trackingEvent = container.taskQueue.createEvent(3)
            // Event type 3; when the queue returns null nothing is sent to tracking.
            if (trackingEvent != null) {
                trackingEvent.writeImpression(impression, rawCPM)
                trackingEvent.run()
            }
        }
    }
}
