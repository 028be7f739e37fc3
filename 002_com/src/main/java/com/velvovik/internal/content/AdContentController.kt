/*
 * Keeps one bound mediation ad for a content request, on top of AdLoadHandler's loading. A loaded
 * ad replaces the previous one, unless it has a negative cost and the bound ad a positive one.
 * Expiry either restarts the load or posts a failure. Show, impression and click callbacks update
 * showRecord, then reach the abstract subclass hooks on the main handler. bindAd must run before
 * those callbacks, since they act only through showRecord.
 */
package com.velvovik.internal.content

import android.app.Activity
import android.content.Context
import android.util.Log
import com.velvovik.internal.content.nativead.AdContentBase
import com.velvovik.internal.content.screen.RewardedAd
import com.velvovik.internal.content.screen.ScreenAdRequest
import com.velvovik.internal.services.EventReportTask
import com.velvovik.internal.services.SdkService
import com.velvovik.mediation.ContextService
import com.velvovik.mediation.api.MediationAdListener
import com.velvovik.mediation.core.MediationAd
import com.velvovik.mediation.core.MediationAdBid
import com.velvovik.mediation.core.MediationAdUnitRequest
import com.velvovik.mediation.isLoggable
import com.velvovik.mediation.log
import com.velvovik.sdk.AdFormat
import com.velvovik.sdk.OnAdImpressionListener
import com.velvovik.sdk.base.CASHandler
import com.cleversolutions.ads.AdError

internal abstract class AdContentController(
    context: Context?,
    request: AdContentBase
) : AdLoadHandler(context, request), MediationAdListener {

    @JvmField
    var currentAd: MediationAd? = null

    @JvmField
    var showRecord: CasAdContentInfo? = null

    @JvmField
    var impressionListener: OnAdImpressionListener? = null

    final override fun getFormat(): AdFormat = request.format

    final override val contextService: ContextService get() = SdkService.appContext

    /**
     * Turning timer reload off cancels any pending load job. Turning it on starts a load only when
     * no ad is bound, and repeating the current state does nothing.
     */
    fun setActive(active: Boolean) {
        if (reloadOnTimer == active) return
        reloadOnTimer = active
        if (!active) {
            loadJob?.cancelJob()
            loadJob = null
        }
        if (active && currentAd == null) startLoad()
    }

    /**
     * The format is forced to REWARDED before the record is built, so a RewardedAd's record
     * carries that format.
     */
    fun bindAd(ad: MediationAd) {
        currentAd = ad
        ad.setListener(this)
        if (this is RewardedAd) {
            (request as ScreenAdRequest).format = AdFormat.REWARDED
        }
        showRecord = CasAdContentInfo(
            ad,
            request.format,
            request.casId,
            request.unitLabel,
            this
        )
    }

    override fun onAdLoadSuccess(request: MediationAdUnitRequest, ad: MediationAd) {
        // Bid results go to the base handling without replacing the bound ad.
        if (ad is MediationAdBid) {
            super.onAdLoadSuccess(request, ad)
            return
        }

        val prevAd = currentAd
        // Example: with a bound ad at cost 1.5, a new ad at -1.0 is dropped and the bound ad is
        // reported as the result instead. A cost of exactly 0.0 on either side does not trigger
        // this.
        if (prevAd != null && ad.costPerMille < 0.0 && prevAd.costPerMille > 0.0) {
            if (isLoggable(Log.DEBUG)) {
                log("${ad.sourceName}: Skip back fill ad as live ad is applied", Log.DEBUG)
            }
            super.onAdLoadSuccess(request, prevAd)
            return
        }

        // Reloading the same instance skips the release, so the bound ad is not destroyed and
        // rebound.
        if (currentAd != ad) {
            releaseAd(false)
            bindAd(ad)
        }
        super.onAdLoadSuccess(request, ad)
    }

    /**
     * Exceptions from handling are logged, not propagated to the mediation caller.
     */
    final override fun onAdExpired(ad: MediationAd) {
        CASHandler.main {
            try {
                handleAdExpired(ad)
            } catch (e: Throwable) {
                log("On Ad Expired " + Log.getStackTraceString(e), Log.ERROR)
            }
        }
    }

    fun handleAdExpired(ad: MediationAd) {
        if (currentAd == ad) {
            if (isLoggable(Log.WARN)) log("${ad.sourceName}: Ad Expired", Log.WARN)
            // While a load runs, the expired ad stays bound, and the running load's result will
            // replace it.
            if (loading) return
            releaseAd(true)
            if (reloadOnTimer) {
                startLoad()
            } else {
                postFailure(AdError.EXPIRED)
            }
        }
    }

    /**
     * currentAd is cleared at once, but the destroy is posted to the main handler. The expired
     * flag is not read here.
     */
    open fun releaseAd(expired: Boolean) {
        loadedResult = null
        val ad = currentAd
        if (ad != null) {
            currentAd = null
            CASHandler.main {
                destroyAd(ad)
            }
        }
    }

    open fun destroyAd(ad: MediationAd) {
        try {
            ad.destroy()
        } catch (e: Throwable) {
            log("On Destroy ad " + Log.getStackTraceString(e), Log.ERROR)
        }
    }

    /**
     * When the activity is absent, finishing or destroyed, a show failure is reported and null is
     * returned.
     */
    final override fun requireUIContext(ad: MediationAd): Activity? {
        return SdkService.appContext.activityOrNull
            ?.takeIf { !it.isFinishing && !it.isDestroyed }
            ?: run {
                onAdFailedToShow(ad, AdError(13))
                return null
            }
    }

    override fun onAdShowed(ad: MediationAd) {
        showRecord?.onAdShown(ad, this)
    }

    final override fun onAdFailedToShow(ad: MediationAd, error: AdError) {
        // Only errors with code 0 also queue an event report on the worker handler. The subclass
        // hook below runs even when there is no record.
        showRecord?.apply {
            flags = 19
            if (error.code == 0) {
                CASHandler.work(
                    EventReportTask(
                        128,
                        casId,
                        error,
                        format,
                        source.tag,
                        unitLabel
                    )
                )
            }
        }
        CASHandler.main {
            onAdShowFailed(ad, error)
        }
    }

    abstract fun onAdShowFailed(ad: MediationAd, error: AdError)

    override fun onUserEarnedReward(ad: MediationAd) {
    }

    final override fun onAdImpression(ad: MediationAd) {
        // The subclass is not notified without a record or when onRevenueUpdated returns false. If
        // bit 0 of flags is clear, onAdShowed runs first, so the show is recorded before the
        // impression.
        val record = showRecord?.apply {
            if (!onRevenueUpdated(ad, this@AdContentController)) return
            if ((flags and 0b1) != 0b1) onAdShowed(ad)
        } ?: return
        CASHandler.main {
            try {
                onImpressionRecorded(record)
            } catch (e: Throwable) {
                log("On Ad Impression " + Log.getStackTraceString(e), Log.ERROR)
            }
        }
    }

    abstract fun onImpressionRecorded(info: CasAdContentInfo)

    final override fun onAdClicked(ad: MediationAd) {
        // The click is recorded synchronously, before the hook is posted.
        showRecord?.onAdClicked(ad, this)
        CASHandler.main {
            try {
                onAdClickedInternal(ad)
            } catch (e: Throwable) {
                log("On Ad Clicked " + Log.getStackTraceString(e), Log.ERROR)
            }
        }
    }

    abstract fun onAdClickedInternal(ad: MediationAd)

    override fun onAdDismissed(ad: MediationAd) {
    }

}
