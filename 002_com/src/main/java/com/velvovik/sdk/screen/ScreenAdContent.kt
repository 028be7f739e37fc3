package com.velvovik.sdk.screen

import android.content.Context
import com.velvovik.sdk.AdContentInfo
import com.velvovik.sdk.OnAdImpressionListener

/**
 * Base interface for [CASInterstitial], [CASRewarded] and [CASAppOpen].
 */
interface ScreenAdContent {

    /**
     * Implementations delegate every member to an internal loader object.
     */
    var contentCallback: ScreenAdContentCallback?

    var onImpressionListener: OnAdImpressionListener?

    var isAutoloadEnabled: Boolean

    /**
     * Check before showing; a successful show makes this false.
     */
    val isLoaded: Boolean

    /**
     * Starts loading content.
     * @param context Pass the Activity or `ApplicationContext`
     */
    fun load(context: Context?)

    val contentInfo: AdContentInfo?

    /**
     * Dispose this advertisement.
     */
    fun destroy()

}
