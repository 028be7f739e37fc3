package com.velvovik.mediation.core

import androidx.annotation.MainThread
import com.velvovik.mediation.api.MediationAdListener

/**
 * [MediationAd] interface that identifies the ad as Full Screen or interstitial
 * and screen ads take up the entire screen and displays it.
 */
interface MediationScreenAd : MediationAd {
    /**
     * Automatic show content in fullscreen.
     *
     * @param listener event handlers for internal processes in the SDK
     */
    @MainThread
    fun showScreen(listener: MediationAdListener)
}
