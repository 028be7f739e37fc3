/*
 * Implements MediationManager by handing each call to one interstitial controller and one rewarded
 * controller, both built for the same managerID. The init block gives both controllers the single
 * onAdLoadEvent as their load listener, so one subscription receives load results for both ad
 * types. Enabled state is a bitmask in enabledFlags, and setEnabled turns the matching controller
 * on or destroys it. The show methods store the caller's callback on the controller before
 * attaching the activity. Demo mode, fullscreen visibility and last-page content are read from
 * process-wide singletons, not from this instance.
 */
package com.velvovik.internal.mediation

import android.app.Activity
import android.util.Log
import com.velvovik.internal.content.screen.InterstitialAd
import com.velvovik.internal.content.screen.RewardedAd
import com.velvovik.internal.content.screen.ScreenAdController
import com.velvovik.internal.main.MainRegistry
import com.velvovik.internal.services.SdkService
import com.velvovik.mediation.log
import com.velvovik.sdk.base.CASEvent
import com.cleversolutions.ads.AdCallback
import com.cleversolutions.ads.AdType
import com.cleversolutions.ads.LastPageAdContent
import com.cleversolutions.ads.MediationManager
import com.cleversolutions.ads.android.CAS

@Suppress("PrivatePropertyName")
internal class AdSettingsState internal constructor(managerID: String, @JvmField var enabledFlags: Int) :
    MediationManager {

    /**
     * Read from SdkService on every access, so every manager reports the same value.
     */
    override val isDemoAdMode: Boolean
        get() = SdkService.isTestMode

    /**
     * True while ScreenAdController holds any current ad, whichever manager showed it.
     */
    override val isFullscreenAdVisible: Boolean
        get() = ScreenAdController.currentAd != null

    override val managerID = managerID

    @JvmField
    val interstitialManager = InterstitialAd(null, managerID)
    @JvmField
    val rewardedManager = RewardedAd(null, managerID)
    override val onAdLoadEvent = CASEvent<Any>()

    override var lastPageAdContent: LastPageAdContent?
        get() = MainRegistry.lastPageAd
        set(value) {
            // Content with an empty destination URL is logged as an error and replaced by null,
            // which also clears any content set earlier.
            MainRegistry.lastPageAd = if (value != null && value.getDestinationURL().isEmpty()) {
                SdkService.log(
                    "Last Page Ad should always have a non-empty destination URL. Please fill ad fields and try again to apply the content.",
                    Log.ERROR
                )
                null
            } else {
                value
            }
        }

    init {
        // onAdLoadEvent is declared above this block, so it is already initialised when it is
        // shared here.
        interstitialManager.loadListeners = onAdLoadEvent
        rewardedManager.loadListeners = onAdLoadEvent
    }

    override fun loadInterstitial() {
        // Loading goes straight to the controller without consulting enabledFlags.
        interstitialManager.startLoad(null, 0)
    }

    override fun loadRewardedAd() {
        rewardedManager.startLoad(null, 0)
    }

    override val isInterstitialReady: Boolean
        get() = interstitialManager.isReadyToShow()

    override val isRewardedAdReady: Boolean
        get() = rewardedManager.isReadyToShow()

    override fun showInterstitial(activity: Activity, callback: AdCallback?) {
        interstitialManager.let {
            // The callback is assigned before attachActivity, so the controller already has it
            // when showing starts.
            it.adCallback = callback
            it.attachActivity(activity, false)
        }
    }

    override fun showRewardedAd(activity: Activity, callback: AdCallback?) {
        rewardedManager.let {
            it.adCallback = callback
            it.attachActivity(activity, false)
        }
    }

    override fun setEnabled(type: AdType, enabled: Boolean) {
        val flag = type.toFlag()
        // Only the bits of this type change, e.g. flags 6 with interstitial (2) disabled gives 6
        // and inv(2) = 4.
        enabledFlags = if (enabled) enabledFlags or flag else enabledFlags and flag.inv()
        // Flag 2: interstitial ads
        if ((flag and 2) == 2) {
            if (enabled) {
                // The controller is activated only when the global loading mode is not 5;
                // otherwise setActive receives false.
                interstitialManager.setActive(CAS.settings.getLoadingMode() !=
                        5)
            } else {
                // Disabling destroys the controller instead of just deactivating it.
                interstitialManager.destroy()
            }
        }
        // Flag 4: rewarded ads
        if ((flag and 4) == 4) {
            if (enabled) {
                rewardedManager.setActive(CAS.settings.getLoadingMode() != 5)
            } else {
                rewardedManager.destroy()
            }
        }
    }

    override fun isEnabled(type: AdType): Boolean {
        val flag = type.toFlag()
        // Every bit of the type's flag must be set for a true result.
        return (enabledFlags and flag) == flag
    }

    override fun enableAppReturnAds(callback: AdCallback) {
        interstitialManager.let {
            // The callback is stored before auto-show is switched on, so an app-return ad shown
            // right away can use it.
            it.appReturnCallback = callback
            it.setAutoShowEnabled(true)
        }
    }

    override fun disableAppReturnAds() {
        // appReturnCallback is left in place, so re-enabling without a new callback is not
        // possible through this API.
        interstitialManager.setAutoShowEnabled(false)
    }

    override fun skipNextAppReturnAds() {
        SdkService.adsSettings.let {
            // The flag lives on the global adsSettings, so it applies to app-return ads from every
            // manager.
            it.skipNextReturn = true
            it.log("The next ad will be skip", Log.DEBUG)
        }
    }
}
