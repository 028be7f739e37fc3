package com.velvovik.mediation.core

/**
 * Contains information passed to the adapter for loading a bidding ad.
 *
 * Upon successful loading of the bidding response data,
 * notify SDK by calling the method [onSuccess] with object [MediationAdBid]
 */
interface MediationAdBidRequest : MediationAdUnitRequest {
    /**
     * Let the SDK know that the bid has been successfully received.
     *
     * @param bid bid object for content management and events. Cannot be `null`.
     */
    fun onSuccess(bid: MediationAdBid)
}
