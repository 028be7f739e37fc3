/*
 * Loads and shows one full-screen ad unit on top of AdContentController, and keeps a single
 * process-wide active instance in the companion's activeScreenAd. show() stores the activity,
 * writes a report, checks the wait interval and then posts tryShow to the main handler. tryShow
 * checks the screen lock, connectivity and any ad already on display, may pull a cached ad from
 * the adapter's loaders, marks itself active and calls showScreen. The mediation callbacks then
 * clear activeScreenAd, release the ad, notify either contentCallback or the legacy adCallback,
 * and reload when retryEnabled. Content that loads while this instance is on display is kept in
 * pendingContent until the next load().
 */
package com.velvovik.internal.content.screen

import android.app.Activity
import android.app.Application
import android.content.Context
import android.util.Log
import com.velvovik.internal.CASUtils
import com.velvovik.internal.content.AdContentController
import com.velvovik.internal.content.AdErrorWithCause
import com.velvovik.internal.content.AdImpressionTracker
import com.velvovik.internal.main.AdapterRegistry
import com.velvovik.internal.mediation.AdSourceRegistry
import com.velvovik.internal.mediation.FormatListeners
import com.velvovik.internal.mediation.MediationAdUnit
import com.velvovik.internal.services.AppServices
import com.velvovik.mediation.debug
import com.velvovik.mediation.isDebugLogEnabled
import com.velvovik.mediation.core.MediationAd
import com.velvovik.mediation.core.MediationAdBid
import com.velvovik.mediation.core.MediationAdUnitRequest
import com.velvovik.mediation.core.MediationScreenAd
import com.velvovik.sdk.AdFormat
import com.velvovik.sdk.CASUtilities
import com.velvovik.sdk.base.CASEvent
import com.velvovik.sdk.base.CASHandler
import com.velvovik.sdk.base.CASJob
import com.velvovik.sdk.screen.ScreenAdContentCallback
import com.cleversolutions.ads.AdCallback
import com.cleversolutions.ads.AdError
import com.cleversolutions.ads.AdLoadCallback
import com.cleversolutions.ads.AdPaidCallback
import com.cleversolutions.ads.AdType
import java.lang.ref.WeakReference
import java.util.concurrent.atomic.AtomicLong

/**
 * The constructor wraps casId and format in a ScreenAdContent and passes it to the base class as
 * the request, which adUnit later casts back.
 */
