/*
 * Drives one ad request through loading: it picks a mediation unit and loader for the request,
 * then hands the handler to a per-format LoadQueue kept on the main adapter, which reports back
 * through the MediationAdLoadCallback methods. startLoad either defers or rejects the load while
 * more than a minute of ad-free time remains, or posts loadAd onto the CASHandler. A bid result is
 * continued into a content load, while any other success marks the handler loaded and posts
 * onLoaded after the cooldown. A failure writes a stats event and may drop the failing unit and
 * reload at once; otherwise it may schedule a timed retry and then reports to onLoadFailed. The
 * flags loading, loaded and retryCount, together with loadJob, are state shared by all these
 * paths.
 */
package com.velvovik.internal.content

import android.content.Context
import android.util.Log
import com.velvovik.internal.content.nativead.AdContentBase
import com.velvovik.internal.main.MainAdAdapter
import com.velvovik.internal.main.MainRegistry
import com.velvovik.internal.main.RemoteAdsConfig
import com.velvovik.internal.mediation.EmptyAdapter
import com.velvovik.internal.mediation.MediationConfig
import com.velvovik.internal.mediation.MediationUnit
import com.velvovik.internal.services.AdPreferences
import com.velvovik.internal.services.AdResultTask
import com.velvovik.internal.services.SdkService
import com.velvovik.mediation.DebugUnitLogger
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
 * Subclasses supply onLoaded and onLoadFailed and may override findLoader and getCooldownMillis;
 * context is kept only until loadAd passes it to SdkService.
 */
