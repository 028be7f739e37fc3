/*
 * Keeps one live mediation ad per content request and routes the mediation callbacks for load,
 * expiry, show, impression and click back to the owning loader. A successful load binds the ad
 * through bindAd, which makes this controller its listener and creates a fresh AdImpressionTracker
 * for it. Expiry either reloads or posts a failure, depending on the autoload flag. Show,
 * impression and click callbacks pass through the tracker and are then sent to abstract subclass
 * hooks on the main handler. In those hooks, an AssertionError is rethrown and any other Throwable
 * is only logged.
 */
package com.velvovik.internal.content

import android.app.Activity
import android.content.Context
import android.util.Log
import com.velvovik.internal.content.nativead.AdContentBase
import com.velvovik.internal.content.screen.RewardedLoader
import com.velvovik.internal.content.screen.ScreenAdContent
import com.velvovik.internal.services.AdResultTask
import com.velvovik.internal.services.AppServices
import com.velvovik.mediation.ContextService
import com.velvovik.mediation.debug
import com.velvovik.mediation.isDebugLogEnabled
import com.velvovik.mediation.api.MediationAdListener
import com.velvovik.mediation.core.MediationAd
import com.velvovik.mediation.core.MediationAdBid
import com.velvovik.mediation.core.MediationAdUnitRequest
import com.velvovik.sdk.AdFormat
import com.velvovik.sdk.OnAdImpressionListener
import com.velvovik.sdk.base.CASHandler
import com.cleversolutions.ads.AdError

