package com.velvovik.sdk.screen

import android.app.Activity
import android.content.Context
import androidx.annotation.Size
import com.velvovik.internal.content.screen.RewardedLoader
import com.velvovik.internal.content.screen.ScreenContentController
import com.velvovik.mediation.debug
import com.velvovik.sdk.AdContentInfo
import com.velvovik.sdk.OnAdImpressionListener
import com.cleversolutions.ads.android.CAS

/**
 * Rewarded ad instance for showing user reward ads. This includes the rewarded video.
 *
 * @param context used for load and show ad calls.
 */
class CASRewarded(
    context: Context?,
    casId: String
) : ScreenAdContent {
    /**
     * Builds the ad with a null context. Pass a context to load instead.
     */
    constructor(casId: String) : this(null, casId)

    private val content = RewardedLoader(context, casId)

    /**
     * Reads come from content, but writes go through its screen controller cast to
     * ScreenContentController.
     */
    override var contentCallback: ScreenAdContentCallback?
        get() = content.contentCallback
        set(value) {
            (content.adUnit as ScreenContentController).contentCallback = value
        }

    override val contentInfo: AdContentInfo?
        get() = content.impressionTracker

    override var onImpressionListener: OnAdImpressionListener?
        get() = content.impressionListener
        set(value) {
            content.impressionListener = value
        }

    override var isAutoloadEnabled: Boolean
        get() = content.retryEnabled
        set(value) {
            content.setAutoloadEnabled(value)
        }

    /**
     * Allow auto show Interstitial if it is cheaper than the rewarded loaded
     *
     * When no custom value is set, the value is taken from [CAS.settings].
     */
    var isExtraFillInterstitialAdEnabled: Boolean
        get() {
            // Null means no custom value was set, so the global setting is used instead.
            val extraFill = content.extraFillEnabled
            return extraFill ?: CAS.settings.allowInterstitialAdsWhenVideoCostAreLower
        }
        set(value) {
            // The setter takes a non-null Boolean, so once set, this property cannot go back to
            // following the global setting.
            content.extraFillEnabled = value
        }

    /**
     * The placement for this ad.
     *
     * Placement can be viewed in ad content data this ad.
     */
    @set:Size(min = 1, max = 100)
    override var placement: String?
        get() = content.adUnit.placement
        set(value) {
            content.setPlacement(value)
        }

    /**
     * A custom data string used for S2S callback verification.
     */
    var serverSideVerificationData: String?
        get() = content.serverSideVerificationData
        /**
         * The annotation bounds are only checked by lint. The setter itself rejects nothing.
         */
        @Size(min = 1, max = 8192)
        set(value) {
            // The value is stored even when too long. The check below only writes a debug message.
            content.serverSideVerificationData = value
            if (value != null && value.length >= 8192) {
                content.debug("Custom data exceeds the maximum allowed length of 8192 characters: ${value.length}", 6)
            }
        }

    override val isLoaded: Boolean
        get() = content.isLoaded()

    override fun load(context: Context?) {
        content.load(context, 0)
    }

    /**
     * Show the rewarded ad with native Activity if successfully loaded.
     *
     * @param activity must be an instance of an Activity.
     * @param listener callback called when user successed watched
     */
    fun show(activity: Activity?, listener: OnRewardEarnedListener) {
        // The listener is set and the earned flag cleared before show. A reward flag left over
        // from an earlier show therefore cannot count for this one.
        content.rewardListener = listener
        content.rewardEarned.set(false)
        content.show(activity, false)
    }

    override fun destroy() {
        content.destroyInstance()
    }
}
