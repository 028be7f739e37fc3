package com.velvovik.sdk.screen

import android.app.Activity
import android.content.Context
import com.velvovik.internal.content.screen.InterstitialAd
import com.velvovik.internal.content.screen.ScreenAdRequest
import com.velvovik.sdk.AdContentInfo
import com.velvovik.sdk.OnAdImpressionListener
import com.cleversolutions.ads.android.CAS

/**
 * An interstitial ad displays full-screen ads at natural transition points in your app, such as while transitioning from
 * one activity to another, or during the pause between levels in a game.
 *
 * Before you load show Interstitial ad check property [isLoaded].
 *
 * To avoid accidental showing, call the [destroy] method.
 * @param context Pass the Activity or `ApplicationContext`
 */
class CASInterstitial(
    context: Context?,
    casId: String
) : ScreenAdContent {

    /**
     * An interstitial ad displays full-screen ads at natural transition points in your app, such as while transitioning from
     * one activity to another, or during the pause between levels in a game.
     *
     * Before you load show Interstitial ad check property [isLoaded].
     * To avoid accidental showing, call the [destroy] method.
     */
    constructor(casId: String) : this(null, casId)

    /**
     * Every member delegates to this ad; context is null when the casId-only constructor is used.
     */
    private val ad = InterstitialAd(context, casId)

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
    var isAutoshowEnabled: Boolean
        get() = ad.autoshowEnabled
        set(value) {
            ad.enableAutoshow(value)
        }

    /**
     * A remote interval above -1 wins, then a fallback that is not -1, else the global
     * CAS.settings.interstitialInterval. Example: remote -1 and fallback 30 give 30; remote 0
     * gives 0 whatever the fallback.
     */
    var minInterval: Int
        get() = ad.remoteIntervalSec.takeIf { it > -1 }
            ?: ad.fallbackIntervalSec.takeIf { it != -1 }
            ?: CAS.settings.interstitialInterval
        set(value) {
            // Only the fallback is written, so a remote value above -1 still overrides what is set
            // here.
            ad.fallbackIntervalSec = value
        }

    fun restartInterval() {
        // Restarts the shared interval held in CAS.settings, not one kept by this instance.
        CAS.settings.restartInterstitialInterval()
    }

    override val isLoaded: Boolean
        get() = ad.isLoaded()

    override val contentInfo: AdContentInfo?
        get() = ad.contentInfo

    override fun load(context: Context?) = ad.loadAd(context, 0)

    /**
     * Try to show loaded Interstitial ad.
     *
     * If successfully to show, the `isLoaded` property will be `false`.
     */
    fun show(activity: Activity?) = ad.showAd(activity, false)

    override fun destroy() = ad.destroy()
}
