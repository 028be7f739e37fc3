/*
 * Drives one ad unit request through adapter setup, optional bid-signal collection, ad loading and
 * result delivery. initAdapter resolves the adapter and unit id, then starts an init request that
 * reports back through onInitAdSuccess or onInitAdFailure. On success the request collects signals
 * if a signal callback is set, and otherwise calls loadAd. loadAd schedules loadAgent, which runs
 * the loader that createLoader returns. Results end in onAdLoaded, onSuccess or onFailure, which
 * clear the weakly held callback, except on error code 8, so later results find no callback.
 * Parameter access is guarded by lock, and both callbacks are stored as WeakReference.
 */
package com.velvovik.internal.content

import android.content.ActivityNotFoundException
import android.util.Log
import com.velvovik.internal.AdapterHolder
import com.velvovik.internal.content.nativead.AdContentBase
import com.velvovik.internal.http.HttpCallTask
import com.velvovik.internal.http.HttpUtils
import com.velvovik.internal.main.MainAdAdapter
import com.velvovik.internal.main.MainRegistry
import com.velvovik.internal.mediation.AdNetworkInfo
import com.velvovik.internal.mediation.EmptyAdapter
import com.velvovik.internal.mediation.MediationConfig
import com.velvovik.internal.services.SdkService
import com.velvovik.mediation.DebugUnitLogger
import com.velvovik.mediation.MediationAdapter
import com.velvovik.mediation.MediationAgent
import com.velvovik.mediation.api.MediationAdLoadCallback
import com.velvovik.mediation.api.MediationAdSignalCallback
import com.velvovik.mediation.api.MediationInitAdCallback
import com.velvovik.mediation.core.MediationAd
import com.velvovik.mediation.core.MediationAdBid
import com.velvovik.mediation.core.MediationAdContentRequest
import com.velvovik.mediation.core.MediationAdLoader
import com.velvovik.mediation.core.MediationAdLoaderUI
import com.velvovik.mediation.core.MediationAdLoaderWork
import com.velvovik.mediation.core.MediationAdSignalRequest
import com.velvovik.mediation.core.MediationAdUnitRequest
import com.velvovik.mediation.core.MediationAdapterBase
import com.velvovik.mediation.core.MediationAppOpenAdRequest
import com.velvovik.mediation.core.MediationBannerAdRequest
import com.velvovik.mediation.core.MediationInterstitialAdRequest
import com.velvovik.mediation.core.MediationMutableAdUnitRequest
import com.velvovik.mediation.core.MediationNativeAdRequest
import com.velvovik.mediation.core.MediationRewardedAdRequest
import com.velvovik.mediation.core.MediationScreenAdRequest
import com.velvovik.sdk.AdFormat
import com.velvovik.sdk.base.CASHandler
import com.cleversolutions.ads.AdError
import com.cleversolutions.ads.AdSize
import java.lang.ref.WeakReference
import okhttp3.Request

/**
 * Abstract base for a single request. format is a var because tryApplyUnitId can switch it to
 * NATIVE once a native-specific unit id is found.
 */
