package com.velvovik.mediation.api

import androidx.annotation.AnyThread
import com.cleversolutions.ads.AdError

/**
 * Init SDK listener.
 */
interface MediationInitAdCallback {

    /**
     * Call back when an SDK of ad network successfully initialized in the adapter.
     *
     * @see onInitAdFailure
     */
    @AnyThread
    fun onInitAdSuccess()

    /**
     * Send when Ad Networks can't be initialized.
     *
     * @param error The description of the error.
     *
     * @see onInitAdSuccess
     */
    @AnyThread
    fun onInitAdFailure(error: AdError)

}
