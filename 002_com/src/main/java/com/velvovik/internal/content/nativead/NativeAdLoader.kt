package com.velvovik.internal.content.nativead

import android.content.Context
import com.velvovik.internal.content.AdLoadHandler
import com.velvovik.internal.content.CasAdContentInfo
import com.velvovik.mediation.DebugUnitLogger
import com.velvovik.mediation.MediationNativeAdContent
import com.velvovik.mediation.core.MediationAd
import com.velvovik.sdk.AdFormat
import com.velvovik.sdk.OnAdImpressionListener
import com.velvovik.sdk.nativead.NativeAdContentCallback
import com.cleversolutions.ads.AdError

/**
 * Video starts muted by default for native requests made through this loader.
 */
internal class NativeAdLoader(
    context: Context,
    casId: String,
    private val callback: NativeAdContentCallback
) : AdLoadHandler(
    context,
    AdContentBase(AdFormat.NATIVE, casId).also { it.setVideoMuted(true) }
) {

    // Number of native ads still to load; each success decrements it and triggers another load.
    var pendingRequests = 0
    var impressionListener: OnAdImpressionListener? = null

    override fun onAdLoaded2(ad: MediationAd) {
        // The cast throws if a non-native ad arrives here.
        val content = ad as MediationNativeAdContent
        val response = CasAdContentInfo(
            content = ad,
            format = AdFormat.NATIVE,
            casId = request.casId,
            loadTimeMillis = request.getElapsedTime(),
            estimatedEcpm = 0
        )

        val nativeAd = BoundNativeAd(
            content, callback, response, request.adChoicesPlacement
        )
        nativeAd.impressionListener = impressionListener
        callback.onNativeAdLoaded(nativeAd, nativeAd.adContent)
    }

    override fun onLoadFailed(error: AdError) {
        callback.onNativeAdFailedToLoad(error)
    }

    override fun reportError(e: AdError?) {
        // A null error means one request finished; any real error drops the remaining queue.
        if (e == null) {
            pendingRequests--
        } else pendingRequests = 0

        if (pendingRequests > 0) {
            DebugUnitLogger.log(this, "Requests left in the queue: $pendingRequests", 3)
            // Load state is reset so scheduleLoad starts a new request for the next ad.
            loaded = false
            loadMode = 0
            scheduleLoad()
            return
        }
        // Reached once the queue is empty or an error occurred; null is passed through on success.
        request.reportError(e)
    }

}
