package com.velvovik.mediation.api

import android.app.Activity
import androidx.annotation.AnyThread
import com.velvovik.mediation.ContextService
import com.velvovik.mediation.DebugUnit
import com.velvovik.mediation.core.MediationAd
import com.velvovik.sdk.AdFormat
import com.cleversolutions.ads.AdError

/**
 * Base handler to receive ad events from ad unit.
 */
interface MediationAdListener : DebugUnit {

    /**
     * Return the format of ad.
     */
    fun getFormat(): AdFormat

    /**
     * Return a [ContextService] for show ad UI or environment for current ad.
     */
    fun getContextService(): ContextService

    /**
     * Returns the activity to show the ad UI, if available.
     */
    fun requireUIContext(ad: MediationAd): Activity?

    /**
     * Called when an ad shown.
     */
    fun onAdShowed(ad: MediationAd)

    /**
     * Called when an ad impression has been sent.
     */
    fun onAdImpression(ad: MediationAd)

    /**
     * Notify on called when user earned reward from Rewarded.
     */
    fun onUserEarnedReward(ad: MediationAd)

    /**
     * Called when the ad has failed to show.
     */
    fun onAdFailedToShow(ad: MediationAd, error: AdError)

    /**
     * Called when the user click an ad.
     */
    fun onAdClicked(ad: MediationAd)

    /**
     * Called when the ad dismissed.
     */
    fun onAdDismissed(ad: MediationAd)

    /**
     * Called when this ad unit expired.
     */
    @AnyThread
    fun onAdExpired(ad: MediationAd)
}
