package com.cleversolutions.ads

/**
 * Read-only view of the most recently shown ad; revenue and depth accumulate per ad unit, while
 * cpm of 0 means the impression cost is unknown rather than free.
 */
interface AdStatusHandler {

    /**
     * Increasing on each successful ad display
     */
    fun getImpressionDepth(): Int

    /**
     * Total revenue spent for ads from ad unit
     */
    fun getLifetimeRevenue(): Double

    /**
     * The version of the ad network SDK that demonstrate ad
     */
    fun getVersionInfo(): String

    /**
     * The network that demonstrate ad
     */
    fun getNetwork(): String

    /**
     * The last cost of ad impression.
     * Cost in USD per 1000 impressions.
     * If 0 - cost is unknown
     */
    fun getCpm(): Double

    /**
     * What price accuracy was used to show ad
     */
    fun getPriceAccuracy(): Int

    /**
     * Identifier of loaded ad
     */
    fun getIdentifier(): String?

    /**
     * The special format identifier for loaded ad from network
     */
    fun getCreativeIdentifier(): String?

    /**
     * The type of loaded ad
     */
    fun getAdType(): AdType
}
