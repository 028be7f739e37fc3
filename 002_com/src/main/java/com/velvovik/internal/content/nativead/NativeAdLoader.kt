/*
 * Loads native ads, wraps each loaded ad with an impression tracker before passing it to the
 * callback, and repeats loads while requestCount stays positive.
 */
package com.velvovik.internal.content.nativead

import android.content.Context
import com.velvovik.internal.content.ContentAdLoader
import com.velvovik.internal.content.AdImpressionTracker
import com.velvovik.mediation.debug
import com.velvovik.mediation.MediationNativeAdContent
import com.velvovik.mediation.core.MediationAd
import com.velvovik.sdk.AdFormat
import com.velvovik.sdk.OnAdImpressionListener
import com.velvovik.sdk.nativead.NativeAdContentCallback
import com.cleversolutions.ads.AdError

internal class NativeAdLoader(
    context: Context?,
    casId: String,
    private val callback: NativeAdContentCallback
) : ContentAdLoader(
    context,
    AdContentBase(AdFormat.NATIVE, casId).also { it.setVideoMuted(true) }
) {

    var requestCount = 0
    var onImpressionListener: OnAdImpressionListener? = null

    override fun onLoaded(ad: MediationAd) {
        val content = ad as MediationNativeAdContent
        val response = AdImpressionTracker(ad, request, loadMode)

        val nativeAd = NativeAdContentWrapper(
            content, callback, response, request.adChoicesPlacement
        )
        // The listener is copied at load time, so later changes reach only ads loaded afterward.
        nativeAd.onImpressionListener = onImpressionListener
        callback.onNativeAdLoaded(nativeAd, nativeAd.impression)
    }

    override fun onLoadFailed(error: AdError) {
        callback.onNativeAdFailedToLoad(error)
    }

    // A null error uses up one queued request and any error clears the queue: with requestCount 3
    // and a null error, 2 remain, so loaded and loadMode are reset and another load is posted. The
    // base report runs only once the count reaches 0.
    override fun reportFailure(e: AdError?) {
        if (e == null) {
            requestCount--
        } else requestCount = 0

        if (requestCount > 0) {
            debug("Requests left in the queue: $requestCount", 3)
            loaded = false
            loadMode = 0
            postLoad()
            return
        }
        super.reportFailure(e)
    }

}
