package com.velvovik.mediation

import android.app.Activity
import android.content.Context
import com.cleversolutions.ads.AdCallback
import com.cleversolutions.ads.LoadAdCallback

/**
 * Kept only for source compatibility with older adapters.
 */
@Deprecated("No longer support")
interface AppOpenAdAdapter {

    /**
     * Returns `true` when this ad instance is loaded and ready to show.
     * Otherwise, returns `false`.
     */
    val isAdAvailable: Boolean

    /**
     * Request a new ad.
     *
     * @param context Active Application context available for third party implementations.
     * @param landscape True when app orientation will be landscape at load ad.
     * @param callback Call onAdLoaded when ad is loaded and ready to show. If ad is not loaded use onAdFailedToLoad.
     */
    fun loadAd(context: Context, landscape: Boolean, callback: LoadAdCallback?)

    /**
     * Show the loaded ad.
     *
     * @param activity Active activity available for implementations.
     * @param callback Actions of full-screen content must always be forwarded to this callback.
     * @param immersiveModeEnabled Whether immersive mode is enabled for full-screen content.
     */
    fun show(activity: Activity, callback: AdCallback?, immersiveModeEnabled: Boolean)
}
