/*
 * Loads app-open ads on top of ScreenAdController and passes each load result to the request's
 * loadCallback, then clears it so a result is reported once. findLoader returns a direct mediation
 * unit only when three checks pass: the remote config has no ecpmTable entry for the request's
 * format, its app-open unit id contains '/', and the network does not resolve to EmptyAdapter.
 */
package com.velvovik.internal.content.screen

import android.content.Context
import com.velvovik.internal.main.RemoteAdsConfig
import com.velvovik.internal.mediation.EmptyAdapter
import com.velvovik.internal.mediation.MediationNetwork
import com.velvovik.internal.mediation.MediationUnit
import com.velvovik.mediation.DebugUnitLogger
import com.velvovik.mediation.core.MediationAd
import com.velvovik.sdk.AdFormat
import com.cleversolutions.ads.AdError
import com.cleversolutions.ads.LoadAdCallback

internal class AppOpenAdLoader(
    context: Context,
    casId: String
) : ScreenAdController(context, casId, AdFormat.APP_OPEN) {

    /**
     * Runs the base handling before notifying. The request must be a ScreenAdRequest, or the cast
     * throws.
     */
    override fun onAdLoaded2(ad: MediationAd) {
        super.onAdLoaded2(ad)
        (request as ScreenAdRequest).loadCallback?.onAdLoaded()
        (request as ScreenAdRequest).loadCallback = null
    }

    override fun onLoadFailed(error: AdError) {
        super.onLoadFailed(error)
        (request as ScreenAdRequest).loadCallback?.onAdFailedToLoad(error)
        (request as ScreenAdRequest).loadCallback = null
    }

    override fun findLoader(config: RemoteAdsConfig): MediationUnit? {
        val format = (request as ScreenAdRequest).format
        if (config.ecpmTable[format.value] != null) return null

        val adUnitID = config.admobAppOpenAd
        if (adUnitID == null || '/' !in adUnitID) return null

        val network = MediationNetwork.instance
        if (network.resolveInfo(true) === EmptyAdapter.instance) {
            DebugUnitLogger.log(
                this,
                "Ads configuration requires integration of ${network.displayName} adapter version ${network.version}. Please contact your account manager for support.",
                6
            )
            return null
        }
        // The unit id is written to the request only on this path, so every earlier null return
        // leaves it unchanged.
        val appOpenUnit = MediationUnit(network, "Direct")
        (request as ScreenAdRequest).unitId = adUnitID
        return appOpenUnit
    }
}
