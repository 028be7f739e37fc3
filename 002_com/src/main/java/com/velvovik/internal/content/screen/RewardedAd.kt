/*
 * Controls rewarded ads with an optional interstitial fallback and decides when to pay the reward.
 * When a rewarded load fails, onLoadFailed can set currentFormatValue to 7 and reload, and
 * startLoad turns that into an interstitial request; reportError and handleClosed then branch on
 * currentFormatValue. rewardEarned is set by onUserEarnedReward, then read and cleared in
 * handleClosed, which calls grantReward to notify tracking and listeners.
 */
package com.velvovik.internal.content.screen

import android.content.Context
import android.util.Log
import com.velvovik.internal.content.AbstractMediationParameters
import com.velvovik.internal.content.AdData
import com.velvovik.internal.content.CasAdContentInfo
import com.velvovik.internal.main.MainAdAdapter
import com.velvovik.mediation.core.MediationAd
import com.velvovik.mediation.isLoggable
import com.velvovik.mediation.log
import com.velvovik.sdk.AdFormat
import com.velvovik.sdk.base.CASHandler
import com.velvovik.sdk.screen.OnRewardEarnedListener
import com.cleversolutions.ads.AdError
import com.cleversolutions.ads.android.CAS
import java.util.concurrent.atomic.AtomicBoolean

internal class RewardedAd(context: Context?, casId: String) :
    ScreenAdController(context, casId, AdFormat.REWARDED) {

    var rewardListener: OnRewardEarnedListener? = null

    // Format value of the current load; 7 marks a pending interstitial fallback
    var currentFormatValue = 2

    var allowInterstitialFallback: Boolean? = null
    val rewardEarned = AtomicBoolean(false)

    /**
     * Rewarded ads have no minimum interval between shows.
     */
    override fun getCooldownMs() = 0

    override fun startLoad(format: AdFormat) {
        // Value 1 sends the next load back to REWARDED, 7 requests INTERSTITIAL, and any other
        // value uses the requested format; the chosen format's value then replaces
        // currentFormatValue.
        val nextFormat = when (currentFormatValue) {
            1 -> AdFormat.REWARDED
            7 -> AdFormat.INTERSTITIAL
            else -> format
        }
        currentFormatValue = nextFormat.value
        super.startLoad(nextFormat)
    }

    override fun selectLoader(adapter: MainAdAdapter) {
        super.selectLoader(adapter)
        if (!adapter.isInitialized()) return
        (adapter.config as AbstractMediationParameters)
            .getBoolParameter("rewarded_extra_fill")?.let {
                // The remote flag overrides
                // CAS.settings.allowInterstitialAdsWhenVideoCostAreLower; while it stays null, the
                // global setting decides in onLoadFailed.
                allowInterstitialFallback = it
                log("Extra fill interstitial ad enabled = $it by remote configuration", Log.DEBUG)
            }
    }

    override fun reportError(e: AdError?) {
        if (currentFormatValue == 1) {
            (request as ScreenAdRequest).format = AdFormat.INTERSTITIAL
            request.reportError(e)
            (request as ScreenAdRequest).format = AdFormat.REWARDED
        } else {
            request.reportError(e)
        }
    }

    override fun onLoadFailed(error: AdError) {
        if (currentFormatValue == 2) {
            // Fallback is tried only from value 2 and never for error code 9; the return skips
            // super.onLoadFailed while the interstitial load runs.
            if (error.code != 9 && (allowInterstitialFallback
                    ?: CAS.settings.allowInterstitialAdsWhenVideoCostAreLower)
            ) {
                log("Try load Interstitial Ad for Rewarded", Log.INFO)
                currentFormatValue = 7
                loadAd(null, loadOptions)
                return
            }
        }
        super.onLoadFailed(error)
    }

    override fun onUserEarnedReward(ad: MediationAd) {
        rewardEarned.set(true)
    }

    override fun handleClosed(ad: MediationAd) {
        pendingContent?.let {
            // Pays when the user earned the reward or the value is 1, and otherwise only if the
            // ad's source config sets always_reward_user to 1; without pendingContent nothing is
            // paid.
            if (rewardEarned.get() || currentFormatValue == 1) {
                grantReward(it, ad)
            } else if ((ad.extras as? AdData)?.source?.config?.getIntParameter(
                    "always_reward_user",
                    0
                ) == 1
            ) {
                if (isLoggable(Log.DEBUG)) {
                    log("${ad.sourceName}: Remote config allows rewarding the user", Log.DEBUG)
                }
                grantReward(it, ad)
            }
        }
        // Cleared on every close so an earned reward cannot carry over to the next show.
        rewardEarned.set(false)
        super.handleClosed(ad)
    }

    override fun releaseAd(onDestroy: Boolean) {
        super.releaseAd(onDestroy)
        // Dropped after release so the controller no longer holds the app's listener.
        rewardListener = null
    }

    fun grantReward(content: CasAdContentInfo, ad: MediationAd) {
        // Returns early when testAndSetFlag(4) returns true; ScreenAdHelper sets this same flag to
        // block a reward.
        if (content.testAndSetFlag(4)) return
        if (isLoggable(Log.VERBOSE)) {
            log(ad.sourceName + ": User Earned Reward", Log.VERBOSE)
        }

        // 5 - User Earned Reward
        val trackingEvent = content.mainSource.services.trackingEvent(5)
        if (trackingEvent != null) {
            trackingEvent.writeImpression(content, null)
            // The tracking event runs on CASHandler.work after the impression is written into it.
            CASHandler.work(trackingEvent)
        }

        // A throwing listener is logged rather than propagated, so handleClosed still reaches
        // super.handleClosed.
        try {
            rewardListener?.onUserEarnedReward(content)
            adCallback?.onComplete()
        } catch (t: Throwable) {
            log("On User earned reward " + Log.getStackTraceString(t), Log.ERROR)
        }
    }
}
