package com.cleversolutions.ads

import androidx.annotation.MainThread
import com.cleversolutions.ads.android.CASBannerView

/**
 * Every callback has an empty default body, so implementers override only the events they need;
 * all are expected on the main thread.
 */
interface AdViewListener {
    /**
     * Callback that the ad that is loaded and shown
     */
    @MainThread
    fun onAdViewLoaded(view: CASBannerView) {}

    /**
     * Callback that the ad could not be shown
     */
    @MainThread
    fun onAdViewFailed(view: CASBannerView, error: AdError) {}

    /**
     * Callback that the ad has been presented to the user
     */
    @MainThread
    fun onAdViewPresented(view: CASBannerView, info: AdStatusHandler) {}

    /**
     * Callback that the ad has been clicked and the user left the app
     */
    @MainThread
    fun onAdViewClicked(view: CASBannerView) {}
}
