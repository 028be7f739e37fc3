package com.cleversolutions.ads

/**
 * Extended version of the `AdCallback` with ad revenue paid callback.
 */
interface AdPaidCallback : AdCallback {
    /**
     * Ad was impressed.
     *
     * @param ad Object with ad information.
     */
    fun onAdRevenuePaid(ad: AdStatusHandler)
}
