/*
 * Supplies a placeholder adapter object with fixed version strings, no-op ad initialisation and no
 * activity class.
 */
package com.velvovik.internal.mediation

import com.velvovik.mediation.core.MediationAdapterBase
import com.velvovik.mediation.core.MediationInitAdRequest
import com.cleversolutions.ads.AdError

internal object EmptyAdapter : MediationAdapterBase() {

    /**
     * Marks the shared config with an error as soon as the object is created.
     */
    init {
        (config as MediationConfig).error = AdError(0, "Adapter is not valid")
    }

    override fun getSDKVersion(): String = "1.0.0"

    override fun getAdapterVersion(): String = "1.0.0.0"

    override fun getActivityClass(): Class<*> {
        throw ClassNotFoundException()
    }

    override fun initAds(request: MediationInitAdRequest) {
    }
}
