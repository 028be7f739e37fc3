package com.velvovik.mediation.core

import androidx.annotation.AnyThread
import com.velvovik.internal.content.AdLoadRequest
import com.velvovik.sdk.AdFormat
import com.cleversolutions.ads.AdError

abstract class MediationRtbAdapter : MediationAdapterBase() {

    /**
     * A nonzero value marks this adapter as supporting bidding, unlike the default of zero in
     * MediationAdapterBase.
     */
    override fun supportBidding(): Int {
        return 1135
    }

    internal var isClientRtbDisabled = false

    /**
     * An optional method to fetch a real-time bidding ad.
     *
     * By default, inline banners are rejected
     * and other formats are reported as not implemented.
     * @param request Unified request metadata of ad unit.
     * @return Ad loader interface of this request or `null` if unavailable.
     */
    @AnyThread
    open fun fetchAdBid(request: MediationAdBidRequest): MediationAdLoader? {
        // Inline banners fail with error code 2 naming the format; every other format is reported
        // as not implemented, and null is always returned.
        if (request.format == AdFormat.INLINE_BANNER) {
            val loadRequest = request as AdLoadRequest
            loadRequest.onFailure(
                AdError(2, "Ad Unit is not intended for ${loadRequest.adFormat.label}")
            )
        } else {
            (request as AdLoadRequest).failNotImplemented()
        }
        return null
    }

}
