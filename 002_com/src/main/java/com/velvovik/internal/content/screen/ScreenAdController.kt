/*
 * Shows full-screen ads for one format and unit id. Content is loaded through the base controller
 * and shown on the main thread, and show, click, revenue, dismiss and failure events go to a
 * content callback or an ad callback. The companion field currentAd2 holds the controller whose ad
 * is on screen. tryShow sets it before showing, onAdShowFailed and handleClosed clear it, and
 * load, show and destroy requests check it first. Ads loaded while this controller is on screen
 * wait in pendingContent until the next startLoad, and show failures are logged, reported and
 * written to tracking events tagged with show mode "A" or "M".
 */
package com.velvovik.internal.content.screen

import android.app.Activity
import android.content.Context
import android.util.Log
import com.velvovik.internal.CASUtils
import com.velvovik.internal.content.AbstractMediationParameters
import com.velvovik.internal.content.AdContentController
import com.velvovik.internal.content.CasAdContentInfo
import com.velvovik.internal.content.LoadError
import com.velvovik.internal.main.MainRegistry
import com.velvovik.internal.mediation.AdNetworkInfo
import com.velvovik.internal.mediation.MediationAdBase2
import com.velvovik.internal.services.SdkService
import com.velvovik.mediation.DebugUnitLogger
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
 * Its request is a ScreenAdRequest built from format and casId. Load listeners are only notified
 * when the subclass is InterstitialAd or RewardedAd; any other subclass skips them.
 */
