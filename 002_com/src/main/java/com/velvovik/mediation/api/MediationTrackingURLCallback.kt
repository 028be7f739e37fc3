package com.velvovik.mediation.api

/**
 * Also called for a null or empty URL, with an empty string.
 */
interface MediationTrackingURLCallback {

    /**
     * Reports a notify request has successfully finished.
     */
    fun onTrackingURLSuccess(url: String)
}
