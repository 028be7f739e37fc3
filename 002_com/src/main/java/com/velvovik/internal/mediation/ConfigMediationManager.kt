/*
 * Implements MediationManager with fixed, inert behaviour: load, show, enable and app-return calls
 * do nothing, readiness, visibility and enabled checks report false, and only the manager ID
 * passed in is kept.
 */
package com.velvovik.internal.mediation

import android.app.Activity
import com.velvovik.sdk.base.CASEvent
import com.cleversolutions.ads.AdCallback
import com.cleversolutions.ads.AdType
import com.cleversolutions.ads.LastPageAdContent
import com.cleversolutions.ads.MediationManager

class ConfigMediationManager(private val managerId: String) : MediationManager {

    override val managerID: String
        get() = managerId

    override val isFullscreenAdVisible: Boolean
        get() = false

    /**
     * Reports demo mode as true even though no ads are ever served.
     */
    override val isDemoAdMode: Boolean
        get() = true

    override fun loadInterstitial() {
    }

    override fun showInterstitial(activity: Activity, action: AdCallback?) {
    }

    override val isInterstitialReady: Boolean
        get() = false

    override fun loadRewardedAd() {
    }

    override val isRewardedAdReady: Boolean
        get() = false

    override fun showRewardedAd(activity: Activity, action: AdCallback?) {
    }

    override fun setEnabled(type: AdType, enabled: Boolean) {
    }

    override fun isEnabled(type: AdType): Boolean {
        return false
    }

    override fun enableAppReturnAds(action: AdCallback) {
    }

    override fun disableAppReturnAds() {
    }

    override fun skipNextAppReturnAds() {
    }

    /**
     * A fresh event object per instance; nothing in this class raises it.
     */
    override val onAdLoadEvent = CASEvent<Any>()
    override var lastPageAdContent: LastPageAdContent? = null
}
