package com.velvovik.mediation.core

import androidx.annotation.WorkerThread

/**
 * Ad Loader that allows you to control the work thread of the ad network.
 *
 * Start this loader by implementing the interface
 * [MediationAdapterBase.loadAd] to return this object.
 * In this case, [loadAd] will be called on the Worker Thread
 */
interface MediationAdLoaderWork : MediationAdLoader {

    /**
     * Start loading Ad content.
     *
     * This method will be called from a Working Thread
     *
     * @param request Ad unit configuration. Never has a null value.
     */
    @WorkerThread
    fun loadAd(request: MediationAdUnitRequest)
}
