/*
 * Delivers one ad event to its adapter when run. It finds the adapter by casId and silently drops
 * the event if there is none. For event types 8, 16 and 128, with a format and a nonzero
 * requestId, it reports a failure to that format's loader. For types 4, 16 and 512, on units whose
 * name starts with "Core", it records the result. Every event that finds an adapter ends up in the
 * adapter's result queue.
 */
package com.velvovik.internal.services

import com.velvovik.internal.main.MainRegistry
import com.velvovik.internal.mediation.MediationUnit
import com.velvovik.sdk.AdFormat
import com.cleversolutions.ads.AdError

internal class AdResultTask(
    @JvmField val eventType: Int,
    @JvmField val casId: String,
    @JvmField val error: AdError? = null,
    @JvmField val format: AdFormat? = null,
    @JvmField val requestId: Int = 0,
    @JvmField val label: String? = null,
    @JvmField val info: MediationUnit? = null
) : Runnable {

    /**
     * Takes the request id and the label from the mediation unit's config and name.
     */
    constructor(
        eventType: Int,
        casId: String,
        format: AdFormat?,
        info: MediationUnit,
        error: AdError?
    ) : this(
        eventType = eventType,
        casId = casId,
        error = error,
        format = format,
        requestId = info.config.requestId,
        label = info.unitName,
        info = info
    )

    override fun run() {
        val adapter = MainRegistry.findAdapter(casId) ?: return

        if (format != null && requestId != 0 && (eventType == 8 ||
                    eventType == 16 || eventType == 128)
        ) {
            val loader = adapter.loaders[format.value]
            loader?.notifyFailure(
                requestId,
                error ?: AdError(0)
            )
        }

        if (info != null && format != null && info.unitName.startsWith("Core") && (eventType == 4
                    || eventType == 16
                    || eventType == 512)
        ) {
            adapter.services.trackResult(format, info)
        }

        adapter.services.resultQueue.enqueue(this)
    }
}
