package com.velvovik.mediation

/**
 * Information about a mediation network and its ad unit.
 */
interface MediationInfo {

    /**
     * Network name.
     */
    val net: String

    /**
     * Identifier of the network ad unit, used in logs.
     */
    val identifier: String

    /**
     * Unique identifier of the ad source in CAS mediation system.
     */
    val sourceId: Int
}
