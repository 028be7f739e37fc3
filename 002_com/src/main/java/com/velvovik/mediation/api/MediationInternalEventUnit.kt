package com.velvovik.mediation.api

import com.velvovik.mediation.MediationInfo
import com.cleversolutions.ads.AdError

/**
 * Read-only view of an auction unit, returned by MediationAdFactory.getInternalEventsData.
 */
interface MediationInternalEventUnit {

    /**
     * Whether the ad is cached and ready.
     */
    fun isAdCached(): Boolean

    /**
     * Returns the status number of this response.
     */
    val status: Int

    /**
     * Network information for this response.
     */
    val networkInfo: MediationInfo

    /**
     * The error that occurred when this response was created.
     */
    val error: AdError?

    /**
     * CPM price of this response.
     */
    val costPerMille: Double

    /**
     * Same scale as MediationUnit.revenuePrecision.
     */
    val revenuePrecision: Int

    /**
     * Name of the ad source.
     */
    val sourceName: String?

    /**
     * Return Version info for ad Network
     */
    val versionInfo: String

    /**
     * Disable and Enable ignore in auction mode.
     */
    fun toggleIgnoreMode()
}
