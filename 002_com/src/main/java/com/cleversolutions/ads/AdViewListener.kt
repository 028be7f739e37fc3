package com.cleversolutions.ads

import androidx.annotation.MainThread
import com.cleversolutions.ads.android.CASBannerView

/**
 * Every callback has an empty default body, so an implementation overrides only the events it
 * needs. The view that raised the event is passed to each call, so one listener can serve several
 * banners.
 */
interface AdViewListener {

    /**
     * The banner has successfully been loaded.
     */
    @MainThread
    fun onAdViewLoaded(view: CASBannerView) {
    }

    /**
     * The adView had failed to load an ad.
     * The reason for the failure is given in [error].
     */
    @MainThread
    fun onAdViewFailed(view: CASBannerView, error: AdError) {
    }

    /**
     * The adView has been shown on the screen as a result showing the ad.
     * The information associated with the shown ad is given back.
     */
    @MainThread
    fun onAdViewPresented(view: CASBannerView, info: AdStatusHandler) {
    }

    /**
     * The adView has been clicked as a result of showing the ad.
     */
    @MainThread
    fun onAdViewClicked(view: CASBannerView) {
    }

}
