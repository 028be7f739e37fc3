package com.cleversolutions.ads

/**
 * Read-only view of the most recently shown ad; revenue and depth accumulate per ad unit, while
 * cpm of 0 means the impression cost is unknown rather than free.
 */
interface AdStatusHandler {

    /**
     * Increasing on each successful ad display
     */
    val impressionDepth: Int

    /**
     * Total revenue spent for ads from ad unit
     */
    val lifetimeRevenue: Double

    /**
     * The version of the ad network SDK that demonstrate ad
     */
    val versionInfo: String

    /**
     * The network that demonstrate ad
     */
    val network: String

    /**
     * The last cost of ad impression.
     * Cost in USD per 1000 impressions.
     * If 0 - cost is unknown
     */
    val cpm: Double

    /**
     * What price accuracy was used to show ad
     */
    val priceAccuracy: Int

    /**
     * Identifier of loaded ad
     */
    val identifier: String

    /**
     * The special format identifier for loaded ad from network
     */
    val creativeIdentifier: String?

    /**
     * The type of loaded ad
     */
    val adType: AdType
}
