package com.velvovik.sdk.screen

import android.content.Context
import com.velvovik.sdk.AdContentInfo
import com.velvovik.sdk.OnAdImpressionListener

/**
 * Common contract for the full-screen ad wrappers. The shown implementations forward every member
 * to an internal ad object and hold no state themselves.
 */
interface ScreenAdContent {
    /**
     * Set ad call back to receive success and failed result
     */
    var contentCallback: ScreenAdContentCallback?

    /**
     * Content info of the loaded ad.
     *
     * Use [isLoaded] to check if ad is loaded.
     */
    val contentInfo: AdContentInfo?

    /**
     * Receive event when ad impression recorded
     */
    var onImpressionListener: OnAdImpressionListener?

    /**
     * Automatically load ad when ad expires or fails.
     */
    var isAutoloadEnabled: Boolean

    /**
     * Sets the placement for this ad.
     *
     * The length must be between 1 and 100, inclusive.
     */
    var placement: String?

    /**
     * Whether the ad is loaded.
     */
    val isLoaded: Boolean

    /**
     * Start ad load content.
     *
     * @param context Current Activity or Application Context.
     */
    fun load(context: Context?)

    /**
     * Release content resources.
     */
    fun destroy()
}
