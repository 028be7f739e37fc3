package com.cleversolutions.ads

import androidx.annotation.IntRange

/**
 * Consent, CCPA and audience values are plain Int codes, so the compiler does not restrict which
 * numbers can be assigned.
 */
interface AdsSettings {

    /**
     * Set the targeting attributes for this user for COPPA audience
     */
    var taggedAudience: Int

    /**
     * Set user consent status or `UNKNOWN` if undecided
     */
    var userConsent: Int

    /**
     * Reading the consent status of the vendor on the IAB TCF
     *
     * @param vendorId The vendor ID to check
     * @return The vendor consent status or `UNKNOWN` if undecided
     * for the vendor
     */
    fun getVendorConsent(vendorId: Int): Int

    /**
     * Reading the consent status of the vendor in Google Authorized Buyers
     *
     * @param providerId The provider ID to check
     * @return The vendor consent status or `UNKNOWN` if undecided
     * for the vendor
     */
    fun getAdditionalConsent(providerId: Int): Int

    /**
     * Set CCPA status of the user
     */
    var ccpaStatus: Int

    /** Muted all ad sounds before play ad
     * and resume sounds after close ad.
     */
    var mutedAdSounds: Boolean

    /**
     * Show troubleshooting toasts for debug session
     */
    var debugMode: Boolean

    /** Add test device ids to ad request.
     * Useful for debugging purposes
     */
    var testDeviceIDs: Set<String>

    /**
     * The time the payment transaction is possible within a in seconds.
     * It is recommended to call this method with a value after the successful user purchase
     * ad-free for the specified time.
     */
    var trialAdFreeInterval: Int

    /** Sets the refresh interval what used by initialization of banner.
     *
     * Value is the number of seconds.
     * Minimum interval is 5 seconds.
     */
    @setparam:IntRange(from = 5)
    @Deprecated("Please set refreshInterval property for each CASBannerView")
    var bannerRefreshInterval: Int

    /** Sets the min interval what used by general interstitials.
     *
     * Value is the number of seconds.
     * Minimum interval is 0 seconds.
     */
    @setparam:IntRange(from = 0)
    @Deprecated("Please set minInterval property for each CASInterstitial instance")
    var interstitialInterval: Int

    /**
     * Reset Inter interval to 0 at start again.
     */
    fun restartInterstitialInterval()

    /** Allow show interstitial if rewarded video is not loaded or low price
     * when trying play ad from mediation manager.
     */
    @Deprecated("Please set isExtraFillInterstitialAdEnabled property for each CASRewarded instance")
    var allowInterstitialAdsWhenVideoCostAreLower: Boolean

    /** Flag to enabling or disabling the analytics collection.
     */
    @Deprecated("No longer in use")
    var analyticsCollectionEnabled: Boolean

    /**
     * Configuration loading mode
     */
    var loadingMode: Int
}
