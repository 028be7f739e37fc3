package com.cleversolutions.ads

/**
 * Content of the app's own ad, shown when no other ad is available.
 * Set it with [MediationManager.lastPageAdContent].
 */
data class LastPageAdContent(
    /** Headline of the ad. */
    val headline: String,
    /** Text of the ad. */
    val adText: String,
    /** URL opened on click; the content is not used when empty. */
    val destinationURL: String,
    /** URL of the large image, or empty when there is none. */
    val imageURL: String,
    /** URL of the icon, or empty when there is none. */
    val iconURL: String
)
