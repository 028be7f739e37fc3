package com.cleversolutions.ads

/**
 * An interface that defines the basic methods for callbacks when loading ads.
 * Typically, this callback is triggered when the ad download process is complete or canceled
 * and represents the overall state of the ad download for this session.
 *
 * @deprecated Please migrate to new ad content callbacks implementation
 */
@Deprecated("Please migrate to new ad content callbacks implementation")
interface LoadAdCallback {

    /**
     * Called when the ad was successfully loaded and is ready to be reproduced.
     */
    fun onAdLoaded()

    /**
     * Called when an ad request failed.
     */
    fun onAdFailedToLoad(error: AdError)
}
