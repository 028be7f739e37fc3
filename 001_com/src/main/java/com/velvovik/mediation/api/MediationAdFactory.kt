/*
 * Gives network adapters one static entry point into SDK internals: it builds load requests, init
 * requests and extras, reads adapter and SDK versions, fires tracking URLs, logs analytics and
 * attaches internal event handlers. Most methods look up live state in AdapterRegistry or
 * AdSourceRegistry by CAS ID or source ID, so their results depend on what those registries hold
 * when called. A content request is first created from the bid's own request, or from the source
 * request, and then overwritten with the bid's fields before the load callback is attached.
 */
package com.velvovik.mediation.api

import android.os.Bundle

import com.velvovik.internal.ErrorLogger
import com.velvovik.internal.bidding.BidAdBase
import com.velvovik.internal.content.AdExtras
import com.velvovik.internal.content.AdLoadRequest
import com.velvovik.internal.content.banner.BannerAdContent
import com.velvovik.internal.content.screen.ScreenAdContent
import com.velvovik.internal.http.TrackingCallRequest
import com.velvovik.internal.main.AdapterRegistry
import com.velvovik.internal.mediation.AdSourceRegistry
import com.velvovik.internal.services.AppServices
import com.velvovik.mediation.ContextService
import com.velvovik.mediation.core.MediationAdBid
import com.velvovik.mediation.core.MediationAdContentRequest
import com.velvovik.mediation.core.MediationAdUnitRequest
import com.velvovik.mediation.core.MediationMutableAdUnitRequest
import com.velvovik.mediation.core.MediationMutableInitAdRequest
import com.velvovik.mediation.core.MediationParameters
import com.velvovik.sdk.AdFormat

import java.lang.ref.WeakReference

@Suppress("unused")
object MediationAdFactory {

    val isDevLogsEnabled: Boolean
        get() = AppServices.isDevMode()

    val contextService: ContextService
        get() = AppServices.appContext

    /**
     * Ad-view formats and NATIVE get a BannerAdContent, and every other format gets a
     * ScreenAdContent; both are bound to AdapterRegistry.firstCasId.
     */
    fun buildRequest(format: AdFormat): MediationMutableAdUnitRequest {
        val casId = AdapterRegistry.firstCasId
        return if (format.isAdView || format == AdFormat.NATIVE) {
            BannerAdContent(format, casId)
        } else ScreenAdContent(format, casId)
    }

    /**
     * Build the request for loading an Ad content from the specified network.
     */
    fun buildRequest(
        bid: MediationAdBid,
        callback: MediationAdLoadCallback,
        sourceRequest: MediationAdUnitRequest
    ): MediationAdContentRequest {
        // A BidAdBase bid creates content from the request it carries; any other bid falls back to
        // sourceRequest, which must then be an AdLoadRequest or the cast throws
        // ClassCastException.
        val request = when (bid) {
            is BidAdBase -> bid.request.createAdContent()
            else -> (sourceRequest as AdLoadRequest).createAdContent()
        }
        // The bid's values replace whatever the new content carried: a bid of 2.5 CPM sets the
        // floor to 2.5, and its unit ID and bid response are copied as well.
        request.setSourceId(bid.sourceId)
        request.unitId = bid.unitId
        request.floor = bid.costPerMille
        request.bidResponse = bid.bidResponse
        request.setLoadCallback(callback)
        return request
    }

    /**
     * Build new Initialization request or return `null` if not allowed.
     *
     * @param sourceId Network source identifier for initialization.
     */
    fun buildInitRequestIfAllowed(
        sourceId: Int,
        callback: MediationInitAdCallback?
    ): MediationMutableInitAdRequest? =
        AdSourceRegistry.getAdapterById(sourceId).config
            .addInitCallback(AdapterRegistry.firstCasId, callback)

    /**
     * Build new Extras.
     *
     * @param sourceId Network source identifier.
     */
    fun buildExtras(sourceId: Int, label: String, handler: String): MediationParameters {
        return AdExtras(
            null,
            label,
            handler,
            AdSourceRegistry.getAdapterById(sourceId)
        )
    }

    /**
     * Get version of the mediation SDK specified in the network adapter.
     *
     * @param sourceId Network source identifier.
     */
    fun getSdkVersion(sourceId: Int): String {
        return AdSourceRegistry.getAdapterById(sourceId).getAdapter(false).getSDKVersion()
    }

    /**
     * Get specified version of network adapter.
     *
     * @param sourceId Network source identifier.
     */
    fun getAdapterVersion(sourceId: Int): String {
        return AdSourceRegistry.getAdapterById(sourceId).getAdapter(false).getAdapterVersion()
    }

    /**
     * A null or empty URL is reported to the callback as a success at once, with null passed on as
     * an empty string, and no request is made.
     */
    fun fireTrackingURL(url: String?, callback: MediationTrackingURLCallback?) {
        if (url.isNullOrEmpty()) {
            callback?.onTrackingURLSuccess(url ?: "")
            return
        }
        try {
            // run() is called directly, so the tracking request runs on the caller's thread rather
            // than being posted elsewhere.
            TrackingCallRequest(url, callback).run()
        } catch (t: Throwable) {
            // An AssertionError propagates to the caller; any other throwable is logged at level 6
            // and swallowed.
            if (t is AssertionError) throw t
            ErrorLogger.logError(t, StringBuilder("Tracking URL failed "), AppServices, 6)
        }
    }

    fun logAnalytics(sourceId: Int, eventName: String, content: Bundle) {
        // Without an analytics service the event is dropped.
        val service = AppServices.analytics ?: return
        // Logged once if any adapter has the flag 8 cleared
        AdapterRegistry.adapters.forEach { adapter ->
            if ((adapter.initializer.stats
                    .collectAnalytics and 8) != 8
            ) {
                service.logEvent(eventName, content)
                // This return leaves logAnalytics itself (a non-local return from the inline
                // forEach), so the event is logged at most once, however many adapters qualify.
                return
            }
        }
    }

    /**
     * Set internal event handler by CAS identifier and [AdFormat].
     */
    fun setInternalEventsHandler(casId: String, handler: MediationInternalEventHandler?, format: AdFormat) {
        // The loader is picked by format.value as a list index, so an unknown CAS ID or an
        // out-of-range format leaves nothing set. The handler is held only weakly, so the caller
        // must keep its own strong reference.
        AdapterRegistry.findAdapter(casId)?.loaders?.getOrNull(format.value)?.handlerHolder?.ref =
            if (handler != null) WeakReference(handler) else null
    }

    /**
     * Returns a copy of the bidding or the waterfall units, or null when the CAS ID or the loader
     * for the format is not found.
     */
    fun getInternalEventsData(casId: String, format: AdFormat, bid: Boolean): List<MediationInternalEventUnit>? {
        return AdapterRegistry.findAdapter(casId)?.loaders?.getOrNull(format.value)?.run {
            if (bid) bidding.units else waterfall.units
        }?.toList()
    }
}
