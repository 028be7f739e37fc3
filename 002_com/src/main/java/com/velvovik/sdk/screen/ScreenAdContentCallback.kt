/*
 * Main-thread callbacks for full-screen ad events; each method has an empty default, so subclasses
 * override only the events they need.
 */
package com.velvovik.sdk.screen

import androidx.annotation.MainThread
import com.velvovik.sdk.AdContentInfo
import com.velvovik.sdk.AdFormat
import com.cleversolutions.ads.AdError

abstract class ScreenAdContentCallback {

    @MainThread
    open fun onAdLoaded(ad: AdContentInfo) {}

    /**
     * Failures here and in onAdFailedToShow get the format and error, not ad info.
     */
    @MainThread
    open fun onAdFailedToLoad(format: AdFormat, error: AdError) {}

    @MainThread
    open fun onAdFailedToShow(format: AdFormat, error: AdError) {}

    @MainThread
    open fun onAdShowed(ad: AdContentInfo) {}

    @MainThread
    open fun onAdClicked(ad: AdContentInfo) {}

    @MainThread
    open fun onAdDismissed(ad: AdContentInfo) {}

}
