package com.cleversolutions.ads

import androidx.annotation.IntRange

/**
 * This interface allows to define the settings for ad networks.
 */
interface AdsSettings {

    /**
     * Value marking the audience the user belongs to.
     */
    var taggedAudience: Int

    /**
     * Value of the user consent about receiving personalized advertising.
     */
    var userConsent: Int

    /**
     * Checks consent by given vendor.
     *
     * @return Value represents the status of vendor.
     */
    fun getVendorConsent(vendorId: Int): Int

    /**
     * Checks additional consent by provider.
     *
     * @return Value represents the status of additional consent id.
     */
    fun getAdditionalConsent(providerId: Int): Int

    /**
     * Value of the CCPA status.
     */
    var ccpaStatus: Int

    /**
     * When the parameter is `true` then video ads are muted.
     */
    var mutedAdSounds: Boolean

    /**
     * Tagged that the app is in debug mode.
     */
    var debugMode: Boolean

    /**
     * Set of device identifiers whose ads will be received
     * in test mode by the ad provider.
     */
    var testDeviceIDs: Set<String>

    /**
     * Interval without ads after a premium purchase.
     */
    var trialAdFreeInterval: Int

    /**
     * Values below 5 are rejected by the setter contract; per-view refresh settings take over from
     * this global value.
     */
    @Deprecated(message = "Please set refreshInterval property for each CASBannerView")
    @setparam:IntRange(from = 5)
    var bannerRefreshInterval: Int

    /**
     * Zero is the lowest allowed value, so this setting accepts no interval at all.
     */
    @Deprecated(message = "Please set minInterval property for each CASInterstitial instance")
    @setparam:IntRange(from = 0)
    var interstitialInterval: Int

    /**
     * Call this method to reset the check for the minimum display interval.
     */
    fun restartInterstitialInterval()

    /**
     * Superseded by a per-instance switch on each rewarded ad object.
     */
    @Deprecated(message = "Please set isExtraFillInterstitialAdEnabled property for each CASRewarded instance")
    var allowInterstitialAdsWhenVideoCostAreLower: Boolean

    /**
     * Carries no range annotation, so any integer passes through the interface.
     */
    var loadingMode: Int

    @Deprecated(message = "No longer in use")
    var analyticsCollectionEnabled: Boolean
}
