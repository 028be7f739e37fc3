package com.velvovik.sdk.nativead

import androidx.annotation.MainThread
import com.velvovik.sdk.AdContentInfo
import com.cleversolutions.ads.AdError

/**
 * Callbacks of native ads loaded with [CASNativeLoader].
 * Loading results must be handled; the other events have empty bodies by default.
 */
abstract class NativeAdContentCallback {

    /**
     * A native ad was loaded and is ready to be bound to a [CASNativeView].
     */
    @MainThread
    abstract fun onNativeAdLoaded(nativeAd: NativeAdContent, ad: AdContentInfo)

    /**
     * The load of a native ad failed.
     */
    @MainThread
    abstract fun onNativeAdFailedToLoad(error: AdError)

    /**
     * The loaded native ad could not be shown.
     */
    @MainThread
    open fun onNativeAdFailedToShow(nativeAd: NativeAdContent, error: AdError) {}

    /**
     * The native ad was clicked.
     */
    @MainThread
    open fun onNativeAdClicked(nativeAd: NativeAdContent, ad: AdContentInfo) {}
}
