package com.velvovik.sdk.nativead

import android.graphics.drawable.Drawable
import android.net.Uri
import androidx.annotation.MainThread
import com.velvovik.sdk.AdContentInfo
import com.velvovik.sdk.OnAdImpressionListener

/**
 * Native ad content contains simple text and image assets. You should always display similar information
 * when you show an ad to a viewer. The headline, image and call to action will be provided so
 * you can display everything together in a consistent way.
 */
abstract class NativeAdContent internal constructor() {

    /**
     * Used for direct access the text-based headline ad asset that may represent the ad's headline value.
     */
    abstract val headline: String?

    /**
     * Used for direct access the text-based body ad asset that may represent the ad's body value.
     */
    abstract val body: String?

    /**
     * Used for direct access the text-based call to action ad asset that may represent the ad's call to action value.
     */
    abstract val callToAction: String?

    /**
     * Used for direct access the image ad asset that represent the ad's icon value.
     */
    abstract val icon: Drawable?

    /**
     * Used to acquire the uri of an image ad asset that represent the ad's icon value.
     */
    abstract val iconUri: Uri?

    /**
     * Used for direct access the image or video ad asset that represent the ad's main asset.
     * Use [hasImageContent] or [hasVideoContent] to check availability of media.
     */
    abstract val mediaImage: Drawable?

    /**
     * Used to acquire the uri of an image ad asset that represent the ad's main image or video placeholder value.
     */
    abstract val mediaImageUri: Uri?

    /**
     * Used for direct access the text-based ad label value that may represent the ad's label value.
     */
    abstract val adLabel: String?

    /**
     * Used for direct access the text-based advertiser ad asset that may represent the ad's advertiser value.
     */
    abstract val advertiser: String?

    /**
     * Used for direct access the text-based store ad asset that may represent the ad's store value.
     */
    abstract val store: String?

    /**
     * Used for direct access the text-based price ad asset that may represent the ad's price value.
     */
    abstract val price: String?

    /**
     * Used for direct access the star rating ad asset that may represent the ad's star rating value.
     */
    abstract val starRating: Double?

    /**
     * Used for direct access the text-based reviews ad asset that may represent the ad's
     * reviews count value.
     */
    abstract val reviewCount: String?

    /**
     * Checks if current ad content has video content.
     */
    abstract val hasVideoContent: Boolean

    /**
     * Used for direct access information about the image content of a media asset.
     */
    abstract val hasImageContent: Boolean

    /**
     * Gets whether the ad is loaded with Ad Choices content.
     */
    @get:MainThread
    abstract val hasAdChoices: Boolean

    /**
     * Aspect ratio of the media content.
     */
    abstract val mediaContentAspectRatio: Float

    /**
     * Use this method to determine whether a particular native ad has expired.
     * @return `false` if this `NativeAdContent` has not yet expired, `true` if it has.
     */
    abstract fun isExpired(): Boolean

    /**
     * Impressions listener to forward shown an ad event.
     */
    abstract var onImpressionListener: OnAdImpressionListener?

    /**
     * Information about the ad content.
     */
    abstract val contentInfo: AdContentInfo

    /**
     * Hide and release all resources for this ad.
     */
    abstract fun destroy()
}