internal abstract class FullscreenAd(
    context: Context?,
    casId: String,
    format: AdFormat
) : AdContentController(context, ScreenAdContent(format, casId)) {

    /**
     * The cast holds only because the constructor always passes a ScreenAdContent as the request.
     */
    val adUnit: ScreenAdContent
        get() = request as ScreenAdContent

    /**
     * Set just before showScreen; tryShow on any instance compares it with the clock to decide
     * whether a displayed ad is stuck.
     */
    @JvmField
    var lastShowTimeMillis = 0L
    /**
     * Overwritten by every show() call; it makes error codes 1, 11, 12 and 13 silent and picks the
     * "A" or "M" show_mode written to reports.
     */
    @JvmField
    var autoShow = false

    @JvmField
    var showedActivityClass: Class<*>? = null
    @JvmField
    var pendingActivityClass: Class<*>? = null

    /**
     * Holds an ad that loaded while this instance was on display; load() restores it and
     * destroyInstance() destroys it.
     */
    @JvmField
    var pendingContent: MediationAd? = null

    @JvmField
    var savedAdCallback: AdCallback? = null

    /**
     * A linked chain walked by onLoaded and onLoadFailed only when no contentCallback is set.
     */
    @JvmField
    var loadCallbacks: CASEvent<AdLoadCallback>? = null

    @JvmField
    var autoShowEnabled = false

    /**
     * Runs through CASUtils.runEvents from releaseAd once no screen ad is active.
     */
    @JvmField
    val pendingActions = CASEvent<Any?>()

    /**
     * show() calls this with a delay of 0 and isFinal true, and tryShow reposts once with 500 ms
     * and isFinal false.
     */
    fun showDelayed(delay: Int, isFinal: Boolean) {
        CASHandler.main(delay) {
            tryShow(isFinal)
        }
    }

    fun tryShow(isFinal: Boolean) {
        val adapter = AdapterRegistry.findAdapter(adUnit.casId)
        val config = adapter?.config
        val app = AppServices.activityTracker
        // While the activity tracker reports pendingResume and the process is not in the
        // foreground, the first attempt retries after 500 ms and the second fails with code 13.
        // Only an explicit false parameter turns this off, so a missing config keeps the check on.
        if (app != null && app.pendingResume) {
            val disabledCheck = config?.getBoolParameter("screenad_check_app_pause") == false
            if (!disabledCheck && !CASUtilities.isForegroundProcess(AppServices.appContext.application)) {
                if (isFinal) {
                    debug("Trying to wait a little longer since the screen is still locked", 3)
                    showDelayed(500, false)
                } else {
                    handleShowFailure(AdError(13), null)
                }
                return
            }
        }
        // Units labelled with the "Core" prefix skip the connection check, and for other units
        // only an explicit false parameter disables it.
        val isCoreUnit = adUnit.unitLabel.startsWith("Core")
        if (!isCoreUnit && config?.getBoolParameter("screenad_check_connection") != false
            && !AppServices.networkState.isConnected()
        ) {
            handleShowFailure(AdError.NO_CONNECTION, null)
            return
        }

        val activeAd = activeScreenAd
        val currentAtActive = activeAd?.currentAd
        if (activeAd != null && currentAtActive != null) {
            if (activeAd != this) {
                // Active screen ad has displayed
                val preventsMultipleFormats = activeAd.adUnit.format != adUnit.format
                        && config?.getBoolParameter("screenad_break_impr_samef") == true
                // This is true only when the formats differ and the parameter is explicitly true,
                // so a missing config allows a different format to show over the displayed one.
                if (preventsMultipleFormats) {
                    handleShowFailure(AdError(12), null)
                    return
                }
            }
            // The timeout is in seconds, read from the adapter of the displayed ad's source, and
            // defaults to 50; a negative value disables it. Example: an ad shown at 1,000,000 ms
            // counts as stuck from 1,050,000 ms on.
            val reqAutoSkip = AdSourceRegistry.getAdapterById(currentAtActive.sourceId)
                .config.getIntParameter("screen_fail_after_sec", 50)
            val timestamp = System.currentTimeMillis()
            if (reqAutoSkip >= 0 && timestamp >= activeAd.lastShowTimeMillis + reqAutoSkip * 1000) {
                val msg = "Visible ads skipped after timeout: ${timestamp - activeAd.lastShowTimeMillis}"
                // A stuck ad on another instance is reported to that instance as failed, and a
                // stuck ad on this instance is only logged; in both cases execution falls through
                // and shows this instance.
                if (activeAd != this) {
                    // Active screen ad stuck at display
                    activeAd.onAdFailedToShow(currentAtActive, AdError(0, msg))
                } else {
                    debug(msg, 5)
                }
            } else {
                // Within the timeout, a repeated request on the same instance is logged and
                // dropped, and another instance fails with code 12.
                if (activeAd == this) {
                    debug("Ad show requested, but a screen ad is still being displayed", 5)
                } else {
                    handleShowFailure(AdError(12), null)
                }
                return
            }
        }

        // With no ad bound and retry enabled, blocks up to screenad_show_mct ms (default 500)
        // while findBestCachedAd runs; a negative value skips the search. AssertionError is
        // rethrown and any other throwable is only logged, so the show continues to the not-ready
        // check.
        if (currentAd == null && retryEnabled && adapter != null && config != null) {
            val unitSet = adapter.loaders[adUnit.format.value]
            val maxClusterTime = config.getIntParameter("screenad_show_mct", 500)
            if (unitSet != null && maxClusterTime >= 0) {
                try {
                    val screenAd = CASHandler.await(maxClusterTime) {
                        findBestCachedAd(unitSet)
                    }
                    if (screenAd != null) {
                        bindAd(screenAd)
                    }
                } catch (e: AssertionError) {
                    throw e
                } catch (e: Throwable) {
                    debug("Find ad in global cache ${Log.getStackTraceString(e)}", 6)
                }
            }
        }
        var content = currentAd
        // The failure code depends on connectivity: NOT_READY when connected, NO_CONNECTION
        // otherwise.
        if (content == null) {
            handleShowFailure(
                if (AppServices.networkState.isConnected()) {
                    AdError.NOT_READY
                } else {
                    AdError.NO_CONNECTION
                }, null
            )
            return
        }

        // Marked active before the checks below, because onAdFailedToShowInternal acts only when
        // this instance is the active one and clears it there.
        activeScreenAd = this
        if (content !is MediationScreenAd) {
            onAdFailedToShow(
                content, AdError(
                    0, "${content::class} must implement " +
                            MediationScreenAd::class.simpleName
                )
            )
            return
        }

        val impression = impressionTracker
        if (impression == null) {
            onAdFailedToShow(
                content,
                AdError(0, "Invalid state, impression not created")
            )
            return
        }

        lastShowTimeMillis = System.currentTimeMillis()

        if (isDebugLogEnabled(2)) {
            debug("${content.sourceName}: Try show", 2)
        }
        showedActivityClass = AppServices.appContext.activityOrNull?.javaClass
        pendingActivityClass = null

        // The listener is set before showScreen so that callbacks raised during the call reach
        // this controller; any throwable becomes a show failure that carries its cause.
        try {
            content.listener = this
            content.showScreen(this)
        } catch (e: Throwable) {
            onAdFailedToShow(content, AdErrorWithCause("Show exception", e))
            return
        }
        // Only when the lowest bit of the tracker's flags is clear is FullscreenAdChecker given a
        // timeout from the main ad's config, defaulting to 4000 ms.
        if ((impression.flags and 1) == 0) {
            var timeout = impression.mainAdData.config.getIntParameter("screenad_break_dfs", 4000)
            // Check if ad is displayed more than 4s after the show call
            FullscreenAdChecker.startImpressionTimeout(timeout, 3, this)
        }
    }

    /**
     * Logs with the source name when an ad is passed, notifies callbacks unless the error is
     * silent, always clears adCallback, and writes a report carrying impression details only when
     * both the ad and the tracker exist.
     */
    fun handleShowFailure(error: AdError, traking: MediationAd?) {
        val errorMsg = "Show Failed: $error"
        if (traking != null) {
            if (isDebugLogEnabled(6)) {
                debug("${traking.sourceName}: $errorMsg", 6)
            }
        } else {
            debug(errorMsg, 6)
        }

        // Automatic show attempts do not report these errors to the callbacks
        val silentError = autoShow && when (error.code) {
            1, 11, 12, 13 -> true
            else -> false
        }
        if (!silentError) {
            try {
                contentCallback?.onAdFailedToShow(adUnit.format, error)
                adCallback?.onShowFailed(error.message)
            } catch (e: AssertionError) {
                throw e
            } catch (e: Throwable) {
                debug("On Ad Failed To Show ${Log.getStackTraceString(e)}", 6)
            }
        }

        // Cleared even for silent errors, so a legacy callback serves at most one failed show.
        adCallback = null
        val report = AdapterRegistry.getAdapterSettings(8, adUnit.casId)
        if (report != null) {
            report.writer.name("error_code")
            report.writer.intValue(error.code)
            val showMode = if (autoShow) "A" else "M"
            report.writer.name("show_mode")
            report.writer.stringValue(showMode)
            val impression = impressionTracker
            if (traking != null && impression != null) {
                report.appendImpression(impression, null)
            } else {
                report.appendFormat(adUnit.format)
            }
            CASHandler.work(report)
        }
    }

    val contentCallback: ScreenAdContentCallback?
        get() = adUnit.contentCallback

    @Suppress("DEPRECATION")
    var adCallback: AdCallback?
        get() = adUnit.adCallback
        set(callback) {
            adUnit.adCallback = callback
        }

    /**
     * Reports false while this instance is on display, whatever the base class holds.
     */
    final override fun isLoaded() = activeScreenAd !== this && super.isLoaded()

    /**
     * During display, new content is parked rather than passed to the base, so the ad on screen is
     * not replaced; load() restores it later.
     */
    final override fun onAdLoadSuccess(request: MediationAdUnitRequest, content: MediationAd) {
        if (activeScreenAd === this) {
            pendingContent = content
            if (isDebugLogEnabled(2)) {
                debug("${content.sourceName}: Saved as pending content during impression", 2)
            }
        } else {
            super.onAdLoadSuccess(request, content)
        }
    }

    /**
     * Only a real change reaches sessionTracker, so repeating the same value does nothing.
     */
    fun setAutoShowEnabled(enable: Boolean) {
        if (enable != autoShowEnabled) {
            autoShowEnabled = enable
            debug("Set auto show enabled: $enable", 3)

            AppServices.sessionTracker.trackAd(this, enable)
        }
    }

    /**
     * Checked in order: on display it fails with code 12; an unexpired current ad fires onLoaded
     * again; parked content is replayed through onAdLoadSuccess with adUnit as the request;
     * otherwise the base load runs.
     */
    final override fun load(context: Context?, attempt: Int) {
        if (activeScreenAd === this) {
            debug(
                "Ad load requested, but a screen ad is still being displayed. " +
                        "Please wait for the screen ad to be dismissed before loading a new one.", 5
            )
            postFailure(
                AdError(
                    12,
                    "Ad load requested, but a screen ad is still being displayed"
                )
            )
            return
        }

        val current = currentAd
        if (current != null && !current.isExpired) {
            debug("Ad load requested, but an ad is already ready to be shown.", 3)
            onLoaded(current)
            return
        }
        val pending = pendingContent
        if (pending != null) {
            pendingContent = null
            if (isDebugLogEnabled(2)) {
                debug("${pending.sourceName}: Restore as pending content", 2)
            }
            onAdLoadSuccess(adUnit, pending)
            return
        }
        super.load(context, attempt)
    }

    /**
     * The activity is kept only as a weak fallback reference, and the Application is cached once.
     */
    fun show(activity: Activity?, autoShow: Boolean) {
        val appContext = AppServices.appContext
        if (activity != null) {
            appContext.fallbackActivityRef.ref = WeakReference(activity)
            if (appContext.cachedApplication == null) {
                appContext.cachedApplication = activity.applicationContext as? Application
            }
        }
        this.autoShow = autoShow
        val report = AdapterRegistry.getAdapterSettings(7, adUnit.casId)
        if (report != null) {
            report.appendFormat(adUnit.format)
            val showMode = if (this.autoShow) "A" else "M"
            report.writer.name("show_mode")
            report.writer.stringValue(showMode)
            CASHandler.work(report)
        }
        // A positive interval blocks the show with code 11; e.g. 15,500 ms logs "15 seconds" by
        // integer division.
        val interval = getTimeMillis()
        if (interval > 0) {
            debug("Ad will be available in ${interval / 1000} seconds", 3)
            handleShowFailure(AdError(11), null)
        } else {
            showDelayed(0, true)
        }
    }

    /**
     * contentCallback takes precedence and returns even when there is no impression tracker.
     * Otherwise RewardedLoader maps to Rewarded, InterstitialAd to Interstitial, and any other
     * subclass notifies nobody.
     */
    override fun onLoaded(content: MediationAd) {
        val callback = contentCallback
        if (callback != null) {
            impressionTracker?.let {
                callback.onAdLoaded(it)
            }
            return
        }
        var type = AdType.Interstitial
        if (this !is RewardedLoader) {
            if (this !is InterstitialAd)
                return
        } else {
            type = AdType.Rewarded
        }
        var event = loadCallbacks?.root ?: return

        // next is read before each call and each listener's throwable is logged, so one failing
        // listener does not stop the rest.
        do {
            val next = event.next
            try {
                event.value?.onAdLoaded(type)
            } catch (e: Throwable) {
                Log.e("CAS.AI", "From event", e)
            }
            event = next ?: break
        } while (true)
    }

    /**
     * Same dispatch as onLoaded, except that InterstitialAd is tested before RewardedLoader here.
     */
    override fun onLoadFailed(error: AdError) {
        val callback = contentCallback
        if (callback != null) {
            callback.onAdFailedToLoad(adUnit.format, error)
            return
        }
        var event = loadCallbacks?.root ?: return

        val type: AdType
        if (this is InterstitialAd) {
            type = AdType.Interstitial
        } else if (this is RewardedLoader) {
            type = AdType.Rewarded
        } else {
            return
        }
        val message = error.message
        do {
            val next = event.next
            try {
                event.value?.onAdFailedToLoad(type, message)
            } catch (e: Throwable) {
                Log.e("CAS.AI", "From event", e)
            }
            event = next ?: break
        } while (true)
    }

    /**
     * Ignored unless this instance is active; the shared dismissJob is cancelled before the
     * tracker decides whether this counts as a new impression.
     */
    final override fun onAdShowed(content: MediationAd) {
        if (this !== activeScreenAd) return
        val impression = impressionTracker
        if (impression != null) {
            dismissJob?.cancelJob()
            dismissJob = null
            if (impression.onAdShown(content, this)) {
                if (contentCallback != null || adCallback != null) {
                    // Callbacks are posted to the main thread, and the event 9 report is built
                    // only in this branch, so it is skipped when neither callback is set.
                    CASHandler.main {
                        try {
                            contentCallback?.onAdShowed(impression)
                            adCallback?.onShown(impression)
                        } catch (e: AssertionError) {
                            throw e
                        } catch (e: Throwable) {
                            debug("On Ad Shown ${Log.getStackTraceString(e)}", 6)
                        }
                    }
                    val report = impression.mainAdData.collectors.createEvent(9)
                    if (report != null) {
                        val showMode = if (autoShow) "A" else "M"
                        report.writer.name("show_mode")
                        report.writer.stringValue(showMode)
                        report.appendImpression(impression, null)
                        CASHandler.work(report)
                    }
                }
            }
        }
    }

    /**
     * Revenue goes to impressionListener and, when the legacy callback also implements
     * AdPaidCallback, to that callback too.
     */
    final override fun onImpressionTracked(impression: AdImpressionTracker) {
        impressionListener?.onAdImpression(impression)
        if (adCallback is AdPaidCallback) {
            @Suppress("DEPRECATION")
            (adCallback as AdPaidCallback).onAdRevenuePaid(impression)
        }
    }

    final override fun onClickTracked(content: MediationAd) {
        val impression = impressionTracker
        if (impression != null) {
            contentCallback?.onAdClicked(impression)
        }
        adCallback?.onClicked()
    }

    /**
     * Only the active instance reacts: it clears itself, releases without reloading, reports the
     * failure with the content and then reloads with attempt 1 when retry is on.
     */
    final override fun onAdFailedToShowInternal(content: MediationAd, error: AdError) {
        if (this === activeScreenAd) {
            activeScreenAd = null
            releaseAd(false)
            handleShowFailure(error, content)
            if (retryEnabled) load(null, 1)
        }
    }

    /**
     * Closing is deferred 100 ms on the main thread; it is skipped when the tracker's markFlag(16)
     * returns true, and always scheduled when there is no tracker.
     */
    final override fun onAdDismissed(content: MediationAd) {
        val impression = impressionTracker
        if (this === activeScreenAd && (impression == null || !impression.markFlag(16))) {
            CASHandler.main(100) {
                onAdClosed(content)
            }
        }
    }

    /**
     * minReturnTime moves 10 s ahead, e.g. a close at 1,000,000 ms gives 1,010,000. activeScreenAd
     * is cleared before releaseAd so that releaseAd can run pendingActions.
     */
    open fun onAdClosed(content: MediationAd) {
        AppServices.sessionTracker.minReturnTime = System.currentTimeMillis() + 10_000
        activeScreenAd = null
        if (isDebugLogEnabled(3)) {
            debug("${content.sourceName}: Closed", 3)
        }
        releaseAd(false)

        try {
            impressionTracker?.let {
                contentCallback?.onAdDismissed(it)
            }
            adCallback?.onClosed()
        } catch (e: AssertionError) {
            throw e
        } catch (e: Throwable) {
            debug("On Ad Dismissed ${Log.getStackTraceString(e)}", 6)
        }

        @Suppress("DEPRECATION")
        adCallback = null
        if (retryEnabled) {
            load(null, 1)
        }
    }

    /**
     * Ignored while on display; otherwise it destroys the base state, drops the callback,
     * withdraws auto show from sessionTracker and destroys any parked content.
     */
    final override fun destroyInstance() {
        if (activeScreenAd === this) {
            debug("The Destroy() call is ignored, the ad is still displayed", 3)
            return
        }
        super.destroyInstance()

        @Suppress("DEPRECATION")
        adCallback = null
        setAutoShowEnabled(false)

        try {
            pendingContent?.destroy()
            pendingContent = null
        } catch (e: AssertionError) {
            throw e
        } catch (e: Throwable) {
            debug("Destroy pending content ${Log.getStackTraceString(e)}", 6)
        }
    }

    /**
     * The dismiss job lives in the companion, so this cancels it for every instance;
     * pendingActions run only when no reload is asked for and no screen ad is active.
     */
    override fun releaseAd(shouldLoad: Boolean) {
        dismissJob?.cancelJob()
        dismissJob = null
        super.releaseAd(shouldLoad)
        if (!shouldLoad && activeScreenAd == null && pendingActions.root != null) {
            CASHandler.post {
                CASUtils.runEvents(pendingActions)
            }
        }
    }

    /**
     * Among bidding units that are not busy and hold a non-bid ad, the highest floor wins, and a
     * tie goes to the later unit. The waterfall's cached unit replaces it only with a strictly
     * higher floor, against -10.0 when bidding gave nothing. Example: bidding floors 1.2 and 1.5
     * with a waterfall floor of 1.5 keep the bidding 1.5 unit. A taken ad that is not a
     * MediationScreenAd gives null.
     */
    private fun findBestCachedAd(set: FormatListeners): MediationScreenAd? {
        var bestInCB: MediationAdUnit? = null
        for (unit in set.bidding.units) {
            val unitAd = unit.ad
            if (!unit.isBusy() && unitAd != null && unitAd !is MediationAdBid
                && (bestInCB == null || !(bestInCB.request.floor > unit.request.floor))
            ) {
                bestInCB = unit
            }
        }
        var bestUnit: MediationAdUnit? = bestInCB
        var bestPrice = bestInCB?.request?.floor ?: -10.0
        val bestInWF = set.waterfall.findCachedUnit()
        if (bestInWF != null && bestPrice < bestInWF.request.floor) {
            bestUnit = bestInWF
        }
        val ad = if (bestUnit != null) {
            bestUnit.takeAd()
        } else null
        return ad as? MediationScreenAd
    }

    /**
     * These fields are shared by every instance, so only one full-screen ad can be active in the
     * process at a time.
     */
    companion object {
        @JvmField
        var activeScreenAd: FullscreenAd? = null
        @JvmField
        var dismissJob: CASJob? = null

        @JvmField
        val idCounter = AtomicLong(0)
    }
}
