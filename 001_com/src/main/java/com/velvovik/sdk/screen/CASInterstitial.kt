/*
 * Wraps an InterstitialAd and exposes it through the ScreenAdContent contract, adding auto-show
 * and a minimum display interval. Properties and calls forward to the single content object, which
 * holds the load, show and listener state. The interval comes from three layered sources: a remote
 * value, a local override, and the global CAS.settings value.
 */
package com.velvovik.sdk.screen

import android.app.Activity
import android.content.Context
import androidx.annotation.Size
import com.velvovik.internal.content.screen.InterstitialAd
import com.velvovik.internal.content.screen.ScreenContentController
import com.velvovik.sdk.AdContentInfo
import com.velvovik.sdk.OnAdImpressionListener
import com.cleversolutions.ads.android.CAS

class CASInterstitial(
    context: Context?,
    casId: String
) : ScreenAdContent {

    constructor(casId: String) : this(null, casId)
    
    private val content = InterstitialAd(context, casId)

    /**
     * The setter casts adUnit to ScreenContentController, so any other ad unit type would throw
     * ClassCastException.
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

    var isAutoshowEnabled: Boolean
        get() = content.autoShowEnabled
        set(value) {
            content.setAutoShowEnabled(value)
        }

    @set:Size(min = 1, max = 100)
    override var placement: String?
        get() = content.adUnit.placement
        set(value) {
            content.setPlacement(value)
        }

    override val isLoaded: Boolean
        get() = content.isLoaded()

    /**
     * Minimum interval between ad displays.
     *
     * When no value is set, the value is taken from [CAS.settings].
     */
    var minInterval: Int
        get() {
            // The remote value wins whenever it is 0 or more, then any local value other than -1,
            // then CAS.settings. Example: remote -1 and local 30 give 30. Remote 0 gives 0 even
            // when local is 30. Both at -1 fall back to the settings interval.
            val remote = content.remoteInterval
            if (remote > -1) return remote
            val local = content.localInterval
            if (local != -1) return local
            return CAS.settings.interstitialInterval
        }
        set(value) {
            // Only the local override is written, so a remote value of 0 or more still takes
            // precedence in the getter.
            content.localInterval = value
        }

    /**
     * Start pause countdown for interstitial ads.
     */
    fun restartInterval() {
        // Acts on the shared CAS.settings rather than on this instance's content.
        CAS.settings.restartInterstitialInterval()
    }

    override fun load(context: Context?) {
        content.load(context, 0)
    }

    /**
     * Show the interstitial ad with native Activity if successfully loaded.
     *
     * @param activity must be an instance of an Activity.
     */
    fun show(activity: Activity?) {
        content.show(activity, false)
    }

    override fun destroy() {
        content.destroyInstance()
    }
}
