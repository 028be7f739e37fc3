package com.velvovik.mediation.core

import com.velvovik.mediation.MediationNativeAdContent

/**
 * Contains information passed to the adapter for loading a Native ad
 */
interface MediationNativeAdRequest : MediationAdUnitRequest {
    /**
     * Get the option how to start video on Native ad.
     *
     * @return true: always starting ONLY muted
     * false: always starting ONLY with UnMuted
     */
    val isStartVideoMuted: Boolean


    /**
     * Get the option which position the AdChoice icon should be applied on loaded ad.
     */
    val adChoicesPlacement: Int

    /**
     * Let the SDK know that the native ad has been successfully loaded for display.
     *
     * @param ad Ad loaded object. Cannot be `null`.
     */
    fun onSuccess(ad: MediationNativeAdContent)
}