abstract class AdContentRequest(
    final override var format: AdFormat,
    casId: String
) : AbstractCasRequest(casId), MediationAdUnitRequest, MediationInitAdCallback,
    MediationAdSignalRequest, MediationMutableAdUnitRequest, MediationAdContentRequest {

    @JvmField
    var adapter: MediationAdapterBase? = null
    /**
     * The ref in each holder is a WeakReference, wrapped and unwrapped by the accessors below. A
     * callback that nothing else keeps alive can be collected and then reads as null, which the
     * load and signal paths treat as a completed request.
     */
    val loadCallbackRef = AdapterHolder<MediationAdLoadCallback>(null)
    val signalCallbackRef = AdapterHolder<MediationAdSignalCallback>(null)
    /**
     * Used as the fallback cost per mille in onAdLoaded and copied into native content.
     */
    final override var floor = 0.0
    /**
     * When non-null, createLoader skips the agent path and onAdLoaded sets revenue precision 1
     * instead of 2.
     */
    final override var bidResponse: String? = null

    /**
     * Empty means unresolved. initAdapter fills it, and getUnitId returns it only for key "id".
     */
    final override var unitId: String = ""

    final override val logTag: String
        get() = loadCallback?.logTag
            ?: "${format.label} > ${adapter?.logTag ?: "(Adapter not set)"}"

    abstract fun loadAdFor(request: AdContentRequest)

    open fun isRequestCompatible(request: AdContentRequest) = true

    var loadCallback: MediationAdLoadCallback?
        get() = loadCallbackRef.ref?.get()
        set(value) {
            // Null clears the holder rather than wrapping a null referent.
            loadCallbackRef.ref = if (value != null) WeakReference(value) else null
        }

    var signalCallback: MediationAdSignalCallback?
        get() = signalCallbackRef.ref?.get()
        set(value) {
            signalCallbackRef.ref = if (value != null) WeakReference(value) else null
        }

    /**
     * Returns early after any failure has already been reported through onFailure. Completion
     * arrives asynchronously because this request is passed as the init callback.
     */
    fun initAdapter() {
        val local = getAdapter() ?: return

        // Check if Unit Id available
        if (unitId.isEmpty()) {
            // Sources in the listed set need no id key and take the unit label. For example,
            // source 7 sets unitId from getUnitLabel(), while source 3 must find key "id".
            val networkId = local.config.sourceId
            val requiredIdKey = when (networkId) {
                2, 7, 13, 26, 31, 33 -> null
                else -> "id"
            }
            if (requiredIdKey == null) {
                unitId = getUnitLabel()
            } else {
                // A secondary key is tried before "id". For example, source 4 tries "PlacementID"
                // first, and if that yields nothing it tries "id". The failure message names the
                // secondary key when there is one.
                val secondaryKey = when (networkId) {
                    0 -> "AdUnit"
                    1, 4, 10 -> "PlacementID"
                    5 -> "zoneID"
                    else -> null
                }
                if ((secondaryKey == null || !tryApplyUnitId(local.config, secondaryKey))
                    && !tryApplyUnitId(local.config, requiredIdKey)) {
                    onFailure(AdError(10, "Required ${format.label} Unit Id not set for key '${secondaryKey ?: requiredIdKey}'"))
                    return
                }
            }
        }

        try {
            // A null request ends silently, without calling onFailure.
            val request = local.config.createRequest(casId, this) ?: return
            val config = local.config
            // An existing unit on the config is kept. Only an unset one is filled from this
            // request.
            if (config.mediationUnit == null) {
                config.mediationUnit = mediationUnit
            }

            // Uses the same lock that guards parameters everywhere else in this class, so the map
            // is not changed while it is being copied.
            synchronized(lock) {
                parameters?.forEach { (key, value) -> request.setParameter(key, value) }
            }
            // Called last so every parameter is already on the request when initialization begins.
            request.initialize()
        } catch (e: Throwable) {
            // Catches Throwable, so Errors as well as Exceptions become a LoadError instead of
            // escaping.
            onFailure(LoadError("Initialize adapter exception", e))
        }
    }

    /**
     * Fills an empty unit id, and replaces source id 33 with the unit's network id or else the
     * adapter config's id. If neither exists, 33 is left unchanged.
     */
    fun applyAdDefaults(ad: MediationAd) {
        if (ad.unitId.isEmpty()) {
            ad.unitId = unitId
        }
        if (ad.sourceId == 33) {
            ad.sourceId = mediationUnit?.network?.networkId
                ?: adapter?.config?.sourceId ?: return
        }
    }

    /**
     * Source 33 switches to the core unit and the adapter registered for casId, with unitId
     * "Core". Any other value rebuilds the adapter only when it is missing or its source differs.
     * mediationUnit is cleared at the same time, so its parameters stop shadowing the request's
     * own in getParameter.
     */
    final override fun setSourceId(value: Int) {
        if (value == 33) {
            mediationUnit = MainRegistry.coreUnit
            adapter = MainRegistry.findAdapter(casId)
            unitId = "Core"
            return
        }
        val localConfig = adapter?.config
        if (adapter == null || localConfig == null || localConfig.sourceId != value) {
            mediationUnit = null
            adapter = AdNetworkInfo.find(value).createAdapter(true)
        }
    }

    /**
     * For a format field F and key "zone", this reads "F_zone", or "F_zonemrec" for a medium
     * rectangle when mrecSuffix is set and MRECs are not shared. An empty value counts as missing.
     * When required, the value also reports code 10, but it still returns null.
     */
    final override fun getUnitId(key: String, required: Boolean, mrecSuffix: Boolean): String? {
        if (unitId.isNotEmpty() && key == "id") {
            return unitId
        }

        var valueKey = "${format.field}_$key"
        if (mrecSuffix && !MainRegistry.sharedMrec && format == AdFormat.MEDIUM_RECTANGLE) {
            valueKey += "mrec"
        }
        val value = getStrParameter(valueKey)
        if (value?.isNotEmpty() == true) {
            return value
        }
        if (required) {
            onFailure(AdError(10, "Required ${format.label} Unit Id not set for key '$key'"))
        }
        return null
    }

    /**
     * Unit-level parameters shadow parameters set on the request itself.
     */
    final override fun getParameter(key: String): Any? {
        var value = mediationUnit?.getParameter(key)
        if (value == null) {
            value = super.getParameter(key)
        }
        return value
    }

    /**
     * These are unchecked casts, so they throw ClassCastException if the concrete subclass does
     * not implement the target interface.
     */
    final override fun forBannerAd() = this as MediationBannerAdRequest

    final override fun forScreenAd() = this as MediationScreenAdRequest

    final override fun forNativeAd() = this as MediationNativeAdRequest

    /**
     * Returns the cached adapter, or creates one from the unit's network. A missing unit or
     * network fails with LoadError, and the EmptyAdapter sentinel fails with code 7. Callers only
     * need to return on null because the failure is already reported.
     */
    fun getAdapter(): MediationAdapterBase? {
        adapter?.let { return it }
        val internalAdapter = mediationUnit?.network?.createAdapter(true)
        if (internalAdapter == null) {
            onFailure(LoadError("Not set required info to load ad", Error()))
            return null
        }
        if (internalAdapter === EmptyAdapter.instance) {
            onFailure(AdError(7))
            return null
        }
        adapter = internalAdapter
        return internalAdapter
    }

    final override fun onInitAdFailure(error: AdError) {
        onFailure(error)
    }

    /**
     * Whether a signal callback is set decides between signal collection and content loading.
     */
    final override fun onInitAdSuccess() {
        val callbackSignal = signalCallback
        if (callbackSignal != null) {
            collectSignals(callbackSignal)
        } else {
            loadAdContent()
        }
    }

    final override fun initAndCollectSignals(callback: MediationAdSignalCallback) {
        signalCallback = callback
        initAdapter()
    }

    /**
     * The callback is set before getAdapter so that a failure inside getAdapter reaches the signal
     * callback rather than the load path.
     */
    final override fun collectSignals(callback: MediationAdSignalCallback) {
        signalCallback = callback
        val local = getAdapter() ?: return
        val operation = Runnable {
            // Set again when the operation runs, because a completion between scheduling and
            // running may have cleared it.
            signalCallback = callback
            timestamp = System.currentTimeMillis()
            if (DebugUnitLogger.isLoggable(this, Log.DEBUG)) {
                DebugUnitLogger.log(this, "Collect signals [$unitId; ${if (CASHandler.isMainThread()) "UI" else "BG"}]", Log.DEBUG)
            }

            try {
                local.collectSignals(this)

                // Signals still pending: wait for them with a timeout
                if (signalCallback != null) {
                    // If the adapter did not finish synchronously, this request is posted itself
                    // with a 3000 ms delay. cancelJob first drops any earlier job, and onSuccess
                    // cancels this one.
                    cancelJob()
                    CASHandler.post(3000, this)
                }
            } catch (e: ActivityNotFoundException) {
                onFailure(AdError(0, "Required context (Activity) not found"))
            } catch (e: Throwable) {
                onFailure(LoadError("Collect signals exception", e))
            }
        }
        // in_ui_signals defaults to 1 for source 10 and 0 otherwise. The value 1 runs collection
        // on the main thread, and anything else posts it.
        if (local.config.getIntParameter("in_ui_signals", if (local.config.sourceId == 10) 1 else 0) == 1) {
            CASHandler.main(operation)
        } else {
            CASHandler.post(operation)
        }
    }

    /**
     * The callback is cleared before it is invoked, so a second result only logs a warning.
     * Exceptions thrown by the callback are logged and not propagated.
     */
    final override fun onSuccess(signalsData: String) {
        cancelJob()
        val callback = signalCallback
        if (callback != null) {
            signalCallback = null
            if (DebugUnitLogger.isLoggable(this, Log.DEBUG)) {
                DebugUnitLogger.log(this, "Signals [${getElapsedTime()} ms]: ${signalsData.replace('\n', ' ')}", Log.DEBUG)
            }
            try {
                callback.onSignalAdSuccess(signalsData)
            } catch (e: Throwable) {
                DebugUnitLogger.log(this, "Signal success ${Log.getStackTraceString(e)}", Log.ERROR)
            }
        } else {
            DebugUnitLogger.log(this, "Collect signals success but callback is not set", Log.WARN)
        }
    }

    /**
     * The signal path takes priority. When a signal callback is set, only it is notified, and the
     * load callback is untouched.
     */
    final override fun onFailure(error: AdError) {
        val callbackSignal = signalCallback
        if (callbackSignal != null) {
            super.onFailure(error)
            signalCallback = null
            try {
                callbackSignal.onSignalAdFailure(error)
            } catch (e: Throwable) {
                DebugUnitLogger.log(this, "Signal failure ${Log.getStackTraceString(e)}", Log.ERROR)
            }
            return
        }

        super.onFailure(error)
        val callback = loadCallback
        if (callback == null) {
            DebugUnitLogger.log(this, "Ad load failure after request completed", Log.ERROR)
            // No load callback means the result is recorded in the format's LoadQueue through
            // reportError instead.
            reportError(null)
            return
        }

        var errorInternal = error
        // Code 8 keeps the load callback, so a later result can still be delivered to it.
        if (errorInternal.code != 8) {
            loadCallback = null
        }
        // removeParameter consumes the URL, so the loss notice is sent at most once. It is skipped
        // while the URL still holds the unreplaced auction-loss macro. run() executes the call on
        // the current thread.
        removeParameter("cas_loss_url")?.toString()?.let { notificationUrl ->
            if (!notificationUrl.contains("\${AUCTION_LOSS}")) {
                DebugUnitLogger.log(this, "Loss notice on load content failed", Log.VERBOSE)
                HttpCallTask(HttpUtils.addUserAgent(Request.Builder().url(notificationUrl)), this).run()
            }
        }
        try {
            val unit = mediationUnit
            // Code 10 messages are rewritten to name the network, except for source 33 or units
            // whose name starts with "Core".
            if (errorInternal.code == 10 && unit != null) {
                if (unit.network.networkId != 33 && !unit.unitName.startsWith("Core")) {
                    errorInternal = AdError(
                        10,
                        "Invalid configuration ${unit.network.networkName}: " +
                                "${errorInternal.message} Please contact support with CAS ID for assistance."
                    )
                }
            }
            callback.onAdLoadFailure(this, errorInternal)
        } catch (e: Throwable) {
            DebugUnitLogger.log(this, "Load failure ${Log.getStackTraceString(e)}", Log.ERROR)
        }
    }

    final override fun initAndLoadAd(callback: MediationAdLoadCallback) {
        loadCallback = callback
        initAdapter()
    }

    /**
     * Entered from onInitAdSuccess. A callback that has been collected since init began ends the
     * request in the LoadQueue.
     */
    final override fun loadAdContent() {
        val callback = loadCallback
        if (callback == null) {
            DebugUnitLogger.log(this, "Callback lost due loading process", Log.ERROR)
            reportError(null)
        } else {
            loadAd(callback)
        }
    }

    final override fun loadAd(callback: MediationAdLoadCallback) {
        loadCallback = callback
        val local = adapter
        if (local == null) {
            onFailure(LoadError("Not set required info to load ad", Error()))
        } else {
            // While the main adapter is still initializing, loading restarts on a posted task.
            // That task selects the main loader, restores the callback and runs initAdapter again.
            if (local is MainAdAdapter && callback is AdLoadHandler && callback.waitingForInit) {
                DebugUnitLogger.log(callback, "Restart load process after Main adapter initialized", Log.VERBOSE)
                CASHandler.post {
                    callback.selectLoader(local)
                    loadCallback = callback
                    initAdapter()
                }
                return
            }
            val operation = Runnable {
                try {
                    loadAgent(null)
                } catch (e: Throwable) {
                    onFailure(LoadError("Load source ad failed", e))
                }
            }
            val localConfig = local.config
            val networkId = localConfig.sourceId
            // in_ui_load is a bitmask of format bits, and the load runs on the main thread only if
            // this format's bit is set. For example, source 10 defaults to format.bit and so runs
            // on main. Source 2 with an ad-view format defaults to 0 and so runs on IO.
            if (localConfig.getIntParameter("in_ui_load",
                    when (networkId) {
                        0 -> if (format != AdFormat.NATIVE) format.bit else 0
                        2, 26 -> if (format.isAdView) 0 else format.bit
                        10 -> format.bit
                        28 -> if (format != AdFormat.NATIVE) format.bit else 0
                        else -> 0
                    }
                ).and(format.bit) == format.bit) {
                CASHandler.main(operation)
            } else {
                CASHandler.postIO(operation)
            }
        }
    }

    /**
     * The agent path applies only to a MediationAdapter with a unit and no bid response.
     * NotImplementedError falls through silently, and other throwables are logged. Otherwise the
     * loader is chosen by format value, and an unknown value reports code 10 and returns null.
     */
    open fun createLoader(adapter: MediationAdapterBase): MediationAdLoader? {
        if (adapter is MediationAdapter) {
            val unit = mediationUnit
            val agent: MediationAgent? = if (bidResponse == null && unit != null) {
                try {
                    when (format.value) {
                        0 -> adapter.initBanner(unit, (this as MediationBannerAdRequest).adSize)
                        1 -> adapter.initInterstitial(unit)
                        2 -> adapter.initRewarded(unit)
                        // Format value 5 uses the fixed MEDIUM_RECTANGLE size instead of reading
                        // the request's adSize.
                        5 -> adapter.initBanner(unit, AdSize.MEDIUM_RECTANGLE)
                        6 -> adapter.initBanner(unit, (this as MediationBannerAdRequest).adSize)
                        else -> null
                    }
                } catch (e: NotImplementedError) {
                    null
                } catch (e: Throwable) {
                    DebugUnitLogger.log(this, "(Obsolete) Create agent failed ${Log.getStackTraceString(e)}", Log.DEBUG)
                    null
                }
            } else {
                null
            }
            if (agent != null) {
                return agent
            }
        }
        return when (format.value) {
            0, 5, 6 -> adapter.loadAd(this as MediationBannerAdRequest)
            1 -> adapter.loadAd(this as MediationInterstitialAdRequest)
            2 -> adapter.loadAd(this as MediationRewardedAdRequest)
            3 -> adapter.loadAd(this as MediationAppOpenAdRequest)
            4 -> adapter.loadAd(this as MediationNativeAdRequest)
            else -> {
                onFormatNotImplemented()
                null
            }
        }
    }

    /**
     * All ad-view formats share queue key 0, and other formats use their own value. The queue is
     * created on first use. Nothing happens if no adapter is registered for casId.
     */
    fun reportError(error: AdError?) {
        val manager = MainRegistry.findAdapter(casId)
        if (manager != null) {
            val value = if (format.isAdView) 0 else format.value
            val info = manager.formatConfigs[value] ?: LoadQueue().also {
                manager.formatConfigs[value] = it
            }
            info.onRequestCompleted(this, error)
        }
    }

    /**
     * cancelJob stops any pending timeout. Without a load callback the ad is destroyed, because
     * nobody would receive it.
     */
    fun onAdLoaded(ad: MediationAd, onBehalf: MediationAdUnitRequest?) {
        cancelJob()
        applyAdDefaults(ad)

        val callback = loadCallback
        if (callback == null) {
            if (DebugUnitLogger.isLoggable(this, Log.ERROR)) {
                DebugUnitLogger.log(this, "${ad.sourceName}: Ad loaded after request completed. Ad destroying cause request callback not set.", Log.ERROR)
            }
            try {
                ad.destroy()
            } catch (e: Throwable) {
                DebugUnitLogger.log(this, "On Destroy ad ${Log.getStackTraceString(e)}", Log.ERROR)
            }
            return
        }

        // The bid creative id is consumed once and fills only a missing creative id.
        val bidCreativeID = removeParameter("cas_bid_crid") as? String
        if (bidCreativeID != null && ad.creativeId == null) {
            ad.creativeId = bidCreativeID
        }

        // Parameters go into existing extras. When the ad has none and is not a bid, a
        // LabeledUnitRequest is built with a copy of the parameters. It is labeled "Lost" when the
        // ad's source differs from the unit's network.
        synchronized(lock) {
            val params = parameters
            val adExtras = ad.extras
            if (params?.isNotEmpty() == true && adExtras != null) {
                params.forEach { (key, value) ->
                    adExtras.setParameter(key, value)
                }
            }
            if (mediationUnit != null && ad.extras == null && ad !is MediationAdBid) {
                val paramsCopy = if (params?.isNotEmpty() == true) HashMap(params) else null
                ad.extras = if (mediationUnit!!.network.networkId == ad.sourceId) {
                    LabeledUnitRequest(
                        paramsCopy,
                        mediationUnit!!.unitName,
                        "cas",
                        mediationUnit!!.network
                    )
                } else {
                    LabeledUnitRequest(
                        paramsCopy,
                        "Lost",
                        "cas",
                        AdNetworkInfo.find(ad.sourceId)
                    )
                }
            }
        }

        // If loading ad didn't notify the price then set raw ad  value.
        if (ad.costPerMille == 0.0 && ad.revenuePrecision != 0 && ad !is MediationAdBid) {
            // For example, floor 1.5 with no bid response gives cost 1.5 at precision 2. With a
            // bid response the precision is 1.
            ad.costPerMille = floor
            ad.revenuePrecision = if (bidResponse == null) {
                2
            } else {
                1
            }
        }

        if (DebugUnitLogger.isLoggable(this, Log.DEBUG)) {
            DebugUnitLogger.log(this, "${ad.sourceName}: ${if (ad is MediationAdBid) "Bid " else "Content loaded "}${"$${SdkService.revenueFormat.format(ad.costPerMille)}"} [${getElapsedTime()} ms]", Log.DEBUG)
        }

        // Cleared before the callback runs, so any later load or failure finds no callback.
        loadCallback = null
        callback.onAdLoadSuccess(onBehalf ?: this, ad)
    }

    fun onFormatNotImplemented() {
        onFailure(AdError(10, "Format not implemented"))
    }

    /**
     * For a non-native format with field F and native field N, key "id" tries "F_N_id", and for ad
     * views also "F_Nid". A hit switches format to NATIVE. Otherwise it reads the format's own
     * key, with an "mrec" suffix when uniq_mrec is 1, which is the default for the listed sources.
     */
    fun tryApplyUnitId(
        sourceConfig: AdapterInitRequest,
        key: String
    ): Boolean {
        // Get Unit Id for Native Ad
        var value: Any? = if (format != AdFormat.NATIVE) {
            val fieldName = format.field + '_' + AdFormat.NATIVE.field
            getParameter("${fieldName}_$key")
                ?: if (format.isAdView && key == "id") {
                    getParameter(fieldName + key)
                } else {
                    null
                }
        } else {
            null
        }?.also {
            format = AdFormat.NATIVE
        }

        // Get Unit Id for the request format
        if (value == null) {
            val suffix = if (!MainRegistry.sharedMrec && format == AdFormat.MEDIUM_RECTANGLE) {
                // The cast throws if the given config is not a MediationConfig.
                val willHide = when ((sourceConfig as MediationConfig).sourceId) {
                    1, 5, 11, 14, 16, 19, 20, 24, 27, 28, 29 -> 1
                    else -> 0
                }
                if (sourceConfig.getIntParameter("uniq_mrec", willHide) == 1) {
                    "mrec"
                } else {
                    ""
                }
            } else {
                ""
            }
            value = getParameter(format.field + '_' + key + suffix)
        }

        if (value != null) {
            unitId = value.toString()
            return true
        }
        return false
    }

    /**
     * Copies the request's state into new content from the registry. parameters is assigned by
     * reference under lock, so both objects share the same map.
     */
    fun createNativeContent(): AdContentBase {
        val content = MainRegistry.createContent(casId, format)
        content.loadAdFor(this)
        content.unitId = unitId
        content.mediationUnit = mediationUnit
        content.adapter = adapter
        content.bidResponse = bidResponse
        content.floor = floor
        synchronized(lock) {
            content.parameters = parameters
        }
        return content
    }

    /**
     * A provided loader skips createLoader. onAdLoadBegin is called even with a null loader, which
     * ends the call there.
     */
    fun loadAgent(providedLoader: MediationAgent?) {
        if (loadCallback == null) {
            DebugUnitLogger.log(this, "Callback lost due loading process", Log.ERROR)
            reportError(null)
            return
        }
        val local = getAdapter() ?: return

        // Stored so getElapsedTime can report load duration in the logs.
        timestamp = System.currentTimeMillis()
        if (DebugUnitLogger.isLoggable(this, Log.DEBUG)) {
            // The bid response is logged truncated to its first 40 characters, with newlines
            // removed.
            DebugUnitLogger.log(this, "Load Ad [$unitId; $${SdkService.revenueFormat.format(floor)}; ${if (CASHandler.isMainThread()) "UI" else "BG"}; ${bidResponse?.run { "${substring(0, 40.coerceAtMost(length)).replace("\n", "")}..." } ?: ""}]", Log.DEBUG)
        }

        val loader = providedLoader ?: try {
            createLoader(local)
        } catch (e: ActivityNotFoundException) {
            onFailure(AdError(0, "Required context (Activity) not found"))
            return
        } catch (e: Throwable) {
            onFailure(LoadError("Adapter loader exception", e))
            return
        }

        loadCallback?.onAdLoadBegin(this, loader)
        if (loader == null) {
            return
        }
        if (loader is MediationAd) {
            applyAdDefaults(loader)
        }

        // A loader can be both Work and UI. Work runs first on the current thread, and UI loading
        // is then posted to the main thread, unless Work threw.
        if (loader is MediationAdLoaderWork) {
            try {
                loader.loadAd(this)
            } catch (e: ActivityNotFoundException) {
                onFailure(AdError(0, "Required context (Activity) not found"))
                return
            } catch (e: Throwable) {
                onFailure(LoadError("Loader Work exception", e))
                return
            }
        }
        if (loader is MediationAdLoaderUI) {
            CASHandler.main {
                try {
                    loader.loadAdUI(this)
                } catch (e: ActivityNotFoundException) {
                    onFailure(AdError(0, "Required context (Activity) not found"))
                } catch (e: Throwable) {
                    onFailure(LoadError("Loader UI exception", e))
                }
            }
        }
    }
}
