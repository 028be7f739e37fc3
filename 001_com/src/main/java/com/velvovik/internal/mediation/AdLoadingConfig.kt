/*
 * Manages one interstitial loader and one rewarded loader under a single manager ID. Both loaders
 * report through one shared load event. Load, readiness and show calls go straight to the matching
 * loader, and show first stores the caller's callback on that loader. Which formats are on is kept
 * as a bit mask in enabledFlags. setEnabled changes the mask and then turns autoload on or
 * destroys the affected loader, while isEnabled only reads the mask. Demo mode, fullscreen
 * visibility, last-page content and the skip flag are read from or written to shared global
 * objects, not held here.
 */
package com.velvovik.internal.mediation

import android.app.Activity
import com.velvovik.internal.content.screen.FullscreenAdChecker
import com.velvovik.internal.content.screen.InterstitialAd
import com.velvovik.internal.content.screen.RewardedLoader
import com.velvovik.internal.main.AdapterRegistry
import com.velvovik.internal.services.AppServices
import com.velvovik.mediation.debug
import com.velvovik.sdk.base.CASEvent
import com.cleversolutions.ads.AdCallback
import com.cleversolutions.ads.AdType
import com.cleversolutions.ads.LastPageAdContent
import com.cleversolutions.ads.MediationManager
import com.cleversolutions.ads.android.CAS

internal class AdLoadingConfig(
    override val managerID: String,
    @JvmField var enabledFlags: Int
) : MediationManager {

    @JvmField
    val interstitialContent = InterstitialAd(null, managerID)
    @JvmField
    val rewardedContent = RewardedLoader(null, managerID)

    override val onAdLoadEvent = CASEvent<Any>()

    init {
        // Both loaders publish into the same event object, so one subscription to onAdLoadEvent
        // receives load results for both formats.
        interstitialContent.loadCallbacks = onAdLoadEvent
        rewardedContent.loadCallbacks = onAdLoadEvent
    }

    override val isDemoAdMode: Boolean get() = AppServices.isTestMode()
    override val isFullscreenAdVisible: Boolean get() = FullscreenAdChecker.hasActiveAd()

    override var lastPageAdContent: LastPageAdContent?
        get() = AdapterRegistry.lastPageContent
        set(value) {
            var content = value
            // A null value clears the content directly. A non-null value with an empty destination
            // URL is logged and also becomes a clear, so any earlier content is dropped rather
            // than kept.
            if (content != null && content.destinationURL.isEmpty()) {
                AppServices.debug(
                    "Last Page Ad should always have a non-empty destination URL. Please fill ad fields and try again to apply the content.",
                    6
                )
                content = null
            }
            AdapterRegistry.lastPageContent = content
        }

    override fun loadInterstitial() = interstitialContent.load(null, 0)
    override fun loadRewardedAd() = rewardedContent.load(null, 0)

    override val isInterstitialReady: Boolean get() = interstitialContent.isLoaded()
    override val isRewardedAdReady: Boolean get() = rewardedContent.isLoaded()

    override fun showInterstitial(activity: Activity, callback: AdCallback?) {
        // The callback is set before show so it is in place for events raised during show. A null
        // callback replaces any earlier one.
        interstitialContent.adCallback = callback
        interstitialContent.show(activity, false)
    }

    override fun showRewardedAd(activity: Activity, callback: AdCallback?) {
        rewardedContent.adCallback = callback
        rewardedContent.show(activity, false)
    }

    override fun setEnabled(type: AdType, enabled: Boolean) {
        val flag = type.toFlag()
        // Only the type's bits change, e.g. a mask of 6 with flag 2 disabled becomes 6 and not 2 =
        // 4, and enabling flag 2 again gives 6.
        enabledFlags = if (enabled) {
            enabledFlags or flag
        } else {
            enabledFlags and flag.inv()
        }
        // Flag 2 is interstitial, flag 4 is rewarded; loading mode 5 disables autoload
        if (flag and 2 == 2) {
            if (enabled) {
                interstitialContent.setAutoloadEnabled(CAS.settings.loadingMode != 5)
            } else {
                // Disabling destroys the loader's instance instead of only stopping autoload.
                interstitialContent.destroyInstance()
            }
        }
        if (flag and 4 == 4) {
            if (enabled) {
                rewardedContent.setAutoloadEnabled(CAS.settings.loadingMode != 5)
            } else {
                rewardedContent.destroyInstance()
            }
        }
    }

    override fun isEnabled(type: AdType): Boolean {
        val flag = type.toFlag()
        // Every bit of the flag must be set; a partial match returns false.
        return enabledFlags and flag == flag
    }

    override fun enableAppReturnAds(callback: AdCallback) {
        // App-return ads use savedAdCallback, separate from the adCallback that showInterstitial
        // overwrites.
        interstitialContent.savedAdCallback = callback
        interstitialContent.setAutoShowEnabled(true)
    }

    override fun disableAppReturnAds() {
        interstitialContent.setAutoShowEnabled(false)
    }

    override fun skipNextAppReturnAds() {
        // The skip flag is set on the shared session tracker, not on this manager's loaders.
        AppServices.sessionTracker.apply {
            skipNextReturn = true
            debug("The next ad will be skip", 3)
        }
    }

}
