package com.velvovik.internal.mediation

import android.app.Activity
import com.velvovik.sdk.base.CASEvent
import com.cleversolutions.ads.AdCallback
import com.cleversolutions.ads.AdType
import com.cleversolutions.ads.LastPageAdContent
import com.cleversolutions.ads.MediationManager

/**
 * Manager returned when the SDK is not initialized: in a secondary process, or with a missing ID
 * and a listener. Nothing loads, every type reports disabled and not ready, and demo mode is
 * always true. Only the last page content and the load event are kept.
 */
class ConfigMediationManager(private val managerId: String) : MediationManager {

    override fun getManagerID(): String {
        return managerId
    }

    override fun getOnAdLoadEvent(): CASEvent<Any> {
        return onAdLoadEvent
    }

    override fun isFullscreenAdVisible(): Boolean {
        return false
    }

    override fun isDemoAdMode(): Boolean {
        return true
    }

    override fun getLastPageAdContent(): LastPageAdContent? {
        return lastPageAdContent
    }

    override fun setLastPageAdContent(lastPageAdContent: LastPageAdContent?) {
        this.lastPageAdContent = lastPageAdContent
    }

    override fun loadInterstitial() {
    }

    override fun showInterstitial(activity: Activity, action: AdCallback?) {
    }

    override fun isInterstitialReady(): Boolean {
        return false
    }

    override fun loadRewardedAd() {
    }

    override fun isRewardedAdReady(): Boolean {
        return false
    }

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

    private val onAdLoadEvent = CASEvent<Any>()
    private var lastPageAdContent: LastPageAdContent? = null
}
