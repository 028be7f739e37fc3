package com.velvovik.mediation.api

import androidx.annotation.AnyThread
import androidx.annotation.WorkerThread
import com.velvovik.mediation.DebugUnit
import com.velvovik.mediation.core.MediationAd
import com.velvovik.mediation.core.MediationAdLoader
import com.velvovik.mediation.core.MediationAdUnitRequest
import com.cleversolutions.ads.AdError

/**
 * Callbacks for loading content. Success and failure may arrive on any thread, while onAdLoadBegin
 * is called on a worker thread.
 */
interface MediationAdLoadCallback : DebugUnit {

    /**
     * Called when loading of the ad content begins.
     *
     * @param request Bid or ad for which the content is required
     * @param loader A worker object for loading the ad, if any.
     */
    @WorkerThread
    fun onAdLoadBegin(
        request: MediationAdUnitRequest,
        loader: MediationAdLoader?,
    )

    /**
     * Called when the ad has loaded successfully.
     */
    @AnyThread
    fun onAdLoadSuccess(request: MediationAdUnitRequest, ad: MediationAd)

    /**
     * Reports a request to load an ad to the external network has failed.
     *
     * @param error The description of the error.
     */
    @AnyThread
    fun onAdLoadFailure(request: MediationAdUnitRequest, error: AdError)
}
