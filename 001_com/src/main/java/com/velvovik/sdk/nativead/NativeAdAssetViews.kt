package com.velvovik.sdk.nativead

import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView

/**
 * Views of a native ad layout that show the assets of a [NativeAdContent].
 * A view left null is not used for its asset.
 */
interface NativeAdAssetViews {

    /** View for the AdChoices icon of the ad network. */
    var adChoicesView: CASChoicesView?

    /** View for the media content (image or video). */
    var mediaView: CASMediaView?

    /** View for the headline text. */
    var headlineView: TextView?

    /** View for the icon image. */
    var iconView: ImageView?

    /** Button for the call to action text. */
    var callToActionView: Button?

    /** View for the body text. */
    var bodyView: TextView?

    /** View for the advertiser name. */
    var advertiserView: TextView?

    /** View for the store name. */
    var storeView: TextView?

    /** View for the price text. */
    var priceView: TextView?

    /** View for the number of reviews. */
    var reviewCountView: TextView?

    /** View for the ad label ("Ad"). */
    var adLabelView: TextView?

    /**
     * View for the star rating: a [NativeAdStarRating], a RatingBar or a TextView.
     */
    var starRatingView: View?

    /**
     * Views that open the ad when clicked, skipping views that are not set.
     */
    fun getClickableViews(): ArrayList<View>
}
