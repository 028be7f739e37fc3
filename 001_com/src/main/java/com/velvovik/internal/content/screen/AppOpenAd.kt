/*
 * Handles an app-open fullscreen ad. Each load outcome is passed to the ad unit's load callback,
 * which is then cleared, so a callback that is set once fires at most once. It can also choose a
 * direct AdMob loader based on remote config.
 */
package com.velvovik.internal.content.screen

import android.content.Context
import com.velvovik.internal.main.RemoteConfig
import com.velvovik.internal.mediation.AdSource
import com.velvovik.internal.mediation.InvalidAdapter
import com.velvovik.internal.mediation.MediationData
import com.velvovik.mediation.debug
import com.velvovik.mediation.core.MediationAd
import com.velvovik.sdk.AdFormat
import com.cleversolutions.ads.AdError

internal class AppOpenAd(context: Context?, casId: String) : FullscreenAd(context,
    casId,
    AdFormat.APP_OPEN
) {
    override fun onLoaded(ad: MediationAd) {
        super.onLoaded(ad)
        adUnit.loadAdCallback?.onAdLoaded()
        adUnit.loadAdCallback = null
    }

    override fun onLoadFailed(error: AdError) {
        super.onLoadFailed(error)
        adUnit.loadAdCallback?.onAdFailedToLoad(error)
        adUnit.loadAdCallback = null
    }

    /**
     * Returns a direct loader only when the config has no eCPM entry for this format and the AdMob
     * app-open id contains a slash. In that case it also stores that id as the unit id. In every
     * other case it returns null.
     */
    override fun findDirectLoader(config: RemoteConfig): MediationData? {
        val format = adUnit.format
        if (config.ecpmByType[format.value] != null) {
            return null
        }

        val appOpenAdUnitId = config.admobAppOpenAdId
        if (appOpenAdUnitId != null && '/' in appOpenAdUnitId) {
            val source = AdSource.ADMOB
            // The InvalidAdapter instance means the adapter is not integrated. That case is only
            // logged at level 6 and falls through to return null.
            if (source.getAdapter(true) != InvalidAdapter.instance) {
                return MediationData(source, "Direct", 12).also {
                    adUnit.unitId = appOpenAdUnitId
                }
            } else {
                debug(
                    this,
                    "Ads configuration requires integration of ${source.name} adapter version " + source.version + ". Please contact your account manager for support.",
                    6
                )
            }
        }
        return null
    }
}
