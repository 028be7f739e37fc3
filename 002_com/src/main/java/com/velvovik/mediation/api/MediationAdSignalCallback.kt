package com.velvovik.mediation.api

import androidx.annotation.AnyThread
import com.cleversolutions.ads.AdError

/**
 * Result of building bid signal data. Either method may be called from any thread.
 */
interface MediationAdSignalCallback {

    /**
     * Call when signal created to the bid response.
     */
    @AnyThread
    fun onSignalAdSuccess(signalData: String)

    /**
     * Reports a request to create a signal to the external network
     * has failed for the following reason.
     */
    @AnyThread
    fun onSignalAdFailure(error: AdError)
}
