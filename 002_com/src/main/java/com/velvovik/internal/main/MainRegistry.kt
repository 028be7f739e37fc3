/*
 * Keeps a process-wide list of MainAdAdapter instances matched by casId, creating one on first
 * request under adaptersLock and starting the SDK session each time a new one is made. It also
 * picks the ad request type for a format and builds tracking events through an adapter's task
 * queue.
 */
package com.velvovik.internal.main

import android.util.Log
import androidx.annotation.AnyThread
import androidx.annotation.UiThread
import androidx.annotation.WorkerThread
import com.velvovik.internal.content.AdapterInitRequest
import com.velvovik.internal.content.nativead.AdContentBase
import com.velvovik.internal.content.banner.BannerAdRequest
import com.velvovik.internal.content.screen.ScreenAdRequest
import com.velvovik.internal.mediation.MediationNetwork
import com.velvovik.internal.mediation.MediationUnit
import com.velvovik.internal.services.SdkService
import com.velvovik.internal.services.TrackingEvent
import com.velvovik.mediation.DebugUnitLogger
import com.velvovik.sdk.AdFormat
import com.cleversolutions.ads.LastPageAdContent

internal object MainRegistry {

    /**
     * Set once, from the casId of the first adapter created, and empty until then.
     */
    var firstCasId: String = ""
    val logger = MediationUnit(MediationNetwork.unknown)

    var lastPageAd: LastPageAdContent? = null
    var initialized = false

    /**
     * Each addition replaces this with a new, longer array instead of changing the old one, and
     * writers hold adaptersLock.
     */
    internal var adapters = arrayOf<MainAdAdapter>()
    val adaptersLock = Any()

    /**
     * Scans linearly, casting each adapter's config to AdapterInitRequest and returning the first
     * whose casId matches, or null; it takes no lock itself.
     */
    fun findAdapter(casId: String): MainAdAdapter? {
        for (adapter in adapters) {
            if ((adapter.config as AdapterInitRequest).casId == casId) return adapter
        }
        return null
    }

    @WorkerThread
    fun getOrCreateAdapter(casId: String): MainAdAdapter {
        // Lookup and insertion share the lock, so two threads asking for the same casId end up
        // with a single adapter.
        synchronized(adaptersLock) {
            var adapter = findAdapter(casId)
            if (adapter != null) {
                return adapter
            }

            if (firstCasId.isEmpty()) {
                firstCasId = casId
            }

            val sdk = SdkService.instance
            // The argument is true only for the casId "demo"; a failure here is logged and the
            // adapter is still created.
            try {
                sdk.initSession(casId == "demo")
            } catch (error: Throwable) {
                DebugUnitLogger.log(sdk, "First adapter created ${Log.getStackTraceString(error)}", Log.ERROR)
            }

            adapter = MainAdAdapter(casId, SdkService.appContext.application)
            adapters += adapter

            return adapter
        }
    }

    @UiThread
    fun createAdContent(casId: String, format: AdFormat): AdContentBase {
        // Ad-view formats and NATIVE become BannerAdRequest; every other format becomes a
        // ScreenAdRequest.
        return if (format.isAdView || format == AdFormat.NATIVE) {
            BannerAdRequest(format, casId)
        } else {
            ScreenAdRequest(format, casId)
        }
    }

    @AnyThread
    fun findTask(getEventType: Int, casId: String): TrackingEvent? {
        // Null when no adapter exists for casId or its queue yields no event.
        return findAdapter(casId)?.services?.taskQueue?.createEvent(getEventType)
    }
}
