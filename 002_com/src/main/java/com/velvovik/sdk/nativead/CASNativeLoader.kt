package com.velvovik.sdk.nativead

import android.content.Context

import com.velvovik.internal.content.nativead.NativeAdLoader
import com.velvovik.mediation.DebugUnitLogger
import com.velvovik.sdk.OnAdImpressionListener

/**
 * Loader of native ad content.
 * One loader one ad unit assigned to loader on create and cannot detach.
 *
 * @param context Any context.
 * @param casId The Ad Unit ID for which your application has an inventory.
 * @param callback Callback for loaded native ad content.
 */
public class CASNativeLoader @JvmOverloads constructor(
    context: Context,
    casId: String,
    callback: NativeAdContentCallback
) {
    /**
     * The ad unit is bound once here. The loader cannot switch to another casId.
     */
    private val loader = NativeAdLoader(context, casId, callback)

    /**
     * Callback for ad impression tracking.
     */
    public var onImpressionListener: OnAdImpressionListener?
        get() = loader.impressionListener
        set(value) {
            loader.impressionListener = value
        }

    /**
     * Position where the ad choices icon appears.
     */
    public var adChoicesPlacement: Int
        get() = loader.options.adChoicesPlacement
        set(value) {
            loader.options.adChoicesPlacement = value
        }

    public var isStartVideoMuted: Boolean
        get() = loader.options.isStartVideoMuted()
        set(value) {
            loader.options.startVideoMuted = value
        }

    /**
     * Loads a single native ad.
     */
    public fun load() {
        // remainingAds counts ads still to deliver. isLoading stays true while it is above zero.
        loader.remainingAds = 1
        loader.loadNext(null, 0)
    }

    /**
     * Loads up to [maxNumberOfAds] native ads.
     */
    public fun load(maxNumberOfAds: Int) {
        // Counts below 1 only log a warning and leave any load already in progress untouched.
        if (maxNumberOfAds < 1) {
            DebugUnitLogger.log(loader, "CASNativeLoader does nothing when you request less than 1 ad.", 5)
        } else {
            loader.remainingAds = maxNumberOfAds
            loader.loadNext(null, 0)
        }
    }

    /**
     * True while a request is in flight or more ads are still owed.
     */
    public val isLoading: Boolean
        get() = loader.isLoadingAd || loader.remainingAds > 0

}
