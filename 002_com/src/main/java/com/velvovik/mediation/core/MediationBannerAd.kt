package com.velvovik.mediation.core

import android.view.View
import androidx.annotation.MainThread
import com.velvovik.mediation.api.MediationAdListener

/**
 * [MediationAd] interface that identifies the ad as banner and create view component
 */
interface MediationBannerAd : MediationAd {
    /**
     * Create a banner view whatever it is for that is provided by the network
     *
     * @param request will be equals to object passed to loadAd method
     * @param listener mandatory to notify framework
     *
     * @return view of banner
     */
    @MainThread
    fun createView(request: MediationBannerAdRequest, listener: MediationAdListener): View
}
