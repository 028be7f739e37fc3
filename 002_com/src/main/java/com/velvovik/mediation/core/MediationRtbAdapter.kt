package com.velvovik.mediation.core

import androidx.annotation.AnyThread
import com.velvovik.internal.content.AdContentRequest
import com.velvovik.sdk.AdFormat
import com.cleversolutions.ads.AdError

/**
 * The base class of the ad source mediation adapter
 * that supports Real Time Bidding Demand-Side Platform (DSP).
 *
 * Implementation - [fetchAdBid], The closest analog is the
 * * [loadAd] What is necessary and has a basic argument.
 *
 * Unlike the classic request [loadAd], to notify SDK of the completion of ad preparation,
 * a special method [MediationAdBidRequest.onSuccess] with Bid response data is required.
 */
abstract class MediationRtbAdapter : MediationAdapterBase() {

    /**
     * Formats supported by the bidding method by default
     */
    override fun supportBidding(): Int {
        // Bit set of formats that support bidding by default. Override it to narrow or widen that
        // set.
        return 1135
    }

    /**
     * Start load Ad bidding content.
     * The format of the ad and other request parameters can be obtained from the [request] object.
     *
     * Call onSuccess if the request completes successfully, if there is content in the network.
     * Or call [MediationAdUnitRequest.onFailure] if a problem occurred.
     *
     * @return loader that can be used to cancel the load, or null.
     */
    @AnyThread
    open fun fetchAdBid(request: MediationAdBidRequest): MediationAdLoader? {
        // Inline banner requests fail with code 2, meaning the unit is not meant for that format.
        // Other formats are reported as not implemented, and no loader is returned.
        if (request.format == AdFormat.INLINE_BANNER) {
            (request as AdContentRequest).onFailure(
                AdError(
                    2,
                    "Ad Unit is not intended for ${request.adFormat.label}"
                )
            )
        } else (request as AdContentRequest).onFormatNotImplemented()
        return null
    }

    internal var isClientRtbDisabled: Boolean = false
}
