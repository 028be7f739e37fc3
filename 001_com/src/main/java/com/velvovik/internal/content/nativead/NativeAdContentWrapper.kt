/*
 * Adapts a MediationNativeAdContent to the public NativeAdContent API. It registers itself as the
 * ad's listener at construction, so it receives the ad's show, impression, click and failure
 * events. The asset getters forward to the wrapped ad, while placement and content info come from
 * the AdImpressionTracker. Events update the tracker first and are then dispatched on the main
 * handler to the app's callback or impression listener, where exceptions thrown by app code are
 * logged. destroy() ends the ad's life: it handles expiration, unbinds the view held in viewRef,
 * destroys the ad and detaches itself as listener, which is the state finalize() checks before
 * warning.
 */
package com.velvovik.internal.content.nativead

import android.app.Activity
import android.graphics.drawable.Drawable
import android.net.Uri
import android.util.Log

import com.velvovik.internal.CallbackRef
import com.velvovik.internal.content.AdImpressionTracker
import com.velvovik.internal.services.AppServices
import com.velvovik.mediation.ContextService
import com.velvovik.mediation.MediationNativeAdContent
import com.velvovik.mediation.api.MediationAdListener
import com.velvovik.mediation.core.MediationAd
import com.velvovik.mediation.debug
import com.velvovik.mediation.isDebugLogEnabled
import com.velvovik.sdk.AdContentInfo
import com.velvovik.sdk.AdFormat
import com.velvovik.sdk.OnAdImpressionListener
import com.velvovik.sdk.base.CASHandler
import com.velvovik.sdk.nativead.CASNativeView
import com.velvovik.sdk.nativead.NativeAdContent
import com.velvovik.sdk.nativead.NativeAdContentCallback
import com.cleversolutions.ads.AdError