internal abstract class AdLoadHandler(
    var context: Context?,
    val request: AdContentBase
) : MediationAdLoadCallback {

    /**
     * Counts timed reload attempts; scheduleReload stops once it passes 50, and failure codes 1
     * and 7 reset it to 0.
     */
    var retryCount = 0
    /**
     * True from the start of loadAd until a failure or a non-bid success; while set, further
     * loadAd calls only log.
     */
    var loading = false
    /**
     * Starts true so the first loadAd hands over the context and selects a loader; selectLoader
     * recomputes it from the adapter's init state.
     */
    var loaderWaitingForInit = true

    /**
     * Set only by a non-bid success; it blocks new loads and any scheduled reloads.
     */
    var loaded = false
    /**
     * Mode given to startLoad, set to 3 for internal reloads; failure stats map 0 to 3 onto the
     * letters M, A, R and I.
     */
    var loadingSource = 0
    /**
     * Holds the single pending delayed task, either a retry or the loaded callback; it is
     * cancelled before being replaced.
     */
    var loadJob: CASJob? = null

    var currentLoader: MediationAdLoader? = null
    /**
     * Only ad view formats use timed retries, and only when the loading mode is not 5; other
     * formats report the failure instead.
     */
    var reloadOnTimer = request.format.isAdView
            && CAS.settings.loadingMode != 5

    /**
     * Schedules the next automatic load attempt.
     * The delay grows with each attempt.
     */
    fun scheduleReload() {
        val attempt = retryCount
        if (attempt > 50 || loaded) return
        retryCount = attempt + 1
        // The delay grows linearly: with the default 6 seconds, the third attempt waits 6 * 1000 *
        // 3 = 18000 ms.
        val delayMillis = (MainRegistry.findAdapter(request.casId)?.config
            ?.getIntParameter("reload_delay_sec", 6) ?: 6) * 1000 * retryCount
        if (loaded) return

        DebugUnitLogger.log(this,
            "Wait of automatic load ad after $delayMillis ms", Log.DEBUG)
        loadJob?.cancelJob()
        // DelayedLoad gets a weak reference, so a pending retry does not keep the handler alive.
        loadJob = CASHandler.post(delayMillis, DelayedLoad(WeakReference(this)))
    }

    override fun getLogTag(): String = request.format.label

    open fun getCooldownMillis() = SdkService.instance.adFreeRemaining

    open fun startLoad(context: Context?, mode: Int) {
        val adFreeRemaining = getCooldownMillis()
        loadingSource = mode
        // Example: with 180000 ms remaining, an ad view reloads after 120000 ms, while other
        // formats fail with code 11 and log 2 minutes; 60000 ms or less proceeds to load.
        if (adFreeRemaining > 60000) {
            if (reloadOnTimer) {
                val delayMillis = adFreeRemaining - 60000
                if (loaded) return

                DebugUnitLogger.log(this,
                    "Wait of automatic load ad after $delayMillis ms", Log.DEBUG)
                loadJob?.cancelJob()
                loadJob = CASHandler.post(delayMillis, DelayedLoad(WeakReference(this)))
            } else {
                DebugUnitLogger.log(this,
                    "Load ad will be available " +
                            "in ${(adFreeRemaining - 60000) / 60000} minutes", Log.DEBUG)
                postFailure(AdError(11))
            }
            return
        } else if (context != null) {
            this.context = context
        }
        DebugUnitLogger.log(this, "Load ad instance [Mode $mode]", Log.DEBUG)
        scheduleLoad()
    }

    fun scheduleLoad() {
        // Posting defers loadAd onto the CASHandler instead of running it on the caller's thread.
        CASHandler.post { loadRequestedFormat(this) }
    }

    private companion object {
        fun loadRequestedFormat(handler: AdLoadHandler) {
            handler.loadAd(handler.request.format)
        }

        /**
         * Runs in a CASHandler post from onAdLoadFailure after the request's unit was cleared. A
         * Core unit is reported through onCoreFailed; otherwise the error is recorded in both the
         * current and the total stats for the format when the unit's network id is nonzero. It
         * then reloads with source 3.
         */
        fun onCoreUnitFailed(
            unit: MediationUnit,
            adapter: MainAdAdapter?,
            format: AdFormat,
            error: AdError,
            handler: AdLoadHandler
        ) {
            if (unit.label.startsWith("Core")) {
                adapter?.services?.onCoreFailed(format, unit)
            } else if (adapter != null) {
                val stats = adapter.loadStats[format.value]
                if (stats != null) {
                    val networkId = unit.network.id
                    if (networkId != 0) {
                        stats.recordError(stats.current, networkId, error)
                        stats.recordError(stats.total, networkId, error)
                    }
                }
            }
            handler.loadingSource = 3
            handler.loadAd(format)
        }
    }

    open fun loadAd(format: AdFormat) {
        // Repeated calls during a load, or after one succeeded, only log; the CAS ID check comes
        // next and fails through onAdLoadFailure.
        if (loading || loaded) {
            DebugUnitLogger.log(this, "Loading Ad in progress, " +
                    "please wait for the load response", Log.DEBUG)
            return
        } else if (request.casId.isEmpty()) {
            onAdLoadFailure(request, AdError(10,
                "The CAS ID cannot be empty. You can use `BuildConfig.APPLICATION_ID` " +
                        "to set CAS ID for your application or `CAS.TEST_ID` to test integration."
            ))
            return
        }
        // A real load starts now, so any pending retry is dropped.
        loadJob?.cancelJob()
        loadJob = null
        loading = true
        request.format = format

        val context = context
        // The context is handed to SdkService once and then cleared so the handler no longer holds
        // it.
        if (loaderWaitingForInit && context != null) {
            SdkService.instance.applyContext(context)
            this.context = null
        }
        val sdk = SdkService.instance
        if (SdkService.appContext.get() == null) {
            onAdLoadFailure(request, AdError("Application context not found"))
            return
        }
        val adapter = MainRegistry.getAdapter(request.casId)
        // A loader is chosen again while initialization is pending or after a failure cleared the
        // unit, and the request's format or banner flags are saved to preferences first.
        if (loaderWaitingForInit || request.mediationUnit == null) {
            if (format.isAdView && request is MediationBannerAdRequest) {
                // Size kind flags combined with the size id flag
                val adSize = request.adSize
                val adSizeId = request.adSizeId
                // Example: an inline size with adSizeId 3 saves 48 or 0 = 48, and an adaptive size
                // with adSizeId 1 saves 8 or 2 = 10.
                var sizeFlags = 0
                if (adSize.isAdaptive) {
                    sizeFlags = 8
                } else if (adSize.isInline) {
                    sizeFlags = if (adSizeId == 3) 48 else 32
                }
                val idFlags = when (adSizeId) {
                    0 -> 1
                    1 -> 2
                    2 -> 4
                    else -> 0
                }
                AdPreferences.saveBannerFlags(SdkService.preferences,
                    sizeFlags or idFlags, request.casId)
            } else {
                AdPreferences.saveFormatBit(SdkService.preferences, format.bit, request.casId)
            }
            selectLoader(adapter)
        }

        val config = adapter.adSettings
        if (config == null) {
            DebugUnitLogger.log(sdk, "Ad load was called before CAS SDK initialization started", Log.WARN)
        }
        val formatConfig = adapter.formatConfigs
        // All ad view formats share queue slot 0; other formats use their value as the index, and
        // the queue is created on first use.
        val configIndex = if (request.format.isAdView) 0 else request.format.value
        var loadQueue = formatConfig[configIndex]
        if (loadQueue == null) {
            loadQueue = LoadQueue()
            formatConfig[configIndex] = loadQueue
        }
        loadQueue.load(this, adapter)
    }

    open fun selectLoader(mainAdapter: MainAdAdapter) {
        // Before initialization the main unit and adapter are used, and since the flag stays true
        // the next loadAd selects again.
        loaderWaitingForInit = !mainAdapter.isInitialized()
        if (loaderWaitingForInit) {
            DebugUnitLogger.log(this, "Ads has not been initialized yet", Log.DEBUG)
            request.mediationUnit = MainRegistry.getMainUnit()
            request.adapter = mainAdapter
            request.sourceName = "Main"
            return
        }
        // Each pass asks for a core provider for the format; a provider whose adapter is missing
        // is reported through onCoreFailed and the loop asks again, ending when none is returned.
        start@while (true) {
            val services = mainAdapter.services
            val unit = services.getCoreProvider(request.format)
            if (unit == null) {
                break
            }
            val network = unit.network
            val loader = network.loadAdapter(true)
            if (loader == EmptyAdapter.instance) {
                DebugUnitLogger.log(this,
                    "Ads configuration requires integration of ${network.name} " +
                            "adapter version ${network.version}. " +
                            "Please contact your account manager for support.", Log.WARN)
                mainAdapter.services.onCoreFailed(request.format, unit)
                continue@start
            }
            DebugUnitLogger.log(this, "Select core ${network.name} loader", Log.DEBUG)
            MainRegistry.currentCasId = request.casId
            request.mediationUnit = unit
            request.adapter = loader
            request.sourceName = ""
            (loader.config as MediationConfig).activate(true)
            return
        }
        // With no usable core provider, findLoader may name a direct unit, and null falls back to
        // the main adapter.
        val customProvider = findLoader(mainAdapter.services.remoteConfig)
        if (customProvider != null) {
            request.mediationUnit = customProvider
            val network = customProvider.network
            request.adapter = network.loadAdapter(true)
            DebugUnitLogger.log(this, "Select direct ${network.name} loader", Log.VERBOSE)
        } else {
            request.mediationUnit = MainRegistry.getMainUnit()
            request.adapter = mainAdapter
            request.sourceName = "Main"
        }
    }

    /**
     * Select a unit to perform [request] when no core provider is available.
     *
     * Only called when SDK has been initialized.
     *
     * @return instance of [MediationUnit]
     * or null to use the main adapter
     */
    open fun findLoader(config: RemoteAdsConfig): MediationUnit? {
        // The default never supplies a direct unit, so the main adapter is used.
        return null
    }

    final override fun onAdLoadBegin(request: MediationAdUnitRequest, loader: MediationAdLoader) {
        // Remembered so that a failure other than code 8 can destroy it when it is a MediationAd.
        this.currentLoader = loader
    }

    override fun onAdLoadSuccess(request: MediationAdUnitRequest, ad: MediationAd) {
        loadJob?.cancelJob()
        // A bid is not yet the final ad: its content request uses this handler as callback, so the
        // result comes back here. A thrown error becomes a LoadError.
        if (ad is MediationAdBid) {
            if (DebugUnitLogger.isLoggable(this, Log.VERBOSE)) {
                DebugUnitLogger.log(this,
                    "${ad.sourceName}: " +
                            "Loaded bid, init load ad content", Log.VERBOSE)
            }
            (request as AdContentRequest).loadAdFor(this.request)
            val adContentRequest = MediationAdFactory.buildRequest(ad, this, request)
            try {
                ad.loadAdContent(adContentRequest, 0.0, 33)
            } catch (ex: Throwable) {
                onAdLoadFailure(adContentRequest, LoadError("Load ad content", ex))
            }
            return
        }
        currentLoader = null
        // Clearing loading and reporting a null error marks the request as successful before the
        // user callback.
        loaded = true
        loading = false
        reportError(null)

        // Delay the loaded callback until the cooldown ends
        val callbackDelayMillis = getCooldownMillis()
        if (callbackDelayMillis > 0) {
            DebugUnitLogger.log(this,
                "Wait of loaded callback after $callbackDelayMillis ms", Log.DEBUG)
        }
        // With no cooldown left the delay is 0; the task holds a weak reference and is kept in
        // loadJob so it can be cancelled.
        loadJob = CASHandler.main(callbackDelayMillis, LoadedCallbackTask(WeakReference(this), ad))
    }

    abstract fun onLoaded(ad: MediationAd)

    final override fun onAdLoadFailure(request: MediationAdUnitRequest, error: AdError) {
        DebugUnitLogger.log(this, "Failed: $error", Log.WARN)
        loading = false
        // For code 8 the current loader is kept and not destroyed.
        if (error.code != 8) {
            try {
                (currentLoader as? MediationAd)?.destroy()
            } catch (ex: Throwable) {
                DebugUnitLogger.log(this, "On Destroy ad ${Log.getStackTraceString(ex)}", Log.ERROR)
            }
            currentLoader = null
        }
        loadJob?.cancelJob()
        loadJob = null

        val adapter = MainRegistry.findAdapter(request.casId)
        if (adapter != null) {
            val tracker = adapter.services.tracker
            // The stats event is written only when the tracker provides one, and it is processed
            // on the work queue.
            val statsConsumer = tracker.eventFor(1)
            if (statsConsumer != null) {
                statsConsumer.writeFormat(this.request.format)
                statsConsumer.writer.setName("error_code").setValue(error.code)
                statsConsumer.writer.setName("latency").setValue(this.request.elapsedTime)
                val value = when (loadingSource) {
                    0 -> "M"
                    1 -> "A"
                    2 -> "R"
                    3 -> "I"
                    else -> null
                }
                if (value != null) {
                    statsConsumer.writer.setName("load_mode").setText(value)
                }
                CASHandler.work(statsConsumer)
            }
        }
        var adResultType = 0
        when (error.code) {
            1, 7 -> retryCount = 0
            // For codes 2 and 6 with a known unit, the request's unit, adapter and bid are cleared
            // so the next loadAd selects again; returning here skips the user failure callback.
            2, 6 -> {
                val unit = if (request is AdContentRequest) request.mediationUnit
                else null
                if (unit != null) {
                    this.request.mediationUnit = null
                    this.request.adapter = null
                    this.request.bidResponse = null
                    val format = this.request.format
                    CASHandler.post { onCoreUnitFailed(unit, adapter, format, error, this) }
                    return
                }
            }
            8, 9 -> {}
            10 -> {
                if (request.unitLabel.startsWith("Core")) {
                    adResultType = 4
                }
            }
            else -> {
                // Other codes give result type 8 when a bid response exists, 16 for a LoadError,
                // and otherwise 0, which reports the failure normally.
                adResultType = if (request.bidResponse != null) {
                    8
                } else {
                    if (error is LoadError) 16
                    else 0
                }
            }
        }

        // A nonzero result type with a known unit posts an AdResultTask, clears the selection and
        // reloads at once with source 3, without notifying the subclass.
        if (adResultType != 0) {
            val priority = if (request is AdContentRequest) request.mediationUnit
            else null
            if (priority != null) {
                val casId = (request as AdContentRequest).casId
                val result = AdResultTask(
                    adResultType, casId, this.request.format, priority, error)
                CASHandler.work(result)
                this.request.mediationUnit = null
                this.request.adapter = null
                this.request.bidResponse = null
                loadingSource = 3
                scheduleLoad()
                return
            }
        }
        // Otherwise ad views get a timed retry, and the error is recorded and delivered to
        // onLoadFailed.
        if (reloadOnTimer) {
            scheduleReload()
        }
        reportError(error)
        postFailure(error)
    }

    fun postFailure(error: AdError) {
        // onLoadFailed runs on the main thread, and any exception from it is logged instead of
        // being rethrown.
        CASHandler.main {
            try {
                onLoadFailed(error)
            } catch (ex: Throwable) {
                DebugUnitLogger.log(this,
                    "On Ad Failed ${Log.getStackTraceString(ex)}", Log.ERROR)
            }
        }
    }

    abstract fun onLoadFailed(error: AdError)

    open fun reportError(error: AdError?) {
        // Passes the error to the request, where null marks a successful load.
        request.reportError(error)
    }
}
