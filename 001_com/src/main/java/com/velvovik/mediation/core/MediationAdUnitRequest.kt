/*
 * Adds to the base request what an adapter needs for one ad unit: the format, the network unit,
 * the floor and, for bids, the response to load. The forBannerAd, forScreenAd and forNativeAd
 * calls give the request typed for one format. For full screen formats only the typed request has
 * onSuccess, so an adapter must narrow the request before it can report a loaded ad.
 */
package com.velvovik.mediation.core

import com.velvovik.sdk.AdFormat

/**
 * Information passed to the adapter for loading an ad of a specific ad unit.
 *
 * Cast to the request of the format with [forBannerAd], [forScreenAd] or [forNativeAd].
 */
interface MediationAdUnitRequest : MediationAdRequest {

    /**
     * Format of the requested ad.
     */
    val format: AdFormat

    /**
     * Network Ad identifier (Ad Unit ID) of this request.
     */
    val unitId: String

    /**
     * Floor price of the request, CPM in USD.
     */
    val floor: Double

    /**
     * Bid response data to load the ad content of a bid, or `null` for waterfall requests.
     */
    val bidResponse: String?

    /**
     * Placement of the ad set by the application, if any.
     */
    val placement: String?

    /**
     * Get the Ad Unit ID stored for the format under [key].
     *
     * @param required call [onFailure] when the id is not found.
     * @param checkMrec look for a separate id for Medium Rectangle banners.
     * @return the id or `null` if not found.
     */
    fun getUnitId(key: String, required: Boolean, checkMrec: Boolean): String?

    fun forBannerAd(): MediationBannerAdRequest

    fun forScreenAd(): MediationScreenAdRequest

    fun forNativeAd(): MediationNativeAdRequest
}
