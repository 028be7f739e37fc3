/*
 * Drives one ad request through loading, retrying and reporting. load() checks a time gate and
 * then either schedules a retry, posts a failure, or queues loadAd() on the CASHandler thread.
 * loadAd() checks the CAS ID and the app context, picks a mediation source through selectLoader(),
 * and hands the load to the format's AdFormatSettings. Results come back through the
 * MediationAdLoadCallback methods. A bid starts a second content load, a final ad reaches
 * onLoaded() through AdLoadedJob, and a failure may drop the chosen source and reload, schedule a
 * retry, or reach onLoadFailed(). The flags loading, loaded, loadJob and loadMode are the state
 * shared by all these paths.
 */
package com.velvovik.internal.content

import android.content.Context
import android.util.Log
import com.velvovik.internal.content.nativead.AdContentBase
import com.velvovik.internal.content.screen.RewardedLoader
import com.velvovik.internal.main.AdapterRegistry
import com.velvovik.internal.main.MainAdAdapter
import com.velvovik.internal.main.RemoteConfig
import com.velvovik.internal.mediation.InvalidAdapter
import com.velvovik.internal.mediation.MediationConfig
import com.velvovik.internal.mediation.MediationData
import com.velvovik.internal.services.AdResultTask
import com.velvovik.internal.services.AppServices
import com.velvovik.internal.services.saveBannerSizeUsage
import com.velvovik.internal.services.saveFormatUsage
import com.velvovik.mediation.debug
import com.velvovik.mediation.isDebugLogEnabled
import com.velvovik.mediation.api.MediationAdFactory
import com.velvovik.mediation.api.MediationAdLoadCallback
import com.velvovik.mediation.core.MediationAd
import com.velvovik.mediation.core.MediationAdBid
import com.velvovik.mediation.core.MediationAdLoader
import com.velvovik.mediation.core.MediationAdUnitRequest
import com.velvovik.mediation.core.MediationBannerAdRequest
import com.velvovik.sdk.AdFormat
import com.velvovik.sdk.base.CASHandler
import com.velvovik.sdk.base.CASJob
import com.cleversolutions.ads.AdError
import com.cleversolutions.ads.android.CAS
import java.lang.ref.WeakReference

/**
 * Subclasses must implement onLoaded and onLoadFailed, and may override findDirectLoader,
 * getTimeMillis and reportFailure to change how sources are picked, how delays are computed and
 * how results are reported.
 */