internal abstract class ScreenAdController(
    context: Context,
    casId: String,
    format: AdFormat
) : AdContentController(context, ScreenAdRequest(format, casId)) {

    private var adCallback: AdCallback? = null
    /**
     * Set in tryShow to the class of the activity in front when the show starts, while
     * activityClassCache is reset to null at the same moment.
     */
    var activityClass: Class<*>? = null
    var activityClassCache: Class<*>? = null
    /**
     * Set by attachActivity. In auto mode, show failures with codes 1, 11, 12 or 13 reach no
     * callback, and tracking events record "A" instead of "M".
     */
    var autoMode: Boolean = false
    /**
     * Time of the last show attempt, compared by other controllers' tryShow against
     * screen_fail_after_sec to decide whether a displayed ad has gone stale.
     */
    var lastShownAt = 0L
    /**
     * Holds an ad that finished loading while this controller was on screen, so the displayed ad
     * is not replaced mid-impression.
     */
    var pendingContent: MediationAd? = null
    /**
     * Mirrored by this controller's weak reference in the return-to-app controller's screenAdRefs
     * list; change it only through setAutoShowEnabled.
     */
    var autoShowEnabled: Boolean = false

    val showListeners = CASEvent<Any>()
    /**
     * Only used when no content callback is set; the content callback takes precedence for load
     * results.
     */
    var loadListeners: CASEvent<AdLoadCallback>? = null

    /**
     * Logs the failure, reports it unless auto mode silences the code, clears the ad callback and
     * writes tracking event 8 with error_code and show_mode.
     */
    fun reportShowFailure(e: AdError, adUnit: MediationAd?) {
        val info = "Show Failed: " + e
        if (adUnit != null) {
            if (DebugUnitLogger.isLoggable(this, Log.ERROR))
                DebugUnitLogger.log(this, adUnit.sourceName + ": " + info, Log.ERROR)
        } else DebugUnitLogger.log(this, info, Log.ERROR)

        // In auto mode these codes are not reported to the callbacks
        val silent = autoMode && when (e.code) {
            1, 11, 12, 13 -> true
            else -> false
        }
        if (!silent) {
            callToUI(Log.ERROR, "On Ad Failed To Show") {
                getContentCallback()?.onAdFailedToShow(request.format, e)
                getAdCallback()?.onShowFailed(e.message)
            }
        }

        // Cleared even when the failure was silent, so a later show needs its callback set again.
        setAdCallback(null)
        val event = MainRegistry.getTrackingEvent(8, request.unitId)
        if (event != null) {
            val writer = event.writer
            writer.putKey("error_code")
            writer.putInt(e.code)
            writer.putKey("show_mode")
            writer.putString(if (autoMode) "A" else "M")
            val showRecord = showRecord
            // An impression is written only when both the ad unit and the show record exist;
            // otherwise the event carries just the format.
            if (adUnit == null || showRecord == null)
                event.writeFormat(request.format)
            else
                event.writeImpression(showRecord, null)

            CASHandler.work(event)
        }
    }

    fun getContentCallback(): ScreenAdContentCallback? {
        return request.contentCallback
    }

    fun getAdCallback(): AdCallback? {
        return request.adCallback
    }

    fun setAdCallback(callback: AdCallback?) {
        request.adCallback = callback
    }

    /**
     * True only when this controller is not on screen, a loaded ad exists and has not expired, and
     * cooldownMs is zero or negative.
     */
    val isReadyToShow: Boolean
        get() {
            val currentAd = currentAd
            return currentAd2 !== this && currentAd != null && !currentAd.isExpired && cooldownMs < 1
        }

    /**
     * While this controller is on screen, new content is parked rather than handed to the base
     * controller.
     */
    override fun onAdLoadSuccess(request: MediationAdUnitRequest, ad: MediationAd) {
        if (currentAd2 === this) {
            pendingContent = ad
            if (DebugUnitLogger.isLoggable(this, Log.VERBOSE))
                DebugUnitLogger.log(this, ad.sourceName + ": " + "Saved as pending content during impression", Log.VERBOSE)
        } else super.onAdLoadSuccess(request, ad)
    }

    /**
     * With a content callback, it is notified only if a show record exists. Without one, every
     * load listener receives the matching AdType.
     */
    override fun onAdLoaded2(ad: MediationAd) {
        val callback = getContentCallback()
        if (callback != null) {
            val showRecord = showRecord
            if (showRecord != null)
                callback.onAdLoaded(showRecord)
        } else {
            val listeners = loadListeners ?: return
            val type = when (this) {
                is InterstitialAd -> AdType.Interstitial
                is RewardedAd -> AdType.Rewarded
                else -> return
            }
            // The next node is read before the call so a listener that removes itself does not
            // break the walk, and each exception is logged so the remaining listeners still run.
            var node = listeners.root
            while (node != null) {
                val current = node
                node = current.next
                try {
                    current.value.onAdLoaded(type)
                } catch (e: Throwable) {
                    Log.e("CAS", "From event", e)
                }
            }
        }
    }

    /**
     * Same precedence as onAdLoaded2: the content callback alone gets the error, and load
     * listeners receive only the message.
     */
    override fun onLoadFailed(error: AdError) {
        val callback = getContentCallback()
        if (callback != null) {
            callback.onAdFailedToLoad(request.format, error)
            return
        }
        val listeners = loadListeners
        if (listeners != null && listeners.root != null) {
            val type = when (this) {
                is InterstitialAd -> AdType.Interstitial
                is RewardedAd -> AdType.Rewarded
                else -> return
            }
            val message = error.message
            var node = listeners.root
            while (node != null) {
                val current = node
                node = current.next
                try {
                    current.value.onAdFailedToLoad(type, message)
                } catch (e: Throwable) {
                    Log.e("CAS", "From event", e)
                }
            }
        }
    }

    /**
     * Does nothing when the value is unchanged; otherwise rebuilds the shared list under its lock.
     */
    fun setAutoShowEnabled(value: Boolean) {
        if (value != autoShowEnabled) {
            autoShowEnabled = value
            DebugUnitLogger.log(this, "Set auto show enabled " + value, Log.DEBUG)
            val controller = SdkService.returnToAppController
            synchronized(controller.lock) {
                // Drop this controller and cleared references, keep the others in order
                repeat(controller.screenAdRefs.size) {
                    // Each ref is taken from the front and re-added at the back when kept.
                    // Example: [A, cleared, this] becomes [A], and this is appended again only
                    // when value is true.
                    val ref = controller.screenAdRefs.removeFirst()
                    val ad = ref.get()
                    if (ad != null && ad !== this) {
                        controller.screenAdRefs.add(ref)
                    }
                }
                if (value)
                    controller.screenAdRefs.add(WeakReference(this))
            }
        }
    }

    /**
     * Checked in order: on screen fails with code 12, a ready ad re-reports loaded without
     * loading, a pending ad is restored, and otherwise a real load starts.
     */
    override fun startLoad(context: Context?, loadMode: Int) {
        if (currentAd2 === this) {
            DebugUnitLogger.log(this, "Ad load requested, but a screen ad is still being displayed. Please wait for the screen ad to be dismissed before loading a new one.", Log.WARN)
            failLoad(AdError(12, "Ad load requested, but a screen ad is still being displayed"))
        } else {
            val currentAd = currentAd
            if (currentAd != null && !currentAd.isExpired) {
                DebugUnitLogger.log(this, "Ad load requested, but an ad is already ready to be shown.", Log.DEBUG)
                onAdLoaded2(currentAd)
            } else {
                val pendingContent = pendingContent
                if (pendingContent != null) {
                    // Cleared before restoring so the same ad cannot be restored twice; since this
                    // controller is not on screen, onAdLoadSuccess passes it to the base
                    // controller.
                    this.pendingContent = null
                    if (DebugUnitLogger.isLoggable(this, Log.VERBOSE)) {
                        DebugUnitLogger.log(this, pendingContent.sourceName + ": " + "Restore as pending content", Log.VERBOSE)
                    }
                    onAdLoadSuccess(request, pendingContent)
                } else super.startLoad(context, loadMode)
            }
        }
    }

    /**
     * Stores the activity as a weak fallback and sets autoMode before the tracking event, so event
     * 7 carries the right show mode.
     */
    fun attachActivity(activity: Activity?, auto: Boolean) {
        if (activity != null)
            SdkService.contextProvider.activityHolder.fallbackActivityRef = WeakReference(activity)

        autoMode = auto
        val event = MainRegistry.getTrackingEvent(7, request.unitId)
        if (event != null) {
            event.writeFormat(request.format)
            val writer = event.writer
            writer.putKey("show_mode")
            writer.putString(if (autoMode) "A" else "M")
            CASHandler.work(event)
        }

        val timeForLoad = cooldownMs
        if (timeForLoad > 0) {
            // Integer division: a cooldown of 15500 ms logs 15 seconds before the show fails with
            // code 11.
            DebugUnitLogger.log(this, "Ad will be available in " + timeForLoad / 1000 + " seconds", Log.DEBUG)
            reportShowFailure(AdError(11), null)
        } else {
            // A zero delay still posts to the main thread; true allows one retry if the app is not
            // in the foreground.
            showDelayed(0, true)
        }
    }

    /**
     * Only acts when this controller is on screen and a show record exists. Callbacks fire only
     * when the record's onAdShown returns true.
     */
    override fun onAdShowed(ad: MediationAd) {
        if (this === ScreenAdController.currentAd2) {
            val showRecord = showRecord ?: return
            // The pending job is cancelled because the ad has actually appeared.
            ScreenAdController.pendingJob?.cancelJob()
            ScreenAdController.pendingJob = null
            if (showRecord.onAdShown(ad, this)) {
                val callback = getContentCallback()
                val callback2 = getAdCallback()
                if (callback != null || callback2 != null) {
                    CASHandler.main {
                        callToUI(Log.ERROR, "On Ad Shown") {
                            getContentCallback()?.onAdShowed(showRecord)
                            getAdCallback()?.onShown(showRecord)
                        }
                    }
                    // Tracking event 9 is written only when at least one callback is set.
                    val event = showRecord.mainSource.services.getTrackingEvent(9)
                    if (event != null) {
                        val writer = event.writer
                        writer.putKey("show_mode")
                        writer.putString(if (autoMode) "A" else "M")
                        event.writeImpression(showRecord, null)
                        CASHandler.work(event)
                    }
                }
            }
        }
    }

    /**
     * The impression listener is told first, then the ad callback only if it also implements
     * AdPaidCallback.
     */
    override fun onRevenuePaid(impression: CasAdContentInfo) {
        impressionListener?.onAdImpression(impression)
        (getAdCallback() as? AdPaidCallback)?.onAdRevenuePaid(impression)
    }

    /**
     * The content callback needs a show record, while the ad callback is told of the click
     * regardless.
     */
    override fun onAdClick(ad: MediationAd) {
        val pd = showRecord
        val callback = getContentCallback()
        if (pd != null && callback != null)
            callback.onAdClicked(pd)

        getAdCallback()?.onClicked()
    }

    /**
     * Ignored unless this controller is on screen. currentAd2 is cleared before releaseAd so that
     * release sees nothing displayed and can clear show listeners.
     */
    override fun onAdShowFailed(ad: MediationAd, error: AdError) {
        if (this !== currentAd2) return
        currentAd2 = null
        releaseAd(false)
        reportShowFailure(error, ad)
        if (autoReload) {
            // Mode 1 is passed with no context when reloading after a failure.
            startLoad(null, 1)
        }
    }

    override fun onAdDismissed(ad: MediationAd) {
        if (this !== currentAd2) return
        val showRecord = showRecord
        // A show record with flag 16 set stops the dismiss here; otherwise closing is handled 100
        // ms later on the main thread.
        if (showRecord != null && showRecord.hasFlag(16)) return
        CASHandler.main(100) { handleClosed(ad) }
    }

    /**
     * Any pending job is cancelled first. Show listeners are cleared in a posted task only on a
     * non-forced release with no ad on screen.
     */
    override fun releaseAd(force: Boolean) {
        ScreenAdController.pendingJob?.cancelJob()
        ScreenAdController.pendingJob = null
        super.releaseAd(force)
        if (!force && ScreenAdController.currentAd2 == null && showListeners.root != null)
            CASHandler.post { CASUtils.clear(showListeners) }
    }

    /**
     * Sets the return-to-app controller's skipUntilTime 10 seconds ahead, then clears currentAd2
     * before releasing, as in onAdShowFailed.
     */
    open fun handleClosed(ad: MediationAd) {
        val returnController = SdkService.returnToAppController
        returnController.skipUntilTime = System.currentTimeMillis() + 10000L
        currentAd2 = null

        if (DebugUnitLogger.isLoggable(this, Log.DEBUG))
            DebugUnitLogger.log(this, ad.sourceName + ": " + "Closed", Log.DEBUG)

        releaseAd(false)
        callToUI(Log.ERROR, "On Ad Dismissed") {
            showRecord?.let { getContentCallback()?.onAdDismissed(it) }
            getAdCallback()?.onClosed()
        }
        // The ad callback is cleared only after it has received onClosed.
        setAdCallback(null)
        if (autoReload) {
            startLoad(null, 1)
        }
    }

    /**
     * Ignored while this controller's ad is on screen. Otherwise it deactivates, releases,
     * unregisters auto show and destroys pending content on the UI thread.
     */
    fun destroy() {
        if (currentAd2 === this) {
            DebugUnitLogger.log(this, "The Destroy() call is ignored, the ad is still displayed", Log.DEBUG)
        } else {
            setActive(false)
            releaseAd(false)
            setAdCallback(null)
            setAutoShowEnabled(false)
            callToUI(Log.ERROR, "Destroy pending content") {
                pendingContent?.destroy()
                pendingContent = null
            }
        }
    }

    /**
     * Runs tryShow on the main thread after delayMs milliseconds.
     */
    fun showDelayed(delayMs: Int, retryIfAppBusy: Boolean) {
        CASHandler.main(delayMs) {
            tryShow(retryIfAppBusy)
        }
    }

    /**
     * Runs checks for foreground, connection, another ad on screen and a cached bid, then shows
     * the current ad and starts the break timeout.
     */
    fun tryShow(retryIfAppBusy: Boolean) {
        val adapter = MainRegistry.getAdapter(request.unitId)
        val config = adapter?.config
        val lifecycleObserver = SdkService.lifecycleObserver
        // Each parameter check passes unless the config sets it to false, so a missing config or
        // parameter keeps the check active.
        if (lifecycleObserver != null && lifecycleObserver.isEnabled
            && config?.getBoolParameter("screenad_check_app_pause") != false
            && !CASUtilities.isForegroundProcess(SdkService.contextProvider.application)) {
            if (retryIfAppBusy) {
                DebugUnitLogger.log(this, "Trying to wait a little longer since the screen is still locked", Log.DEBUG)
                // Retried once after 500 ms with retries off, so a second background result fails
                // with code 13.
                showDelayed(500, false)
            } else {
                reportShowFailure(AdError(13), null)
            }
            return
        }

        // The connection check is skipped for unit labels starting with "Core".
        if (!request.unitLabel.startsWith("Core")
            && config?.getBoolParameter("screenad_check_connection") != false
            && !SdkService.networkManager.isNetworkAvailable()) {
            reportShowFailure(AdError.NO_CONNECTION, null)
            return
        }

        val another = currentAd2
        val anotherAd = another?.currentAd
        if (another != null && anotherAd != null) {
            // Another format's ad blocks this one with code 12 only when screenad_break_impr_samef
            // is true.
            if (another !== this
                && another.request.format != this.request.format
                && config?.getBoolParameter("screenad_break_impr_samef") == true) {
                reportShowFailure(AdError(12), null)
                return
            }

            // The value is in seconds despite the name. Example: shown at T, now T plus 30 s with
            // the default 50, so the ad still counts as visible and the request is refused; a
            // negative value never times out.
            val maxSkipMs = AdNetworkInfo.getNetwork(anotherAd.sourceId)
                .networkParams.getIntParameter("screen_fail_after_sec", 50)
            val currentTimeMs = System.currentTimeMillis()
            if (maxSkipMs < 0 || currentTimeMs < another.lastShownAt + maxSkipMs * 1000) {
                if (another === this) {
                    DebugUnitLogger.log(this, "Ad show requested, but a screen ad is still being displayed", Log.WARN)
                } else reportShowFailure(AdError(12), null)
                return
            }

            // Past the timeout, another controller's stale ad is failed and the show proceeds; for
            // this controller the stale show is only logged.
            val causeMessage = "Visible ads skipped after timeout: " + (currentTimeMs - another.lastShownAt)
            if (another === this) {
                DebugUnitLogger.log(this, causeMessage, Log.WARN)
            } else another.onAdFailedToShow(anotherAd, AdError(0, causeMessage))
        }

        // With no ad ready, waits up to screenad_show_mct ms (default 500; a negative value skips
        // the wait) for a cached bid from the format's loader.
        if (currentAd == null && autoReload && config != null) {
            val loader = adapter!!.loaders[request.format.value]
            val maxMediationWaitTime = config.getIntParameter("screenad_show_mct", 500)
            if (loader != null && maxMediationWaitTime >= 0) {
                callToUI(Log.ERROR, "Find ad in global cache") {
                    CASHandler.await(maxMediationWaitTime) {
                        var result: MediationAdBase2? = null
                        // Picks the highest-cpm bid that has not failed and holds a non-bid ad;
                        // ties go to the later bid. Example: cpm 1.0, 2.0, 2.0 selects the third.
                        for (bid in loader.bidUnit.bids) {
                            if (!bid.isFailed && bid.ad != null && bid.ad !is MediationAdBid) {
                                if (result == null || !(result.priceInfo.cpm > bid.priceInfo.cpm)) {
                                    result = bid
                                }
                            }
                        }
                        // -10.0 lets any best bid win when no bid was found; otherwise the best
                        // bid replaces the result only at a strictly higher cpm.
                        val bidMinCPM = if (result == null) -10.0 else result.priceInfo.cpm
                        val info = loader.info.bestBid
                        if (info != null && bidMinCPM < info.priceInfo.cpm) {
                            result = info
                        }
                        // Yields null unless the chosen ad is a MediationScreenAd, and setContent
                        // runs only for a non-null result.
                        result?.getAdInternal() as? MediationScreenAd
                    }?.let {
                        setContent(it)
                    }
                }
            }
        }
        val handle = currentAd
        if (handle == null) {
            // NOT_READY when the network is up, otherwise NO_CONNECTION.
            reportShowFailure(if (SdkService.networkManager.isNetworkAvailable())
                AdError.NOT_READY else AdError.NO_CONNECTION, null)
            return
        }
        var view = handle
        // Marked as the on-screen controller before the type and record checks, so the failures
        // below are handled while this controller is current.
        currentAd2 = this
        if (view !is MediationScreenAd) {
            onAdFailedToShow(view, AdError(0, view::class.toString() + " must implement " + MediationScreenAd::class.simpleName))
            return
        }

        val pd = showRecord ?: run {
            onAdFailedToShow(view, AdError(0, "Invalid state, impression not created"))
            return
        }
        // Recorded before showScreen so other controllers measure the stale-ad timeout from this
        // attempt.
        lastShownAt = System.currentTimeMillis()
        if (DebugUnitLogger.isLoggable(this, Log.VERBOSE)) {
            DebugUnitLogger.log(this, view.sourceName + ": " + "Try show", Log.VERBOSE)
        }

        activityClass = SdkService.contextProvider.getActivityOrNull()?.javaClass
        activityClassCache = null

        try {
            // The listener is attached before showScreen so events raised during showing reach
            // this controller; any exception becomes a show failure.
            view.setListener(this)
            view.showScreen(this)
        } catch (t: Throwable) {
            onAdFailedToShow(view, LoadError("Show exception", t))
            return
        }

        // No show timeout is started when the first impression flag is already set
        if ((pd.flags and 1) == 1) return
        // Otherwise the break timeout uses screenad_break_dfs from the main source's parameters,
        // defaulting to 4000.
        ScreenAdTimeout.start((pd.mainSource.parameters as AbstractMediationParameters)
            .getIntParameter("screenad_break_dfs", 4000), 3, this)
    }

    /**
     * Shared by every screen controller: at most one controller is on screen through currentAd2,
     * and pendingJob is cancelled on show and on release.
     */
    companion object {
        var currentAd2: ScreenAdController? = null

        val loadCounter = AtomicLong()
        var pendingJob: CASJob? = null
    }
}
