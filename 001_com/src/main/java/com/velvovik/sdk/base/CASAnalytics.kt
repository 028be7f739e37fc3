package com.velvovik.sdk.base

/**
 * Names of the analytics events the SDK logs to the app's Firebase Analytics.
 */
object CASAnalytics {
    /**
     * Name of the event logged for each ad impression with its revenue, next to the standard
     * `ad_impression` event.
     */
    @JvmStatic
    var eventNameForImpressions: String = "cas_impression"
}
