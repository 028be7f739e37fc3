package com.velvovik.sdk

/**
 * Listener for ad impressions, called with the information of the ad that made an impression.
 */
fun interface OnAdImpressionListener {
    /**
     * Called when the ad has made an impression.
     *
     * @param ad Information about the ad, including its revenue.
     */
    fun onAdImpression(ad: AdContentInfo)
}
