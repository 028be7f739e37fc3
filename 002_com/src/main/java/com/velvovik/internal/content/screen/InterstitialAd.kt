/*
 * Enforces a minimum interval between interstitial shows: selectLoader reads a remotely configured
 * interval, handleClosed stamps lastShownAt, and getCooldownMs combines the time left in that
 * interval with the ad-free time.
 */
package com.velvovik.internal.content.screen

import android.content.Context
import android.util.Log
import com.velvovik.internal.main.MainAdAdapter
import com.velvovik.internal.services.SdkService
import com.velvovik.mediation.core.MediationAd
import com.velvovik.mediation.log
import com.velvovik.sdk.AdFormat
import com.cleversolutions.ads.android.CAS
import kotlin.math.max

internal class InterstitialAd(context: Context?, casId: String) :
    ScreenAdController(context, casId, AdFormat.INTERSTITIAL) {

    var remoteIntervalSec = -1
    var fallbackIntervalSec = -1

    override fun selectLoader(adapter: MainAdAdapter) {
        super.selectLoader(adapter)
        if (!adapter.isInitialized()) return

        // Read only after the adapter is initialized; otherwise the previous value, -1 by default,
        // stays.
        remoteIntervalSec = adapter.remoteConfig.adSettings.remoteIntervalSec
        if (remoteIntervalSec > 0) {
            log("Min interval locked to $remoteIntervalSec by remote configuration", Log.DEBUG)
        }
    }

    override fun getCooldownMs(): Int {
        val adFreeDelay = SdkService.getAdFreeRemaining()
        // The remote value wins whenever it is 0 or more, so a remote 0 turns the interval off
        // even when fallbackIntervalSec or CAS.settings.interstitialInterval is set.
        val settingsInterval = remoteIntervalSec.takeIf { it > -1 }
            ?: fallbackIntervalSec.takeIf { it != -1 }
            ?: (CAS.settings.interstitialInterval)

        if (settingsInterval > 0) {
            // E.g. a 30 s interval with the ad closed 10 s ago gives 30000 + lastShownAt - now =
            // 20000 ms; the larger of that and the ad-free time is returned.
            val remain = settingsInterval * 1000L + lastShownAt.get() - System.currentTimeMillis()
            if (remain > 0) {
                return max(adFreeDelay, remain.toInt())
            }
        }
        return adFreeDelay
    }

    override fun handleClosed(ad: MediationAd) {
        // Stamped at close, so the interval counts from when the user dismissed the ad.
        lastShownAt.set(System.currentTimeMillis())
        super.handleClosed(ad)
    }
}
