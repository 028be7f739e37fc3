package com.velvovik.mediation.api

import android.os.Bundle
import android.util.Log
import com.velvovik.internal.ErrorLogger
import com.velvovik.internal.bidding.BidAdBase
import com.velvovik.internal.content.AdContentRequest
import com.velvovik.internal.content.NetworkParameters
import com.velvovik.internal.http.HttpCallTask
import com.velvovik.internal.main.MainRegistry
import com.velvovik.internal.mediation.MediationNetwork
import com.velvovik.internal.services.SdkService
import com.velvovik.mediation.ContextService
import com.velvovik.mediation.core.MediationAdBid
import com.velvovik.mediation.core.MediationAdContentRequest
import com.velvovik.mediation.core.MediationAdUnitRequest
import com.velvovik.mediation.core.MediationMutableAdUnitRequest
import com.velvovik.mediation.core.MediationMutableInitAdRequest
import com.velvovik.mediation.core.MediationParameters
import com.velvovik.sdk.AdFormat
import java.lang.ref.WeakReference

/**
 * Entry point through which adapters reach SDK internals without depending on internal classes.
 */
object MediationAdFactory {

    /**
     * Returns `true` if developer logs are enabled.
     */
    fun isDevLogsEnabled(): Boolean {
        return SdkService.isDevLogsEnabled()
    }

    /**
     * Returns a [ContextService] for current app lifecycle.
     */
    fun getContextService(): ContextService {
        return SdkService.appContext
    }

    /**
     * Build a request for a new ad for specified format.
     */
    fun buildRequest(format: AdFormat): MediationMutableAdUnitRequest {
        // Always builds against the main CAS id.
        return MainRegistry.createRequest(MainRegistry.mainCasId, format)
    }

    /**
     * Build a request to load content of the specified bid.
     */
    fun buildRequest(
        bid: MediationAdBid,
        callback: MediationAdLoadCallback,
        sourceRequest: MediationAdUnitRequest
    ): MediationAdContentRequest {
        // A BidAdBase copies its own originating request. Other bids copy sourceRequest, which
        // must be an AdContentRequest or the cast throws.
        val request = if (bid is BidAdBase) {
            bid.request.copyRequest()
        } else {
            (sourceRequest as AdContentRequest).copyRequest()
        }
        // The copy is overwritten with the bid's source, unit, price and payload, so the content
        // request targets the winning bid rather than the source.
        request.sourceId = bid.sourceId
        request.unitIdentifier = bid.unitId
        request.bidPrice = bid.costPerMille
        request.bidPayload = bid.bidResponse
        request.setLoadCallback(callback)
        return request
    }

    /**
     * Build an initialization request to prepare the appropriate ad source.
     *
     * @param sourceId ad source ID to prepare for ads.
     * @param callback received callback about the completion of data initialization.
     *
     * @return The init request, or null if the initialization is not allowed.
     */
    fun buildInitRequestIfAllowed(
        sourceId: Int,
        callback: MediationInitAdCallback?
    ): MediationMutableInitAdRequest? {
        // May return null when initialization is not allowed for the source.
        return MediationNetwork.getInfo(sourceId).getInitializer()
            .buildInitRequest(MainRegistry.mainCasId, callback)
    }

    /**
     * Build a network parameters set for specified ad source.
     */
    fun buildExtras(sourceId: Int, label: String, handler: String): MediationParameters {
        return NetworkParameters(null, label, handler, MediationNetwork.getInfo(sourceId))
    }

    /**
     * Retrieves the ad network SDK version using source ID.
     */
    fun getSdkVersion(sourceId: Int): String {
        // The adapter is looked up with false, as in getAdapterVersion.
        return MediationNetwork.getInfo(sourceId).getAdapter(false).getSDKVersion()
    }

    /**
     * Retrieves the ad network adapter version using source ID.
     */
    fun getAdapterVersion(sourceId: Int): String {
        return MediationNetwork.getInfo(sourceId).getAdapter(false).getAdapterVersion()
    }

    /**
     * Sends a notify request by specified tracking URL.
     * A null or empty URL is reported as success right away.
     *
     * @param url the tracking URL.
     * @param callback the callback to receive the success result.
     */
    fun fireTrackingURL(url: String?, callback: MediationTrackingURLCallback?) {
        // Failures of the HTTP task are logged, not rethrown, and the callback is not told of them
        // here.
        if (!url.isNullOrEmpty()) {
            try {
                HttpCallTask(url, callback).run()
            } catch (e: Throwable) {
                ErrorLogger.logFailure(e, StringBuilder("Tracking URL failed "), SdkService, Log.ERROR)
            }
            return
        }
        // Null or empty URLs succeed immediately; null is reported as an empty string.
        callback?.onTrackingURLSuccess(url ?: "")
    }

    /**
     * Log analytics event.
     *
     * @param sourceId ID of the ad source related to the event.
     * @param eventName Event identifier.
     * @param content Event parameters.
     */
    fun logAnalytics(sourceId: Int, eventName: String, content: Bundle) {
        // Nothing is logged when no analytics service is present. With no adapters registered, no
        // event is logged either.
        val analytics = SdkService.analytics ?: return
        for (adapter in MainRegistry.adapters) {
            // The event is logged once if any adapter has flag 8 unset
            if ((adapter.config.features.flags and 8) != 8) {
                analytics.logEvent(eventName, content)
                return
            }
        }
    }

    /**
     * Sets the internal events handler for the specified format of the CAS id.
     */
    fun setInternalEventsHandler(
        casId: String,
        handler: MediationInternalEventHandler?,
        format: AdFormat
    ) {
        val adapter = MainRegistry.findAdapter(casId) ?: return
        val manager = adapter.managers[format.value] ?: return
        // Stored weakly; passing null clears the handler.
        manager.eventHandler.listenerRef = handler?.let { WeakReference(it) }
    }

    /**
     * Return all units list for specified format of the CAS id.
     */
    fun getInternalEventsData(
        casId: String,
        format: AdFormat,
        bid: Boolean
    ): List<MediationInternalEventUnit>? {
        // Returns null for an unknown CAS id or a format with no manager. Otherwise it returns a
        // snapshot copy of the bidding or waterfall units.
        val adapter = MainRegistry.findAdapter(casId) ?: return null
        val manager = adapter.managers[format.value] ?: return null
        if (bid) {
            return manager.bidding.units.toList()
        }
        return manager.waterfall.units.toList()
    }
}