internal abstract class ContentAdLoader(context: Context?, @JvmField val request: AdContentBase) :
    MediationAdLoadCallback {
    /**
     * Holds the caller's context only until loadAd runs, which attaches it to AppServices while
     * init is pending and then sets this field to null.
     */
    @JvmField
    var context: Context? = context
    /**
     * Only ad-view formats get automatic retries, and only when the loading mode is not 5; this
     * flag decides whether the time gate and failures schedule a RetryLoadJob or report an error.
     */
    @JvmField
    var retryEnabled =
        request.format.isAdView() && CAS.settings.loadingMode != 5
    /**
     * Each scheduled reload adds one, and the reload delay is multiplied by it; errors 1 and 7
     * reset it to 0.
     */
    @JvmField
    var retryCount = 0
    /**
     * True from the start of loadAd until a final success or any failure; while it is set, loadAd
     * ignores new calls.
     */
    @JvmField
    var loading = false
    /**
     * Set only on a final ad; it stops loadAd, time-gated retries and scheduleReload.
     */
    @JvmField
    var loaded = false
    /**
     * Captured in onAdLoadBegin so that onAdLoadFailure can destroy it when it is also a
     * MediationAd.
     */
    @JvmField
    var loader: MediationAdLoader? = null
    /**
     * At most one pending job is kept; every new schedule cancels the previous one first.
     */
    @JvmField
    var loadJob: CASJob? = null
    /**
     * Stays true until selectLoader finds the main adapter initialized; while true, loadAd
     * attaches the context and reselects a source on every call, and reportLoadMode does nothing.
     */
    @JvmField
    var waitingInit = true
    // 0 - "M", 1 - "A", 2 - "R", 3 - "I"; 5 while the failure callback is running
    @JvmField
    var loadMode = 0

    override val logTag: String
        get() = request.format.label

    open fun getTimeMillis() = AppServices.timeMillis()

    open fun load(context: Context?, mode: Int) {
        // A load() call made from inside onLoadFailed sees mode 5 and is dropped; handleFailure
        // restores mode 0 once the callback returns.
        if (loadMode == 5) {
            debug(
                "Loading a new ad directly from the onAdFailedToLoad() callback is not supported. " +
                        "Please implement controlled retry logic to prevent continuous failed ad requests, " +
                        "especially in cases of poor or limited network connectivity.",
                Log.ERROR
            )
            return
        }
        loadMode = mode
        // A positive result means the gate is still closed. For example, a time value of 90000
        // gives a delay of 30000: with retries on, a RetryLoadJob runs in 30000 ms; without them,
        // 30000 / 60000 logs 0 minutes by integer division and AdError(11) is posted.
        var delay = getTimeMillis() - 60000
        if (delay > 0) {
            if (retryEnabled) {
                // An ad that is already loaded needs no retry, so nothing is scheduled.
                if (loaded)
                    return

                debug(this, "Wait of automatic load ad after $delay ms", Log.DEBUG)
                loadJob?.cancelJob()
                loadJob = CASHandler.post(delay, RetryLoadJob(WeakReference(this)))
                return
            }
            delay /= 60000
            debug(this, "Load ad will be available in $delay minutes", Log.DEBUG)
            postFailure(AdError(11))
            return
        }

        // Only a non-null context replaces the stored one, so load(null) keeps a context given
        // earlier.
        if (context != null) {
            this.context = context
        }
        debug(this, "Load ad instance [Mode $mode]", Log.DEBUG)
        postLoad()
    }

    /**
     * loadNow runs later on the CASHandler queue, not on the caller's stack; the failure path also
     * uses this to reload.
     */
    fun postLoad() {
        CASHandler.post { loadNow(this) }
    }

    open fun loadAd(format: AdFormat) {
        if (loading || loaded) {
            debug(this, "Loading Ad in progress, please wait for the load response", Log.DEBUG)
            return
        }
        // The empty-ID check comes before loading is set, so the error goes through the full
        // failure path without marking a load in progress.
        if (request.casId.isEmpty()){
            onAdLoadFailure(
                request,
                AdError(
                    10,
                    "The CAS ID cannot be empty. You can use `BuildConfig.APPLICATION_ID` " +
                    "to set CAS ID for your application or `CAS.TEST_ID` to test integration."
                )
            )
            return
        }
        loadJob?.cancelJob()
        loadJob = null
        loading = true
        // A format change discards the earlier mediation data and source, so the null check below
        // forces a new selection.
        if (request.format != format) {
            request.mediationData = null
            request.source = ""
            request.adFormat = format
        }

        val ctx = context
        // The context is attached only while init is pending, and is then cleared so this loader
        // no longer holds it.
        if (waitingInit && ctx != null) AppServices.attachContext(ctx)
        context = null
        if (AppServices.appInfo.context == null) {
            onAdLoadFailure(request, AdError("Application context not found"))
            return
        }
        val adapter = AdapterRegistry.getOrCreateAdapter(request.casId)
        // A new selection happens on every load while init is pending, or after a failure path has
        // cleared mediationData. Banner-size or format usage is saved first.
        if (waitingInit || request.mediationData == null) {
            if (format.isAdView() && request is MediationBannerAdRequest) {
                saveBannerSizeUsage(AppServices.preferences(), request)
            } else {
                AppServices.preferences().saveFormatUsage(format.bit, request.casId)
            }
            selectLoader(adapter)
        }

        // A missing start time only logs a warning; the load still goes ahead.
        if (adapter.config.startTime == 0L) {
            debug(AppServices, "Ad load was called before CAS SDK initialization started", Log.WARN)
        }
        // Per-format state is created lazily under format.value and kept on the adapter; startLoad
        // then drives the load with this loader as its callback.
        val adapterInfo = adapter.formatStates[format.value]
            ?: AdFormatSettings().also { adapter.formatStates[format.value] = it }
        adapterInfo.startLoad(this, adapter)
    }

    /**
     * Sends event 0 tagged with the format, or REWARDED for rewarded loaders, plus a load_mode
     * letter. Modes outside 0 to 3, such as 5, add no load_mode field, but the event still runs.
     */
    fun reportLoadMode(mainAdapter: MainAdAdapter) {
        if (waitingInit) return
        val trackingFormat = if (this is RewardedLoader) AdFormat.REWARDED else request.format
        val event = mainAdapter.initializer.collectors.getEvent(0)
        if (event != null) {
            event.appendFormat(trackingFormat)
            when (loadMode) {
                0 -> {
                    event.builder.name("load_mode")
                    event.builder.value("M")
                }
                1 -> {
                    event.builder.name("load_mode")
                    event.builder.value("A")
                }
                2 -> {
                    event.builder.name("load_mode")
                    event.builder.value("R")
                }
                3 -> {
                    event.builder.name("load_mode")
                    event.builder.value("I")
                }
            }
            event.run()
        }
    }

    /**
     * Falls back in this order: a core adapter, then a direct loader, then the default config on
     * the main adapter with source "Main". The direct branch does not change request.source.
     */
    open fun selectLoader(mainAdapter: MainAdAdapter) {
        waitingInit = !mainAdapter.isInitialized()
        if (waitingInit) {
            debug(this, "Ads has not been initialized yet", Log.DEBUG)
            request.mediationData = AdapterRegistry.defaultConfig
            request.adapter = mainAdapter
            request.source = "Main"
            return
        }
        // When a core config resolves to InvalidAdapter, that config is removed and selection runs
        // again, so the loop ends once selectCoreAdapter returns a usable adapter or null.
        while (true) {
            var selected = mainAdapter.initializer.selectCoreAdapter(request.format)
            if (selected == null) {
                selected = findDirectLoader(mainAdapter.initializer.settings)
                if (selected == null) {
                    request.mediationData = AdapterRegistry.defaultConfig
                    request.adapter = mainAdapter
                    request.source = "Main"
                    return
                }
                request.mediationData = selected
                request.adapter = selected.source.getAdapter(true)
                debug(this, "Select direct ${selected.source.name} loader", Log.VERBOSE)
                return
            }
            val adapter = selected.source.getAdapter(true)
            if (adapter === InvalidAdapter.instance) {
                debug(
                    "Ads configuration requires integration of ${selected.source.name} adapter " +
                            "version ${selected.source.version}. Please contact your account manager for support.",
                    Log.WARN
                )
                mainAdapter.initializer.removeConfiguration(request.format, selected)
                continue
            }
            debug(this, "Select core ${selected.source.name} loader", Log.DEBUG)
            // A usable core source records this CAS ID as firstCasId, clears source and marks the
            // format on the adapter's MediationConfig.
            AdapterRegistry.firstCasId = request.casId
            request.mediationData = selected
            request.adapter = adapter
            request.source = ""
            (adapter.config as MediationConfig).addFormatFlag(request.format, true)
            return
        }
    }

    /**
     * The base version offers no direct source, so selection goes straight to the "Main" default.
     */
    open fun findDirectLoader(config: RemoteConfig): MediationData? {
        return null
    }

    final override fun onAdLoadBegin(request: MediationAdUnitRequest, loader: MediationAdLoader?) {
        this.loader = loader
    }

    override fun onAdLoadSuccess(request: MediationAdUnitRequest, ad: MediationAd) {
        loadJob?.cancelJob()
        if (ad is MediationAdBid) {
            if (isDebugLogEnabled(this, Log.VERBOSE)) {
                debug(this, "${ad.sourceName}: Loaded bid, init load ad content", Log.VERBOSE)
            }

            (request as AdLoadRequest).prepareRequest(this.request)
            // The request is prepared from this loader's content, and this loader is passed again
            // as the callback, so the content result re-enters onAdLoadSuccess or onAdLoadFailure.
            // A throw becomes an AdErrorWithCause failure.
            val requestContent = MediationAdFactory.buildRequest(ad, this, request)
            try {
                ad.loadAdContent(requestContent, 0.0, 33)
            } catch (e: Throwable) {
                onAdLoadFailure(requestContent, AdErrorWithCause("Load ad content", e))
            }
            return
        }

        // A final ad clears the loader, sets the flags and reports success by calling
        // reportFailure with null.
        this.loader = null
        loaded = true
        loading = false
        reportFailure(null)
        // The clock value is used directly as the delay before AdLoadedJob runs on the main
        // thread; the job is kept in loadJob so it can be cancelled.
        val delay = getTimeMillis()
        if (delay > 0) {
            debug(this, "Wait of loaded callback after $delay ms", Log.DEBUG)
        }
        loadJob = CASHandler.main(delay, AdLoadedJob(WeakReference(this), ad))
    }

    /**
     * Callback from child class when loading the ad is completed successfully.
     */
    abstract fun onLoaded(ad: MediationAd)

    /**
     * Error codes pick the next step: a reload with a new source, a retry, or a report to the
     * subclass.
     */
    final override fun onAdLoadFailure(request: MediationAdUnitRequest, error: AdError) {
        debug(this, "Failed: $error", Log.WARN)
        loading = false
        // Code 8 keeps the loader; any other code destroys it when it is a MediationAd. An
        // AssertionError is rethrown and other throwables are only logged.
        if (error.code != 8) {
            try {
                (loader as? MediationAd)?.destroy()
            } catch (e: AssertionError){
                throw e
            } catch (e: Throwable) {
                debug(this, "On Destroy ad ${Log.getStackTraceString(e)}", Log.ERROR)
            }
            loader = null
        }
        loadJob?.cancelJob()
        loadJob = null
        // Error event 1 carries error_code, latency since the request began and the load_mode
        // letter, and runs on the work thread.
        val adapter = AdapterRegistry.findAdapter(request.casId)
        val eventError = adapter?.initializer?.collectors?.getEvent(1)
        if (adapter != null && eventError != null) {
            eventError.appendFormat(this.request.format)
            eventError.builder.name("error_code")
            eventError.builder.value(error.code)
            val latency = this.request.elapsedMillis()
            eventError.builder.name("latency")
            eventError.builder.value(latency)
            when (loadMode) {
                0 -> {
                    eventError.builder.name("load_mode")
                    eventError.builder.value("M")
                }
                1 -> {
                    eventError.builder.name("load_mode")
                    eventError.builder.value("A")
                }
                2 -> {
                    eventError.builder.name("load_mode")
                    eventError.builder.value("R")
                }
                3 -> {
                    eventError.builder.name("load_mode")
                    eventError.builder.value("I")
                }
            }
            CASHandler.work(eventError)
        }
        // A mask of 0 means the error goes to the subclass. Errors 10 from Core units give 4,
        // other codes give 8 when a bid response exists or 16 when the error has a cause.
        val resultMask = when (error.code) {
            1, 7 -> {
                retryCount = 0
                0
            }

            // With mediation data present, the source is cleared and notifyLoadFailed penalizes it
            // and reloads; the return skips retries and onLoadFailed.
            2, 6 -> {
                val failedData = (request as? AdLoadRequest)?.mediationData
                if (failedData != null) {
                    this.request.mediationData = null
                    this.request.adapter = null
                    this.request.bidResponse = null
                    val format = this.request.format
                    CASHandler.post { notifyLoadFailed(failedData, adapter, format, error, this) }
                    return
                }
                0
            }

            8, 9 -> 0

            10 -> {
                if (request.unitLabel.startsWith("Core")) 4
                else 0
            }
            else -> when {
                request.bidResponse != null -> 8
                error is AdErrorWithCause -> 16
                else -> 0
            }
        }

        val mediationData = (request as? AdLoadRequest)?.mediationData
        // A nonzero mask with known mediation data reports the result, clears the source and
        // reloads in mode 3, so a new source is picked without telling the subclass.
        if (resultMask != 0 && mediationData != null) {
            CASHandler.work(
                AdResultTask(
                    resultMask,
                    (request as AdLoadRequest).casId,
                    this.request.format,
                    mediationData,
                    error
                )
            )
            this.request.mediationData = null
            this.request.adapter = null
            this.request.bidResponse = null
            loadMode = 3
            postLoad()
            return
        }

        // The retry is scheduled before the failure is delivered, so the next load is already
        // queued when onLoadFailed runs.
        if (retryEnabled) scheduleReload()

        reportFailure(error)
        postFailure(error)
    }

    fun postFailure(error: AdError) {
        CASHandler.main { handleFailure(this, error) }
    }

    /**
     * The delay grows linearly; with the default reload_delay_sec of 6, the third retry waits 6 *
     * 1000 * 3 = 18000 ms. Retries stop once retryCount passes 50, which allows 51 in a row.
     */
    fun scheduleReload() {
        if (retryCount > 50 || loaded) return
        retryCount++
        val adapter = AdapterRegistry.findAdapter(request.casId)
        val config = adapter?.config
        val retryDelay =
            (config?.getIntParameter("reload_delay_sec", 6) ?: 6) * 1000 * retryCount
        if (!loaded) {
            debug(this, "Wait of automatic load ad after $retryDelay ms", Log.DEBUG)
            loadJob?.cancelJob()
            loadJob = CASHandler.post(retryDelay, RetryLoadJob(WeakReference(this)))
        }
    }

    /**
     * Callback from child class when loading the ad is completed with failure.
     */
    abstract fun onLoadFailed(error: AdError)

    open fun reportFailure(error: AdError?) {
        request.notifyLoadResult(this, error)
    }

    companion object {
        /**
         * Always loads with the request's current format, so a queued load never changes the
         * format.
         */
        @JvmStatic
        fun loadNow(contentLoader: ContentAdLoader) {
            contentLoader.loadAd(contentLoader.request.format)
        }

        /**
         * Core-labelled data has its configuration removed; other data penalizes matching units in
         * the format's bidding and waterfall lists, unless the source id is 0. It then reloads in
         * mode 3 right away on the handler thread.
         */
        @JvmStatic
        fun notifyLoadFailed(
            mediationData: MediationData,
            adapter: MainAdAdapter?,
            format: AdFormat,
            error: AdError,
            contentLoader: ContentAdLoader
        ) {
            if (mediationData.label.startsWith("Core")) {
                adapter?.initializer?.removeConfiguration(format, mediationData)
            } else if (adapter != null) {
                adapter.loaders[format.value]?.let {
                    val bid = mediationData.source.id
                    if (bid != 0) {
                        it.penalizeUnits(it.bidding, bid, error)
                        it.penalizeUnits(it.waterfall, bid, error)
                    }
                }
            }
            contentLoader.loadMode = 3
            contentLoader.loadAd(format)
        }

        /**
         * Mode 5 blocks load() while onLoadFailed runs, and throwables other than AssertionError
         * are logged. Mode 0 is restored only if the callback left it at 5.
         */
        @JvmStatic
        fun handleFailure(contentLoader: ContentAdLoader, error: AdError) {
            contentLoader.loadMode = 5
            try {
                contentLoader.onLoadFailed(error)
            } catch (e: AssertionError) {
                throw e
            } catch (e: Throwable) {
                debug(
                    contentLoader,
                    "On Ad Failed ${Log.getStackTraceString(e)}",
                    Log.ERROR
                )
            }
            if (contentLoader.loadMode == 5)
                contentLoader.loadMode = 0
        }
    }

}
