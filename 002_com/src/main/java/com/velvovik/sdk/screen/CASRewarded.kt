package com.velvovik.sdk.screen

import android.app.Activity
import android.content.Context
import com.velvovik.internal.content.screen.RewardedAd
import com.velvovik.internal.content.screen.ScreenAdRequest
import com.velvovik.sdk.AdContentInfo
import com.velvovik.sdk.OnAdImpressionListener
import com.cleversolutions.ads.android.CAS

/**
 * Create a rewarded ad to give users virtual currencies or items simply for watching.
 *
 * Rewarded video ads must be explicitly chosen by users.
 *
 * Before you load show Rewarded ad check property [isLoaded].
 *
 * To avoid accidental showing, call the [destroy] method.
 * @param context Pass the Activity or `ApplicationContext`
 */
class CASRewarded(
    context: Context?,
    casId: String
) : ScreenAdContent {

    /**
     * Create a rewarded ad to give users virtual currencies or items simply for watching.
     *
     * Rewarded video ads must be explicitly chosen by users.
     *
     * Before you load show Rewarded ad check property [isLoaded].
     * To avoid accidental showing, call the [destroy] method.
     */
    constructor(casId: String) : this(null, casId)

    /**
     * Every member delegates to this ad; context is null when the casId-only constructor is used.
     */
    private val ad = RewardedAd(context, casId)

    override var contentCallback: ScreenAdContentCallback?
        get() = ad.getContentCallback()
        set(value) {
            (ad.callbackHandler as ScreenAdRequest).contentCallback = value
        }

    override var onImpressionListener: OnAdImpressionListener?
        get() = ad.impressionListener
        set(value) {
            ad.impressionListener = value
        }

    override var isAutoloadEnabled: Boolean
        get() = ad.autoloadEnabled
        set(value) {
            ad.enableAutoload(value)
        }

    /**
     * Uses the per-ad value once set; while it is null the global CAS.settings flag applies.
     */
    var isExtraFillInterstitialAdEnabled: Boolean
        get() = ad.allowInterstitialFallback
            ?: CAS.settings.allowInterstitialAdsWhenVideoCostAreLower
        set(value) {
            // After any write the global flag no longer affects this ad, because a Boolean setter
            // cannot store null back.
            ad.allowInterstitialFallback = value
        }

    override val isLoaded: Boolean
        get() = ad.isLoaded()

    override val contentInfo: AdContentInfo?
        get() = ad.contentInfo

    override fun load(context: Context?) = ad.loadAd(context, 0)

    /**
     * Try to show loaded Rewarded ad.
     *
     * If successfully to show, the `isLoaded` property will be `false`.
     */
    fun show(activity: Activity?, listener: OnRewardEarnedListener) {
        // The listener and a cleared rewardEarned flag are set before showAd, so reward state from
        // an earlier showing does not carry over.
        ad.rewardListener = listener
        ad.rewardEarned.set(false)
        ad.showAd(activity, false)
    }

    override fun destroy() = ad.destroy()
}
