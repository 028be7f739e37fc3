package com.velvovik.mediation.core

/**
 * [MediationAd] that exists as a single instance in the network SDK, so only one ad can be loaded
 * or shown at a time.
 *
 * The SDK keeps such an ad until it is no longer in use before loading a new one.
 */
interface MediationSingleAd : MediationAd {

    /**
     * `true` while the single instance is still loaded or shown.
     */
    fun isInstanceInUse(): Boolean
}