internal abstract class AdContentController(context: Context?, request: AdContentBase)
    : ContentAdLoader(context, request), MediationAdListener {

    final override val format: AdFormat
        get() = request.format

    final override val placement: String?
        get() = request.placement

    /**
     * The parameter is stored before the length check, so a value of 100 or more characters is
     * still set; only the success log is skipped.
     */
    fun setPlacement(value: String?) {
        request.setParameter("cas_placement", value)
        if (value != null) {
            if (value.length >= 100) {
                debug("Placement name exceeds the maximum allowed length of 100 characters: $value", Log.ERROR)
                return
            }
        }
        debug("Set placement: $value", Log.DEBUG)
    }

    override val serverSideVerificationData: String?
        get() = null

    /**
     * Does nothing when the flag already matches. Turning autoload on with no current ad starts a
     * load at once.
     */
    fun setAutoloadEnabled(value: Boolean) {
        if (retryEnabled != value) {
            retryEnabled = value
            if (!value) {
                loadJob?.cancelJob()
                loadJob = null
            }
            debug("Set autoload enabled: $value", Log.DEBUG)
            if (value && currentAd == null) {
                load(null, 1)
            }
        }
    }

    /**
     * Reports true only when an unexpired ad is bound and getTimeMillis returns less than 1. For
     * example, a fresh ad with a result of 0 gives true, while a result of 500 gives false.
     */
    open fun isLoaded(): Boolean {
        val ad = currentAd
        val loaded = ad != null && !ad.isExpired
        val cooldown = getTimeMillis()
        debug("Check is loaded: $loaded, cooldown: $cooldown",
        Log.DEBUG)
        return loaded && cooldown < 1
    }

    @JvmField
    var currentAd: MediationAd? = null

    @JvmField
    var impressionListener: OnAdImpressionListener? = null

    @JvmField
    var impressionTracker: AdImpressionTracker? = null

    /**
     * The tracker is replaced on every bind, so impression state never carries over from a
     * previous ad.
     */
    fun bindAd(ad: MediationAd) {
        currentAd = ad
        ad.listener = this
        if (this is RewardedLoader) {
            (request as ScreenAdContent).adFormat = AdFormat.REWARDED
        }
        impressionTracker = AdImpressionTracker(ad, request, loadMode)
    }

    /**
     * Bid results go straight to the base class. For other ads, a new ad with a negative CPM does
     * not replace a live ad with a positive CPM. For example, a live ad at 2.5 and a back-fill at
     * -1 leave the 2.5 ad bound, and success is reported for it.
     */
    override fun onAdLoadSuccess(request: MediationAdUnitRequest, ad: MediationAd) {
        if (ad is MediationAdBid) {
            super.onAdLoadSuccess(request, ad)
        } else {
            val liveAd = currentAd
            if (liveAd != null) {
                if (ad.costPerMille < 0.0 && liveAd.costPerMille > 0.0) {
                    if (isDebugLogEnabled(Log.DEBUG)) debug(
                        "${ad.sourceName}: Skip back fill ad as live ad is applied", Log.DEBUG
                    )
                    super.onAdLoadSuccess(request, liveAd)
                    return
                }
            }
            // The old ad is released only when a different ad arrives, so the same ad is never
            // destroyed and then rebound.
            if (currentAd != ad) {
                releaseAd(false)
                bindAd(ad)
            }

            super.onAdLoadSuccess(request, ad)
        }
    }

    final override fun onAdExpired(ad: MediationAd) {
        CASHandler.main {
            try {
                expireAd(ad)
            } catch (e: AssertionError) {
                throw e
            } catch (e: Throwable) {
                debug("On Ad Expired ${Log.getStackTraceString(e)}", Log.ERROR)
            }
        }
    }

    /**
     * Callbacks for an ad that is no longer current are ignored. While a load is running, the
     * expired ad stays bound so that the load result can replace it.
     */
    fun expireAd(ad: MediationAd) {
        if (currentAd != ad) return
        if (isDebugLogEnabled(Log.WARN)) debug("${ad.sourceName}: Ad Expired", Log.WARN)
        if (loading) return
        releaseAd(true)
        if (retryEnabled) {
            load(null, 1)
        } else postFailure(AdError.EXPIRED)
    }

    /**
     * Autoload is switched off first, which cancels the pending load job, so the later releaseAd
     * cannot trigger a reload.
     */
    open fun destroyInstance() {
        debug("Destroy ad instance", Log.DEBUG)
        setAutoloadEnabled(false)
        request.setLoadCallback(null)
        request.unitId = ""
        request.mediationData = null
        currentAd?.let { AppServices.adExpiration.expireAd(it) }
        releaseAd(false)
    }

    /**
     * currentAd is cleared at once, so isLoaded turns false immediately, while the ad itself is
     * destroyed later on the main handler.
     */
    open fun releaseAd(expired: Boolean) {
        loader = null
        val destroyedAd = currentAd
        if (destroyedAd != null) {
            currentAd = null
            CASHandler.main {
                destroyAd(destroyedAd)
            }
        }
    }

    open fun destroyAd(ad: MediationAd) {
        try {
            ad.destroy()
        } catch (e: AssertionError) {
            throw e
        } catch (e: Throwable) {
            debug("On Destroy ad ${Log.getStackTraceString(e)}", Log.ERROR)
        }
    }

    final override val contextService: ContextService
        get() = AppServices.appContext

    /**
     * Returns the current activity only if it is neither finishing nor destroyed. Otherwise it
     * reports a show failure and returns null.
     */
    final override fun requireUIContext(ad: MediationAd): Activity? {
        val activity = AppServices.appContext.activityOrNull
        if (activity != null && !activity.isFinishing &&
                !activity.isDestroyed) {
            return activity
        }
        onAdFailedToShow(ad, AdError(13))
        return null
    }

    abstract fun onAdFailedToShowInternal(ad: MediationAd, cause: AdError)

    override fun onAdShowed(ad: MediationAd) {
        val tracker = impressionTracker ?: return
        tracker.onAdShown(ad, this)
    }

    /**
     * Updates the tracker before calling the subclass hook on the main handler. Only errors with
     * code 0 are also queued as a result task on the work handler.
     */
    final override fun onAdFailedToShow(ad: MediationAd, error: AdError) {
        impressionTracker?.run {
            flags = 0x13
            if (error.code == 0) {
                // Report show errors that carry no specific code
                CASHandler.work(
                    AdResultTask(
                        0x80, request.casId, error, format, sourceId, unitLabel
                    )
                )
            }
        }
        CASHandler.main {
            onAdFailedToShowInternal(ad, error)
        }
    }

    abstract fun onImpressionTracked(tracker: AdImpressionTracker)

    /**
     * Stops when reportRevenue returns false. If bit 1 of the tracker flags is not set, onAdShowed
     * runs first, so the show is recorded before the impression hook.
     */
    final override fun onAdImpression(ad: MediationAd) {
        val tracker = impressionTracker ?: return
        if (!tracker.reportRevenue(ad, this)) return
        if ((tracker.flags and 1) != 1) onAdShowed(ad)
        CASHandler.main {
            try {
                onImpressionTracked(tracker)
            } catch (e: AssertionError) {
                throw e
            } catch (e: Throwable) {
                debug("On Ad Impression ${Log.getStackTraceString(e)}", Log.ERROR)
            }
        }
    }

    abstract fun onClickTracked(ad: MediationAd)

    final override fun onAdClicked(ad: MediationAd) {
        impressionTracker?.onAdClicked(ad, this)
        CASHandler.main {
            try {
                onClickTracked(ad)
            } catch (e: AssertionError) {
                throw e
            } catch (e: Throwable) {
                debug("On Ad Clicked ${Log.getStackTraceString(e)}", Log.ERROR)
            }
        }
    }

    override fun onUserEarnedReward(ad: MediationAd) {
    }

    override fun onAdDismissed(ad: MediationAd) {
    }
}
