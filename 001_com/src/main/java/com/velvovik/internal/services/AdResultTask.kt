/*
 * Carries one ad result event as a Runnable. run() finds the adapter for casId, penalizes the
 * loaded units in that format's bidding and waterfall lists for some event types, drops the
 * configuration for some "Core" events, and then hands itself to the adapter's storage. The second
 * constructor takes loadId and adapterName from the MediationData.
 */
package com.velvovik.internal.services

import com.velvovik.internal.main.AdapterRegistry
import com.velvovik.internal.mediation.MediationData
import com.velvovik.sdk.AdFormat
import com.cleversolutions.ads.AdError

class AdResultTask : Runnable {
    
    /**
     * Compared against fixed values in run() to choose the penalty and configuration-removal
     * paths.
     */
    val adType: Int
    val casId: String
    val error: AdError?
    val format: AdFormat?
    val loadId: Int
    val adapterName: String?
    val info: MediationData?

    constructor(
        adType: Int,
        casId: String,
        error: AdError? = null,
        format: AdFormat? = null,
        loadId: Int = 0,
        adapterName: String? = null,
        info: MediationData? = null
    ) {
        this.adType = adType
        this.casId = casId
        this.error = error
        this.format = format
        this.loadId = loadId
        this.adapterName = adapterName
        this.info = info
    }

    constructor(
        adType: Int,
        casId: String,
        format: AdFormat?,
        info: MediationData,
        error: AdError?
    ) {
        this.adType = adType
        this.casId = casId
        this.error = error
        this.format = format
        this.loadId = info.sourceId
        this.adapterName = info.net
        this.info = info
    }

    override fun run() {
        // An unknown casId drops the event, and nothing is dispatched.
        val adapter = AdapterRegistry.findAdapter(casId) ?: return

        val adFormat = format
        // A penalty needs both a format and a non-zero loadId, so the first constructor's default
        // loadId of 0 never penalizes.
        if (adFormat != null && loadId != 0) {
            if (adType == 8
                || adType == 16
                || adType == 128
            ) {
                val manager = adapter.loaders[adFormat.value]
                if (manager != null) {
                    // A missing error is replaced by AdError(0) before penalizing.
                    val adError = error ?: AdError(0)
                    if (loadId != 0) {
                        manager.penalizeUnits(manager.bidding, loadId, adError)
                        manager.penalizeUnits(manager.waterfall, loadId, adError)
                    }
                }
            }
        }

        // Applies only when the info label starts with "Core" and adType is 4, 16 or 512.
        if (info != null && format != null && info.label.startsWith("Core")
            && (adType == 4
                    || adType == 16
                    || adType == 512)
        ) {
            adapter.initializer.removeConfiguration(format, info)
        }

        // Always reached once an adapter is found, and it dispatches this task itself, so
        // receivers read its fields.
        adapter.initializer.storage.dispatch(this)
    }
}
