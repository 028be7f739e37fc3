package com.velvovik.sdk.nativead

/**
 * A custom star rating view given as [NativeAdAssetViews.starRatingView] implements this to
 * receive the rating of the ad.
 */
interface NativeAdStarRating {
    /**
     * Show the rating of the ad, from 0 to 5 stars.
     */
    fun setRating(rating: Double)
}
