/*
 * Enforces a minimum interval between interstitial shows. getTimeMillis returns how long a show
 * must still wait. The interval comes from remote config first, then the local value, then the
 * global CAS setting. The result is never less than the trial remaining time. The interval is
 * counted from the time stored in idCounter when an ad closes.
 */
package com.velvovik.internal.content.screen

import android.content.Context
import com.velvovik.internal.main.MainAdAdapter
import com.velvovik.internal.services.AppServices
import com.velvovik.mediation.debug
import com.velvovik.mediation.core.MediationAd
import com.velvovik.sdk.AdFormat
import com.cleversolutions.ads.android.CAS
import kotlin.math.max

internal class InterstitialAd(context: Context?, casId: String) : FullscreenAd(
    context,
    casId,
    AdFormat.INTERSTITIAL
) {
    /**
     * Stays -1 until an initialized adapter supplies interDelay. Any value of -1 or below defers
     * to localInterval.
     */
    @JvmField
    var remoteInterval = -1

    override fun selectLoader(mainAdapter: MainAdAdapter) {
        super.selectLoader(mainAdapter)
        if (!mainAdapter.isInitialized()) return

        remoteInterval = mainAdapter.initializer.settings.interDelay
        if (remoteInterval > 0) {
            debug(
                this,
                "Min interval locked to $remoteInterval by remote configuration",
                3
            )
        }
    }

    @JvmField
    var localInterval = -1

    override fun getTimeMillis(): Int {
        val minInterval = AppServices.trialRemainingTime
        var interval = remoteInterval
        if (interval <= -1) {
            interval = localInterval
            if (interval == -1) {
                interval = CAS.settings.interstitialInterval
            }
        }
        if (interval > 0) {
            // For example, with a 30 s interval checked 10 s after the last close, 20000 ms
            // remain. The larger of that and the trial time is returned.
            val timeout = idCounter.get() + interval * 1000L - System.currentTimeMillis()
            if (timeout > 0L) {
                return max(minInterval, timeout.toInt())
            }
        }
        return minInterval
    }

    override fun onAdClosed(ad: MediationAd) {
        // The close time is stored before calling super so the next interval counts from this
        // close.
        idCounter.set(System.currentTimeMillis())
        super.onAdClosed(ad)
    }
}
