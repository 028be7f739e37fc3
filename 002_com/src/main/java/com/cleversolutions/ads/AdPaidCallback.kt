package com.cleversolutions.ads

/**
 * Callback when got Impression-level revenue.
 * @see AdCallback
 */
interface AdPaidCallback : AdCallback {

    /**
     * Receives the AdStatusHandler of the ad whose impression-level revenue was reported.
     */
    fun onAdRevenuePaid(ad: AdStatusHandler)

}
