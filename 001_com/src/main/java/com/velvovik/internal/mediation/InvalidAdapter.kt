package com.velvovik.internal.mediation

import com.velvovik.mediation.core.MediationAdapterBase
import com.velvovik.mediation.core.MediationInitAdRequest
import com.cleversolutions.ads.AdError

// Placeholder adapter that always reports itself as not valid
internal object InvalidAdapter : MediationAdapterBase() {

    /**
     * Fixed versions; this adapter wraps no SDK.
     */
    override val SDKVersion: String
        get() = "1.0.0"

    override val adapterVersion: String
        get() = "1.0.0.0"

    /**
     * Reading this always throws ClassNotFoundException.
     */
    override val activityClass: Class<*>?
        get() = throw ClassNotFoundException()

    override fun initAds(request: MediationInitAdRequest) {
    }

    override val isInitialized: Boolean
        get() = false

    /**
     * The error is set once on creation, so every use of this adapter sees the same invalid state.
     */
    init {
        (config as AdapterConfig).invalidError = AdError(0, "Adapter is not valid")
    }

}
