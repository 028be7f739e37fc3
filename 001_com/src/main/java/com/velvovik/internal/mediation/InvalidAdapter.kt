/*
 * Provides one shared adapter instance that carries an "Adapter is not valid" error with code 0 in
 * its config, never reports itself as initialized, ignores initAds and throws
 * ClassNotFoundException when asked for an activity class.
 */
package com.velvovik.internal.mediation

import com.velvovik.mediation.core.MediationAdapterBase
import com.velvovik.mediation.core.MediationInitAdRequest
import com.cleversolutions.ads.AdError

// Placeholder adapter that always reports itself as not valid
internal class InvalidAdapter private constructor() : MediationAdapterBase() {

    override fun getSDKVersion(): String = "1.0.0"

    override fun getAdapterVersion(): String = "1.0.0.0"

    override fun getActivityClass(): Class<*> = throw ClassNotFoundException()

    override fun initAds(request: MediationInitAdRequest) {
    }

    override fun isInitialized(): Boolean = false

    init {
        // The error is set during construction, so the shared instance carries it from the start.
        config.lastError = AdError(0, "Adapter is not valid")
    }

    companion object {
        @JvmField
        val instance = InvalidAdapter()
    }

}
