package com.velvovik.mediation.core

import android.view.ViewGroup
import com.cleversolutions.ads.AdSize

/**
 * Contains information passed to the adapter for loading a Banner ad
 */
interface MediationBannerAdRequest : MediationAdUnitRequest {

    /**
     * Requested banner size. setAdSize on the mutable request changes this value.
     */
    val adSize: AdSize

    /**
     * One of standard ad size id.
     */
    val adSizeId: Int


    /**
     * Create a layout for Banner view
     */
    fun createAdLayout(): ViewGroup.LayoutParams


    /**
     * Create a adaptive layout for Banner view
     */
    fun createAdaptiveAdLayout(): ViewGroup.LayoutParams


    /**
     * Let the SDK know that the ad has been successfully loaded for display.
     *
     * @param ad Ad object. Cannot be `null`.
     */
    fun onSuccess(ad: MediationBannerAd)
}