internal class NativeAdContentWrapper(
    val ad: MediationNativeAdContent,
    val callback: NativeAdContentCallback,
    val impression: AdImpressionTracker,
    val position: Int
) : NativeAdContent(), MediationAdListener {

    /**
     * Holds the CASNativeView this content is bound to. destroy() reads it to unbind the ad and
     * then clears it.
     */
    val viewRef = CallbackRef<CASNativeView>(null)

    private var impressionListener: OnAdImpressionListener? = null

    init {
        // Registering here routes every event from the ad to this wrapper. destroy() clears it
        // again, and finalize() uses it to detect a missing destroy() call.
        ad.listener = this
    }

    override var onImpressionListener: OnAdImpressionListener?
        get() = impressionListener
        set(value) {
            impressionListener = value
        }

    /**
     * Runs when the wrapper is garbage collected. If the ad's listener still points here,
     * destroy() was never called, and an error is logged when that log level is enabled.
     */
    @Suppress("unused")
    protected fun finalize() {
        val ad = ad
        if (ad.listener === this && AppServices.isDebugLogEnabled(Log.ERROR)) {
            AppServices.debug(ad.sourceName + ": Native ad was released from memory" +
                    " without being destroyed. Please call destroy() for each loaded ad.", Log.ERROR)
        }
    }

    override val format: AdFormat
        get() = AdFormat.NATIVE

    override val placement: String
        get() = impression.placement

    override val serverSideVerificationData: String?
        get() = null

    override val logTag: String
        get() = AdFormat.NATIVE.label

    override val headline: String?
        get() = ad.headline

    override val body: String?
        get() = ad.body

    override val callToAction: String?
        get() = ad.callToAction

    override val icon: Drawable?
        get() = ad.icon

    override val iconUri: Uri?
        get() = ad.iconUri

    override val mediaImage: Drawable?
        get() = ad.mediaImage

    override val mediaImageUri: Uri?
        get() = ad.mediaImageUri

    override val adLabel: String?
        get() = ad.adLabel

    override val advertiser: String?
        get() = ad.advertiser

    override val store: String?
        get() = ad.store

    override val price: String?
        get() = ad.price

    override val starRating: Double?
        get() = ad.starRating

    override val reviewCount: String?
        get() = ad.reviewCount

    override val hasVideoContent: Boolean
        get() = ad.hasVideoContent

    /**
     * True if any of the three media sources is present: media content, an image URI or a
     * drawable.
     */
    override val hasImageContent: Boolean
        get() = ad.hasMediaContent || ad.mediaImageUri != null || ad.mediaImage != null

    /**
     * The first answer is cached on the ad. Finding out builds a throwaway AdChoices view from the
     * application context.
     */
    override val hasAdChoices: Boolean
        get() {
            val cache = ad.hasAdChoices
            if (cache != null) return cache

            val ctx = AppServices.contextService.application
            // Without an application context the answer is true and is not cached, so a later call
            // tries again.
            if (ctx == null) return true
            val result = ad.createAdChoicesContentView(ctx) != null
            ad.hasAdChoices = result
            return result
        }

    override val mediaContentAspectRatio: Float
        get() = ad.mediaContentAspectRatio

    override fun isExpired(): Boolean {
        return ad.isExpired
    }

    override fun destroy() {
        // Flag 2 on the tracker means reportRevenue already removed the ad from the expiration
        // list; the ad itself is still destroyed below.
        if (impression.flags and 2 != 2) {
            AppServices.adExpiration.expireAd(ad)
        }
        // Clearing the reference before unbinding means a second destroy() finds no view and skips
        // the unbind.
        val weak = viewRef.getReference()
        val assets = weak?.get()
        if (assets is CASNativeView) {
            viewRef.setReference(null)
            assets.renderer.unbindContent(assets, ad)
        }

        ad.destroy()
        // Detaching comes after ad.destroy(), so events raised while the ad is destroyed still
        // reach this wrapper.
        ad.listener = null
    }

    override val contentInfo: AdContentInfo
        get() = impression

    override val contextService: ContextService
        get() = AppServices.contextService

    /**
     * A missing activity is reported as a show failure, and null is returned to the caller.
     */
    override fun requireUIContext(ad: MediationAd): Activity? {
        val activity = AppServices.contextService.activityOrNull
        if (activity == null) onAdFailedToShow(ad, AdError(13))
        return activity
    }

    /**
     * Expiry follows the show-failure path, so the app's callback hears about it and the ad leaves
     * the expiration list.
     */
    override fun onAdExpired(ad: MediationAd) {
        onAdFailedToShow(ad, AdError.EXPIRED)
    }

    override fun onAdShowed(ad: MediationAd) {
        impression.onAdShown(ad, this)
    }

    override fun onAdImpression(ad: MediationAd) {
        // The impression is dispatched only when the tracker's reportRevenue returns true and a
        // listener is set. The dispatcher reads the listener again on the main thread, because it
        // may change in the meantime.
        if (impression.reportRevenue(ad, this)
            && impressionListener != null
        ) CASHandler.main {
            dispatchImpression(this)
        }
    }

    override fun onAdFailedToShow(ad: MediationAd, error: AdError) {
        if (isDebugLogEnabled(Log.WARN)) debug(ad.sourceName + ": Show Failed: " + error, Log.WARN)
        // The app callback runs on the main handler. The expiration step below does not wait for
        // it.
        CASHandler.main {
            dispatchFailedToShow(this, error)
        }
        // As in destroy(), the ad leaves the expiration list unless flag 2 shows it already has.
        if (impression.flags and 2 != 2) {
            AppServices.adExpiration.expireAd(ad)
        }
    }

    /**
     * Dismissal is ignored for native content.
     */
    override fun onAdDismissed(ad: MediationAd) {
    }

    override fun onAdClicked(ad: MediationAd) {
        // The tracker records the click before the app callback is queued.
        impression.onAdClicked(ad, this)
        CASHandler.main {
            dispatchClicked(this)
        }
    }

    /**
     * Reward events are ignored.
     */
    override fun onUserEarnedReward(ad: MediationAd) {
    }

    private companion object {
        /**
         * Each dispatcher rethrows AssertionError but logs any other exception thrown by app code
         * with its stack trace, so a faulty listener cannot break event delivery.
         */
        private fun dispatchImpression(wrapper: NativeAdContentWrapper) {
            try {
                val listener = wrapper.impressionListener ?: return
                listener.onAdImpression(wrapper.impression)
            } catch (e: AssertionError) {
                throw e
            } catch (e: Throwable) {
                wrapper.debug("On Ad Impression " + Log.getStackTraceString(e), Log.ERROR)
            }
        }

        private fun dispatchFailedToShow(wrapper: NativeAdContentWrapper, error: AdError) {
            try {
                wrapper.callback.onNativeAdFailedToShow(wrapper, error)
            } catch (e: AssertionError) {
                throw e
            } catch (e: Throwable) {
                wrapper.debug("On Ad Failed To Show " + Log.getStackTraceString(e), Log.ERROR)
            }
        }

        private fun dispatchClicked(wrapper: NativeAdContentWrapper) {
            try {
                wrapper.callback.onNativeAdClicked(wrapper, wrapper.impression)
            } catch (e: AssertionError) {
                throw e
            } catch (e: Throwable) {
                wrapper.debug("On Ad Clicked " + Log.getStackTraceString(e), Log.ERROR)
            }
        }
    }
}
