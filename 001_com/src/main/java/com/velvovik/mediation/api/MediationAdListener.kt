/*
 * Lets an ad report show-time events back to the SDK and read the placement, format, context and
 * verification data it needs. MediationUnit keeps this listener only through a WeakReference.
 */
package com.velvovik.mediation.api

import android.app.Activity

import androidx.annotation.AnyThread

import com.velvovik.mediation.ContextService
import com.velvovik.mediation.DebugUnit
import com.velvovik.mediation.core.MediationAd
import com.velvovik.sdk.AdFormat
import com.cleversolutions.ads.AdError

/**
 * Listener that provide simple ad inner events processing.
 */
interface MediationAdListener : DebugUnit {

    val placement: String?

    val serverSideVerificationData: String?

    val format: AdFormat

    val contextService: ContextService

    /**
     * The Activity is nullable, so callers must handle the case where no UI context is available.
     */
    fun requireUIContext(ad: MediationAd): Activity?

    fun onAdShowed(ad: MediationAd)

    fun onAdImpression(ad: MediationAd)

    fun onUserEarnedReward(ad: MediationAd)

    fun onAdFailedToShow(ad: MediationAd, error: AdError)

    fun onAdClicked(ad: MediationAd)

    fun onAdDismissed(ad: MediationAd)

    @AnyThread
    fun onAdExpired(ad: MediationAd)
}
