package com.velvovik.mediation.core

/**
 * Contains information passed to the adapter that needed for
 * loading Ad content from response bidding data.
 *
 * Upon successful or unsuccessful loading of Ad content,
 * notify SDK by calling the method [MediationAdUnitRequest.onSuccess] or [MediationAdUnitRequest.onFailure]
 */
interface MediationAdContentRequest : MediationAdUnitRequest {

    /**
     * Start loading ad based on the specified format type and bidding response data.
     *
     * Call SDK [onSuccess] if ad loaded successful and [onFailure] if unwanted case occurs.
     */
    fun loadAdContent()
}
