package com.velvovik.mediation.core

import com.velvovik.mediation.api.MediationAdListener

/**
 * Ad content loaded by an adapter and handed to the SDK.
 *
 * Implemented by [MediationAdBase]; the SDK fills in the source, unit and price of the ad after
 * loading, and reports show events through [listener].
 */
interface MediationAd {

    /**
     * Unique identifier of the ad source in CAS mediation system.
     */
    var sourceId: Int

    /**
     * Network Ad identifier (Ad Unit ID).
     */
    var unitId: String

    /**
     * Creative identifier of the loaded ad, if the network provides one.
     */
    var creativeId: String?

    /**
     * Cost per mille of the ad, in USD.
     */
    var costPerMille: Double

    /**
     * Precision of the reported revenue, see AdRevenuePrecision.
     */
    var revenuePrecision: Int

    /**
     * Network parameters of the ad unit that loaded this ad.
     */
    var extras: MediationParameters?

    /**
     * Listener of the ad events, attached by the SDK before the ad is shown.
     */
    var listener: MediationAdListener?

    /**
     * Name of the ad source.
     */
    val sourceName: String?

    /**
     * `true` when the ad can no longer be shown.
     */
    val isExpired: Boolean

    /**
     * Release all resources of the ad.
     */
    fun destroy()
}
