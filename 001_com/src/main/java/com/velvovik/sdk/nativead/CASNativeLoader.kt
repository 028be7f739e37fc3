package com.velvovik.sdk.nativead

import android.content.Context
import androidx.annotation.IntRange
import androidx.annotation.Size
import com.velvovik.internal.content.nativead.NativeAdLoader
import com.velvovik.mediation.debug
import com.velvovik.sdk.OnAdImpressionListener

/**
 * Helper class for creating and loading native ads.
 */
class CASNativeLoader(context: Context?, casId: String, callback: NativeAdContentCallback) {

    private val adLoader = NativeAdLoader(context, casId, callback)

    /**
     * Impressions listener to forward shown an ad event.
     */
    var onImpressionListener: OnAdImpressionListener?
        get() = adLoader.onImpressionListener
        set(value) {
            adLoader.onImpressionListener = value
        }

    /**
     * Sets the preferred location of the ad choices icon.
     * Set this before loading ads.
     */
    var adChoicesPlacement: Int
        get() = adLoader.request.adChoicesPlacement
        set(value) {
            adLoader.request.adChoicesPlacement = value
        }

    /**
     * Sets whether videos are muted when they start playing.
     * Set this before loading ads.
     */
    var isStartVideoMuted: Boolean
        get() = adLoader.request.isStartVideoMuted
        set(value) {
            adLoader.request.setVideoMuted(value)
        }

    /**
     * Specifies the placement indicated during the ad request.
     * Set this before loading ads.
     */
    var placement: String?
        get() = adLoader.request.placement
        @Size(min = 1, max = 100)
        set(value){
            // Placement is stored as the "cas_placement" request parameter and read back through
            // request.placement, so both sides must use this key.
            adLoader.request.setParameter("cas_placement", value)
            adLoader.debug("Set placement: $value", 3)
        }

    /**
     * Make a new ad request to load a [NativeAdContent] object.
     */
    fun load() {
        val adLoader = adLoader
        // The single-ad overload always resets the request count to 1, so a larger count left from
        // an earlier call does not carry over.
        adLoader.requestCount = 1
        adLoader.load(null, 0)
    }

    /**
     * Make a new ad request to load given number of [NativeAdContent] objects.
     */
    fun load(@IntRange(1, 15) maxNumberOfAds: Int) {
        // Zero or negative counts are logged at level 5 and ignored, leaving the previous request
        // count and any load in progress untouched.
        if(maxNumberOfAds < 1) {
            adLoader.debug("CASNativeLoader does nothing when you request less than 1 ad.", 5)
            return
        }
        val adLoader = adLoader
        adLoader.requestCount = maxNumberOfAds
        adLoader.load(null, 0)
    }

    /**
     * Check if a call to [load] is pending
     */
    val isLoading: Boolean
        get() {
            val adLoader = adLoader
            // Counts as loading while the native loader is busy or while a requested count is
            // still set, so a call to load stays pending until both clear.
            return adLoader.loading || adLoader.requestCount > 0
        }
}
