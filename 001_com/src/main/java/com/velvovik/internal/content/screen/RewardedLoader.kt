/*
 * Loads rewarded ads and, when a rewarded load fails, can retry with an interstitial. adType
 * tracks which format is in flight. onUserEarnedReward sets rewardEarned, and onAdClosed consumes
 * that flag to decide whether to call rewardUser. A remote always_reward_user value of 1 also
 * leads to a reward. rewardUser returns early when markFlag(4) returns true. Otherwise it posts an
 * event and calls the listener and adCallback.
 */
package com.velvovik.internal.content.screen

import android.content.Context
import android.util.Log
import com.velvovik.internal.content.AdExtras
import com.velvovik.internal.content.AdImpressionTracker
import com.velvovik.internal.main.MainAdAdapter
import com.velvovik.mediation.core.MediationAd
import com.velvovik.mediation.debug
import com.velvovik.mediation.isDebugLogEnabled
import com.velvovik.sdk.AdFormat
import com.velvovik.sdk.base.CASHandler
import com.velvovik.sdk.screen.OnRewardEarnedListener
import com.cleversolutions.ads.AdError
import com.cleversolutions.ads.android.CAS
import java.util.concurrent.atomic.AtomicBoolean

internal class RewardedLoader(context: Context?, casId: String) : FullscreenAd(
    context,
    casId,
    AdFormat.REWARDED
) {
    override var serverSideVerificationData: String? = null
        get() {
            return field
        }

    @JvmField
    var rewardListener: OnRewardEarnedListener? = null

    // Value of the current AdFormat, or 7 while an interstitial fill for rewarded is requested
    @JvmField
    var adType = 2

    /**
     * adType 1 forces a rewarded load and 7 forces an interstitial load. The value of whichever
     * format is chosen is written back to adType.
     */
    override fun loadAd(format: AdFormat) {
        super.loadAd(
            when (adType) {
                1 -> AdFormat.REWARDED
                7 -> AdFormat.INTERSTITIAL
                else -> format
            }.also { adType = it.value }
        )
    }

    /**
     * Always returns 0, so rewarded shows have no minimum wait.
     */
    override fun getTimeMillis(): Int {
        return 0
    }

    @JvmField
    var extraFillEnabled: Boolean? = null

    override fun selectLoader(mainAdapter: MainAdAdapter) {
        super.selectLoader(mainAdapter)
        if (!mainAdapter.isInitialized()) return

        // A missing parameter leaves extraFillEnabled null. onLoadFailed then falls back to the
        // global CAS setting.
        val extraFill = mainAdapter.config.getBoolParameter("rewarded_extra_fill") ?: return
        extraFillEnabled = extraFill
        debug(this, "Extra fill interstitial ad enabled = $extraFill by remote configuration", 3)
    }

    @JvmField
    val rewardEarned = AtomicBoolean(false)

    override fun reportFailure(e: AdError?) {
        // For adType 1, the result is reported with the unit's format switched to interstitial for
        // the call and then set back to rewarded.
        if (adType == 1) {
            adUnit.adFormat = AdFormat.INTERSTITIAL
            adUnit.notifyLoadResult(this, e)
            adUnit.adFormat = AdFormat.REWARDED
        } else {
            adUnit.notifyLoadResult(this, e)
        }
    }

    override fun onLoadFailed(error: AdError) {
        // Only a rewarded load (adType 2) that failed with a code other than 9 retries as an
        // interstitial. The retry sets adType to 7, so a second failure goes to super instead of
        // retrying again.
        if (adType == 2 && error.code != 9
            && (extraFillEnabled ?: CAS.settings.allowInterstitialAdsWhenVideoCostAreLower)
        ) {
            debug(this, "Try load Interstitial Ad for Rewarded", 4)

            adType = 7
            loadMode = 3
            load(null, 3)
        } else {
            super.onLoadFailed(error)
        }
    }

    override fun onUserEarnedReward(ad: MediationAd) {
        rewardEarned.set(true)
    }

    override fun onAdClosed(ad: MediationAd) {
        val impressionTracker = impressionTracker
        // getAndSet clears the flag, so a reward earned for one ad never carries over to the next
        // close.
        val earned = rewardEarned.getAndSet(false)

        if (impressionTracker != null) {
            // When adType is 1, the user is rewarded on close even without an earned-reward
            // callback.
            if (earned || adType == 1) {
                rewardUser(impressionTracker, ad)
            } else if ((ad.extras as? AdExtras)?.source?.config
                    ?.getIntParameter("always_reward_user", 0) == 1
            ) {
                if (isDebugLogEnabled(this, 3)) {
                    debug(this, ad.sourceName + ": Remote config allows rewarding the user", 3)
                }
                rewardUser(impressionTracker, ad)
            }
        }
        // super runs after the reward step, so the reward is handled before the base close logic.
        super.onAdClosed(ad)
    }

    override fun releaseAd(force: Boolean) {
        super.releaseAd(force)
        // The listener is dropped on release so the loader no longer holds it.
        rewardListener = null
    }

    fun rewardUser(impressionTracker: AdImpressionTracker, ad: MediationAd) {
        if (impressionTracker.markFlag(4)) return
        if (isDebugLogEnabled(this, 2)) {
            debug(this, ad.sourceName + ": User Earned Reward", 2)
        }

        impressionTracker.mainAdData.collectors.createEvent(5)?.let {
            it.appendImpression(impressionTracker, null)
            CASHandler.work(it)
        }
        // Exceptions thrown by app callbacks are logged at level 6 and swallowed. AssertionError
        // is the exception and is rethrown.
        try {
            rewardListener?.onUserEarnedReward(impressionTracker)
            adCallback?.onComplete()
        } catch (e: AssertionError) {
            throw e
        } catch (e: Throwable) {
            debug(this, "On User earned reward ${Log.getStackTraceString(e)}", 6)
        }
    }
}
