package com.cleversolutions.ads

import androidx.annotation.AnyThread

/**
 * Callback for listening to the loading results.
 * Call onAdLoaded or onAdFailedToLoad
 */
@Deprecated(
    message = "Please migrate to new CASInterstitial and CASRewarded implementation."
)
/**
 * Unlike AdCallback, these methods may run on any thread. Switch to the main thread before
 * touching UI from them.
 */
interface AdLoadCallback {

    /**
     * Ad was successfully loaded.
     *
     * @param type of the ad that was loaded.
     */
    @AnyThread
    fun onAdLoaded(type: AdType)

    /**
     * Ad of the specified `type` failed to load with an `error` was generated.
     *
     * @param type of the ad that failed to load.
     * @param error Description of the error during loading.
     */
    @AnyThread
    fun onAdFailedToLoad(type: AdType, error: String?)
}
