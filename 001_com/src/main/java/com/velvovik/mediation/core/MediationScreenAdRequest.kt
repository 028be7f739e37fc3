package com.velvovik.mediation.core

/**
 * Contains information passed to the adapter for loading a full screen ad:
 * App Open, Interstitial or Rewarded.
 */
interface MediationScreenAdRequest : MediationAdUnitRequest {

    /**
     * Let the SDK know that the ad has been successfully loaded for display.
     *
     * @param ad Ad object. Cannot be `null`.
     */
    fun onSuccess(ad: MediationScreenAd)
}
