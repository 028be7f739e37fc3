/*
 * Process-wide registry of MainAdAdapter instances keyed by casId, plus last-page ad state that
 * LastPageAdapter reads and RemoteConfig writes. Adapters are created lazily under adaptersLock,
 * and the first casId seen is remembered. Lookups scan the array linearly.
 */
package com.velvovik.internal.main

import android.util.Log
import com.velvovik.internal.mediation.AdSource
import com.velvovik.internal.mediation.MediationData
import com.velvovik.internal.services.AppServices
import com.velvovik.internal.services.TenjinEvent
import com.velvovik.mediation.debug
import com.cleversolutions.ads.LastPageAdContent
import com.velvovik.sdk.PurchaseInfo

internal object AdapterRegistry {

    /**
     * Set by the first createAdapter call only; RemoteConfig compares against it before clearing
     * lastPageAdsAllowed.
     */
    var firstCasId = ""
    val defaultConfig: MediationData =
        MediationData(AdSource.defaultSource)
    var lastPageContent: LastPageAdContent? = null
    var lastPageAdsAllowed = false

    /**
     * Replaced by a new, longer array on each addition rather than changed in place.
     */
    var adapters = emptyArray<MainAdAdapter>()
    var adapterList: MutableList<PurchaseInfo>? = null
    val adaptersLock = Any()

    fun findAdapter(casId: String): MainAdAdapter? {
        return adapters.find {
            it.config.casId == casId
        }
    }

    fun getOrCreateAdapter(casId: String): MainAdAdapter {
        // Lookup and creation share one lock, so two callers with the same casId end up with one
        // adapter.
        synchronized(adaptersLock) {
            return findAdapter(casId)
                ?: createAdapter(casId)
        }
    }

    private fun createAdapter(casId: String): MainAdAdapter {
        if (firstCasId.isEmpty()) {
            firstCasId = casId
        }
        val services = AppServices.instance
        try {
            // Any failure other than AssertionError is logged at level 6, and the adapter is still
            // created.
            services.initialize(casId == "demo")
        } catch (e: AssertionError) {
            throw e
        } catch (e: Throwable) {
            services.debug("First adapter created " + Log.getStackTraceString(e), 6)
        }

        return MainAdAdapter(casId, AppServices.appContext.application)
            .also {
                adapters += it
            }
    }

    fun getAdapterSettings(sourceId: Int, casId: String): TenjinEvent? {
        // Null when the adapter or any link in the chain is missing.
        return findAdapter(casId)?.initializer?.collectors?.getCollector(sourceId)
    }
}
