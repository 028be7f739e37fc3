package com.velvovik.mediation.core

import androidx.annotation.MainThread

/**
 * Ad Loader that allows you to control the UI ad network.
 *
 * Start this loader by implementing the interface
 * [MediationAdapterBase.loadAd] to return this object.
 * In this case, [loadAdUI] will be called on the UI Thread
 */
interface MediationAdLoaderUI : MediationAdLoader {

    /**
     * Start loading Ad content.
     *
     * This method will be called from UI Main Thread
     *
     * @param request Ad unit configuration. Cannot be null
     */
    @MainThread
    fun loadAdUI(request: MediationAdUnitRequest)
}
