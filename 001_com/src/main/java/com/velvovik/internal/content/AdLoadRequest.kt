/*
 * Models a single request to a mediated ad source, for either bidding signals or ad content. It
 * resolves the adapter and unit id, initializes the adapter, and then either collects signals or
 * builds a loader and starts the load on the UI or IO thread. The load and signal callbacks are
 * held through weak references, and each one is cleared before its result is delivered, so later
 * results are logged and dropped. Successes arrive in onContentLoaded and errors in onFailure. A
 * result with no live callback is reported to the main adapter's per-format state through
 * notifyLoadResult. Parameter maps are read and copied under the shared lock.
 */
package com.velvovik.internal.content

import android.content.ActivityNotFoundException
import android.util.Log
import com.velvovik.internal.main.MainAdAdapter
import com.velvovik.internal.services.AppServices
import com.velvovik.mediation.MediationAdapter
import com.velvovik.mediation.MediationAgent
import com.velvovik.mediation.debug
import com.velvovik.mediation.isDebugLogEnabled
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
import com.velvovik.internal.CallbackRef
import com.velvovik.internal.http.HttpUtils
import com.velvovik.internal.http.TrackingCallRequest
import com.velvovik.internal.main.AdapterRegistry
import com.velvovik.internal.mediation.AdSourceRegistry
import com.velvovik.internal.mediation.InvalidAdapter
import com.velvovik.internal.mediation.MediationConfig
import com.velvovik.internal.content.AdErrorWithCause
import com.velvovik.internal.content.AdExtras
import com.velvovik.internal.content.ContentAdLoader
import com.velvovik.internal.content.AdRequestBase
import com.velvovik.internal.content.banner.BannerAdContent
import com.velvovik.internal.content.nativead.AdContentBase
import com.velvovik.internal.content.screen.ScreenAdContent

import java.lang.ref.WeakReference
import java.util.HashMap

import kotlin.NotImplementedError

import okhttp3.Request

/**
 * Abstract base whose subclasses implement prepareRequest. adFormat is mutable because
 * resolveUnitIdForKey can switch it to NATIVE when a native override unit id is configured.
 */
internal abstract class AdLoadRequest(
    @JvmField var adFormat: AdFormat,
    casId: String
) : AdRequestBase(casId), MediationAdUnitRequest, MediationInitAdCallback,
    MediationAdSignalRequest, MediationMutableAdUnitRequest, MediationAdContentRequest {

    /**
     * Reads adFormat on every access, so a switch to NATIVE during unit id resolution changes the
     * format seen by every later step: loader creation, thread choice and content type.
     */
    final override val format: AdFormat
        get() = adFormat

    /**
     * Cached by resolveAdapter and replaced directly by setSourceId; null means not yet resolved.
     */
    var adapter: MediationAdapterBase? = null
    /**
     * Holds only a weak reference, so the callback stays reachable only while its owner keeps it
     * alive. Once it is collected, loadCallback returns null and the loading paths treat the
     * request as abandoned.
     */
    val loadCallbackRef = CallbackRef<Any>(null)
    val signalCallbackRef = CallbackRef<Any>(null)
    /**
     * Used in onContentLoaded as the fallback cost per mille when the loaded ad reports zero.
     */
    final override var floor = 0.0
    final override var bidResponse: String? = null
    /**
     * Empty means not yet resolved. resolveUnitId fills it, and startLoading silently stops while
     * it is still empty.
     */
    final override var unitId = ""
    var source = ""

    /**
     * Passing null detaches the callback. onFailure and onSuccess do this before invoking it, so
     * each signal result is delivered at most once.
     */
    fun setSignalCallback(callback: MediationAdSignalCallback?) {
        signalCallbackRef.ref = if (callback != null) WeakReference(callback) else null
    }

    /**
     * The order matters: resolve the adapter, make sure a unit id exists, register this request as
     * the MediationInitAdCallback, seed config params, copy request parameters, then initialize.
     * When addInitCallback returns null, nothing more happens and nothing is reported.
     */
    fun initAdapter() {
        val adapterBase = resolveAdapter() ?: return
        if (!resolveUnitId(adapterBase.config)) return
        try {
            val initRequest = adapterBase.config.addInitCallback(casId, this) ?: return
            // Filled only while unset, so the first request to initialize a shared config supplies
            // its params.
            if (adapterBase.config.configParams == null) {
                adapterBase.config.configParams = mediationData
            }
            // The parameters map is read under the same lock that createAdContent and
            // onContentLoaded use when they copy it.
            synchronized(lock) {
                parameters?.forEach { entry ->
                    initRequest.setParameter(entry.key, entry.value)
                }
            }
            initRequest.initialize()
        } catch (t: Throwable) {
            // Any throwable from registration or initialization is routed through onFailure, so it
            // reaches whichever callback, signal or load, is attached.
            onFailure(AdErrorWithCause("Initialize adapter exception", t))
        }
    }

    /**
     * Fills a missing unit id from this request. It then resolves placeholder source id 33 to the
     * mediation data's source, or otherwise to the adapter's id. If neither exists, the id stays
     * 33.
     */
    fun prepareAd(ad: MediationAd) {
        if (ad.unitId.isEmpty()) {
            ad.unitId = unitId
        }

        // Source 33 is resolved to the actual source of this request
        if (ad.sourceId != 33) {
            return
        }
        val data = mediationData
        if (data != null) {
            ad.sourceId = data.source.id
            return
        }
        adapter?.let {
            ad.sourceId = it.config.adapterId
        }
    }

    /**
     * Null after setLoadCallback(null) or after the referenced callback has been garbage
     * collected.
     */
    val loadCallback: MediationAdLoadCallback?
        get() = loadCallbackRef.ref?.get() as MediationAdLoadCallback?

    fun setLoadCallback(callback: MediationAdLoadCallback?) {
        loadCallbackRef.ref = if (callback != null) WeakReference(callback) else null
    }

    /**
     * Goes through the overridden getParameter, so a value in mediationData takes precedence over
     * the request's own parameter.
     */
    final override val placement: String?
        get() = getParameter("cas_placement")?.toString()

    /**
     * Example: with no load callback and no adapter, the result is the format label followed by "
     * > (Adapter not set)".
     */
    final override val logTag: String
        get() = loadCallback?.logTag
            ?: (format.label + " > " + (adapter?.logTag ?: "(Adapter not set)"))

    protected fun finalize() {
        // Disabled garbage call for this class
    }

    /**
     * A live signal callback takes priority. The error goes to it alone and the load path below is
     * skipped. AssertionError is rethrown, while any other throwable from the callback is only
     * logged.
     */
    override fun onFailure(error: AdError) {
        val signalCallback = signalCallbackRef.ref?.get() as MediationAdSignalCallback?
        if (signalCallback != null) {
            super.onFailure(error)
            setSignalCallback(null)
            try {
                signalCallback.onSignalAdFailure(error)
            } catch (e: AssertionError) {
                throw e
            } catch (t: Throwable) {
                debug("Signal failure " + Log.getStackTraceString(t), Log.ERROR)
            }
            return
        }

        super.onFailure(error)
        val callback = loadCallback
        // With no load callback, the main adapter's format state is still told that the request
        // finished, with neither a loader nor an error.
        if (callback == null) {
            debug("Ad load failure after request completed", Log.ERROR)
            notifyLoadResult(null, null)
            return
        }
        // Error code 8 keeps the load callback attached, so a later result can still reach it.
        // Every other code detaches it so that no second result is delivered.
        if (error.code != 8) {
            setLoadCallback(null)
        }

        // Read through super.getParameter, so only the request's own parameters count, not
        // mediationData. The notice is sent only once the URL no longer contains the literal
        // ${AUCTION_LOSS} macro.
        val lossUrl = super.getParameter("cas_loss_url")?.toString()
        if (lossUrl != null && !lossUrl.contains("\${AUCTION_LOSS}")) {
            debug("Loss notice on load content failed", Log.VERBOSE)
            TrackingCallRequest(
                HttpUtils.addUserAgent(Request.Builder().url(lossUrl)),
                this,
                0
            ).run()
        }

        try {
            val data = mediationData
            // Only code 10 errors from a configured, non-placeholder source whose label does not
            // start with "Core" are rewritten. Example: source name S and message m become
            // "Invalid configuration S: m Please contact support with CAS ID for assistance."
            val finalError = if (
                data != null
                && error.code == 10
                && data.source.id != 33
                && !data.label.startsWith("Core")
            ) {
                AdError(
                    10,
                    "Invalid configuration " + data.source.name
                            + ": " + error.message
                            + " Please contact support with CAS ID for assistance."
                )
            } else {
                error
            }
            callback.onAdLoadFailure(this, finalError)
        } catch (e: AssertionError) {
            throw e
        } catch (t: Throwable) {
            debug("Load failure " + Log.getStackTraceString(t), Log.ERROR)
        }
    }

    /**
     * Id 33 switches the request to the registry's default config and the adapter registered for
     * casId. Setting unitId to "Core" makes resolveUnitId return at once. Any other id is a no-op
     * when the current adapter already has that id. Otherwise mediationData is cleared and the
     * adapter is looked up by id; unitId is left as it was.
     */
    override fun setSourceId(value: Int) {
        if (value == 33) {
            mediationData = AdapterRegistry.defaultConfig
            adapter = AdapterRegistry.findAdapter(casId)
            unitId = "Core"
            return
        }

        val config = adapter?.config
        if (config != null && config.adapterId == value) {
            return
        }
        mediationData = null
        adapter = AdSourceRegistry.getAdapterById(value).getAdapter(true)
    }

    /**
     * For key "id", an already resolved unitId wins. Otherwise the lookup key is "<format
     * field>_<key>". When checkMrec is set, lastPageAdsAllowed is false and the format is medium
     * rectangle, "mrec" is appended, giving "<field>_idmrec". An empty value counts as missing.
     * When the value is required, a failure is reported and null is still returned.
     */
    override fun getUnitId(
        key: String,
        required: Boolean,
        checkMrec: Boolean
    ): String? {
        if (unitId.isNotEmpty() && key == "id") {
            return unitId
        }

        var fmtKey = format.field + '_' + key

        if (checkMrec) {
            if (!AdapterRegistry.lastPageAdsAllowed && format === AdFormat.MEDIUM_RECTANGLE) {
                fmtKey += "mrec"
            }
        }
        val value = getStrParameter(fmtKey)
        if (!value.isNullOrEmpty()) {
            return value
        }
        if (required) {
            failMissingUnitId(key)
        }
        return null
    }

    /**
     * mediationData is consulted first, and a null value there falls through to the request's own
     * parameters.
     */
    override fun getParameter(key: String): Any? {
        val data = mediationData
        if (data != null) {
            val dataValue = data.getParameter(key)
            if (dataValue != null) {
                return dataValue
            }
        }
        return super.getParameter(key)
    }

    /**
     * These are unchecked casts, so a subclass that does not implement the target interface throws
     * ClassCastException here.
     */
    override fun forBannerAd() = this as MediationBannerAdRequest
    override fun forScreenAd() = this as MediationScreenAdRequest
    override fun forNativeAd() = this as MediationNativeAdRequest

    /**
     * Returns the cached adapter if one exists. Otherwise it asks the mediation source for one.
     * Both failure cases are reported through onFailure before returning null, so callers just
     * return.
     */
    fun resolveAdapter(): MediationAdapterBase? {
        val existingAdapter = this.adapter
        if (existingAdapter != null) return existingAdapter

        val resolved = mediationData?.source?.getAdapter(true)

        if (resolved == null) {
            onFailure(
                AdErrorWithCause(
                    "Not set required info to load ad",
                    Error()
                )
            )
            return null
        }

        // The InvalidAdapter sentinel is reported as error code 7 instead of being cached.
        if (resolved === InvalidAdapter.instance) {
            onFailure(AdError(7))
            return null
        }
        adapter = resolved
        return resolved
    }

    override fun onInitAdFailure(error: AdError) {
        onFailure(error)
    }

    /**
     * A live signal callback means initAndCollectSignals started this request, so signals are
     * collected; otherwise the content load proceeds. If the signal callback has been collected,
     * control falls through to loadAdContent.
     */
    override fun onInitAdSuccess() {
        val callback = signalCallbackRef.ref?.get() as MediationAdSignalCallback?
        if (callback != null) {
            collectSignals(callback)
            return
        }
        loadAdContent()
    }

    /**
     * The callback is set before initAdapter so that onInitAdSuccess takes the signal branch.
     */
    override fun initAndCollectSignals(callback: MediationAdSignalCallback) {
        setSignalCallback(callback)
        initAdapter()
    }

    /**
     * The callback is set again inside the task so it is attached when the task runs, even if a
     * failure cleared it in between.
     */
    override fun collectSignals(callback: MediationAdSignalCallback) {
        setSignalCallback(callback)
        val adapterBase = resolveAdapter() ?: return
        val collectTask = Runnable {
            setSignalCallback(callback)
            startTime = System.currentTimeMillis()
            if (isDebugLogEnabled(Log.DEBUG)) {
                val thread = if (CASHandler.isMainThread()) "UI" else "BG"
                debug("Collect signals [$unitId; $thread]", Log.DEBUG)
            }
            try {
                adapterBase.collectSignals(this)
                // onSuccess and onFailure detach the callback, so an adapter that has already
                // answered synchronously gets no timeout scheduled.
                if (signalCallbackRef.ref?.get() == null) return@Runnable
                // The "signal_timeout" param is in seconds; the default of 3 gives a 3000 ms
                // delay.
                val timeoutMs =
                    adapterBase.config.getIntParameter("signal_timeout", 3) * 1000

                // Schedule a timeout error in case the adapter doesn't trigger it
                cancelJob()
                // This request is posted as the delayed job after any previous job is cancelled.
                // onSuccess and onContentLoaded call cancelJob as well.
                CASHandler.post(timeoutMs, this)
            } catch (e: ActivityNotFoundException) {
                onFailure(AdError(0, "Required context (Activity) not found"))
            } catch (e: Throwable) {
                onFailure(AdErrorWithCause("Collect signals exception", e))
            }
        }
        // With "in_ui_signals" equal to 1, collection runs on the main thread. The default is 1
        // only for adapter id 10; every other adapter collects off the main thread unless
        // configured otherwise.
        if (adapterBase.config.getIntParameter(
                "in_ui_signals",
                if (adapterBase.config.adapterId == 10) 1 else 0
            ) == 1
        ) {
            CASHandler.main(collectTask)
        } else {
            CASHandler.post(collectTask)
        }
    }

    /**
     * A result that arrives after a timeout or failure has cleared the callback is only logged.
     * Newlines in the signal data are flattened for the debug line.
     */
    override fun onSuccess(signalsData: String) {
        cancelJob()
        val callback = signalCallbackRef.ref?.get() as MediationAdSignalCallback?
        if (callback != null) {
            setSignalCallback(null)

            if (isDebugLogEnabled(Log.DEBUG)) {
                debug(
                    "Signals [${elapsedMillis()} ms]: "
                            + signalsData.replace('\n', ' '),
                    Log.DEBUG
                )
            }

            try {
                callback.onSignalAdSuccess(signalsData)
            } catch (e: AssertionError) {
                throw e
            } catch (t: Throwable) {
                debug("Signal success " + Log.getStackTraceString(t), Log.ERROR)
            }
        } else {
            debug("Collect signals success but callback is lost", Log.WARN)
        }
    }

    /**
     * Initializes the adapter first. Loading continues from onInitAdSuccess.
     */
    override fun initAndLoadAd(callback: MediationAdLoadCallback) {
        setLoadCallback(callback)
        initAdapter()
    }

    /**
     * Goes straight to loadAdContent without calling initAdapter.
     */
    override fun loadAd(callback: MediationAdLoadCallback) {
        setLoadCallback(callback)
        loadAdContent()
    }

    override fun loadAdContent() {
        val callback = loadCallback
        // With no load callback, nothing is loaded, but the main adapter's format state is still
        // notified of completion.
        if (callback == null) {
            debug("Callback lost due loading process", Log.ERROR)
            notifyLoadResult(null, null)
            return
        }
        val adapterBase = resolveAdapter() ?: return
        if (!resolveUnitId(adapterBase.config)) return

        // The main adapter only becomes known once initialization finishes. A loader still waiting
        // for init is restarted against it, and the restart is posted instead of run inside this
        // call.
        if (adapterBase is MainAdAdapter && callback is ContentAdLoader && callback.waitingInit) {
            callback.debug("Restart load process after Main adapter initialized", Log.VERBOSE)
            // Reinitialize with the main adapter passed to the loader
            CASHandler.post {
                callback.selectLoader(adapterBase)
                callback.reportLoadMode(adapterBase)
                setLoadCallback(callback)
                initAdapter()
            }
            return
        }
        // Runs on the UI or IO thread depending on the adapter config
        val loadMethod = Runnable {
            try {
                startLoading(null)
            } catch (t: Throwable) {
                onFailure(AdErrorWithCause("Load source ad failed", t))
            }
        }

        // "in_ui_load" is a bit mask over formats, and the current format loads on the main thread
        // when its bit is set. Example: adapter id 2 with a format that is not an ad view defaults
        // to format.bit, so it runs on the UI thread. An ad-view format defaults to 0 and runs on
        // the IO executor.
        val params = adapterBase.config
        val loadInUiFlag = params.getIntParameter(
            "in_ui_load", // key
            when (params.adapterId) {
                0, 9, 28 -> if (format != AdFormat.NATIVE) format.bit else 0
                2, 26 -> if (!format.isAdView) format.bit else 0
                10, 74 -> format.bit
                else -> 0
            }, // default value
        )

        if ((loadInUiFlag and format.bit) == format.bit) {
            CASHandler.main(loadMethod)
        } else {
            CASHandler.postIO(loadMethod)
        }
    }

    /**
     * The agent path is tried only for a MediationAdapter when there is no bid response and
     * mediationData is set. Format values 0, 5 and 6 create banner agents, with 5 forced to medium
     * rectangle size. Value 1 creates an interstitial agent and value 2 a rewarded agent. Other
     * values leave the agent null.
     */
    open fun createLoader(adapter: MediationAdapterBase): MediationAdLoader? {
        var agent: MediationAgent? = null
        if (adapter is MediationAdapter) { // Adapter support load agent
            val data = mediationData
            if (bidResponse == null && data != null) { // Allow Agents
                try {
                    when (format.value) {
                        0 -> agent = adapter.initBanner(
                            data,
                            (this as MediationBannerAdRequest).adSize
                        )
                        1 -> agent = adapter.initInterstitial(data)
                        2 -> agent = adapter.initRewarded(data)
                        5 -> agent = adapter.initBanner(
                            data,
                            AdSize.MEDIUM_RECTANGLE
                        )
                        6 -> agent = adapter.initBanner(
                            data,
                            (this as MediationBannerAdRequest).adSize
                        )
                    }
                } catch (e: NotImplementedError) {
                    // Pass unimplemented agent
                    agent = null
                } catch (t: Throwable) {
                    debug("(Obsolete) Create agent failed " + Log.getStackTraceString(t), Log.DEBUG)
                    agent = null
                }
            }
            if (agent != null) { // Loader get from Agents
                return agent
            }
        }
        // Formats 0, 5 and 6 all load as banner requests. An unknown format value reports error
        // code 10 and yields no loader.
        return when (format.value) {
            0, 5, 6 -> adapter.loadAd(this as MediationBannerAdRequest)
            1 -> adapter.loadAd(this as MediationInterstitialAdRequest)
            2 -> adapter.loadAd(this as MediationRewardedAdRequest)
            3 -> adapter.loadAd(this as MediationAppOpenAdRequest)
            4 -> adapter.loadAd(this as MediationNativeAdRequest)
            else -> {
                failNotImplemented()
                null
            }
        }
    }

    /**
     * Reports completion to the main adapter's state for this format index. It does nothing when
     * no main adapter is registered for casId or that format has no state.
     */
    fun notifyLoadResult(loader: ContentAdLoader?, error: AdError?) {
        AdapterRegistry.findAdapter(casId)?.let { mainAdapter ->
            mainAdapter.formatStates[format.value]?.onRequestCompleted(this, error, loader)
        }
    }

    fun failNotImplemented() {
        onFailure(AdError(10, "Format not implemented"))
    }

    /**
     * Example: a format labeled "Banner" with key "id" gives "Required Banner Unit Id not set for
     * key 'id'". A unit label ending in "Bid" gives the bidding message instead. Both use error
     * code 10.
     */
    fun failMissingUnitId(key: String) {
        val message = if (unitLabel.endsWith("Bid")) {
            format.label + " Unit for Bidding Ad not supported"
        } else {
            "Required ${format.label} Unit Id not set for key '$key'"
        }
        onFailure(AdError(10, message))
    }

    /**
     * Source ids 2, 7, 13, 26, 31 and 33 use the unit label as the unit id. Other sources first
     * try a source-specific sub key and then "id". Example: source 1 tries "PlacementID", then
     * "id", and on failure reports the missing "PlacementID".
     */
    fun resolveUnitId(sourceConfig: MediationConfig): Boolean {
        if (unitId.isNotEmpty()) return true
        val sourceId = sourceConfig.adapterId
        val key = when (sourceId) {
            2, 7, 13, 26, 31, 33 -> null
            else -> "id"
        }
        // Sources without a unit id key use the unit label
        if (key == null) {
            unitId = unitLabel
            return true
        }
        val subKey = when (sourceId) {
            0 -> "AdUnit"
            1, 4, 10 -> "PlacementID"
            5 -> "zoneID"
            else -> null
        }
        if (subKey != null && resolveUnitIdForKey(sourceConfig, subKey)) {
            return true
        }
        if (resolveUnitIdForKey(sourceConfig, key)) {
            return true
        }
        failMissingUnitId(subKey ?: key)
        return false
    }

    /**
     * A format other than native first looks for a native override "<field>_<native field>_<key>".
     * For ad views and key "id", it also tries the same prefix without the final separator. A hit
     * switches adFormat to NATIVE permanently.
     */
    fun resolveUnitIdForKey(
        sourceConfig: MediationConfig,
        key: String
    ): Boolean {
        var value: Any? = null
        if (format !== AdFormat.NATIVE) {
            val formatKey = format.field + '_' + AdFormat.NATIVE.field
            value = getParameter(formatKey + '_' + key)
            if (value == null && format.isAdView && key == "id") {
                value = getParameter(formatKey + key)
            }
            if (value != null) {
                adFormat = AdFormat.NATIVE
            }
        }

        if (value == null) {
            var mrecKey = ""
            // The "mrec" suffix is added only for medium rectangle when lastPageAdsAllowed is
            // false and "uniq_mrec" is 1. That param defaults to 1 for the listed adapter ids and
            // 0 for all others.
            if (!AdapterRegistry.lastPageAdsAllowed && format === AdFormat.MEDIUM_RECTANGLE) {
                val allowUniqueFormat = when (sourceConfig.adapterId) {
                    1, 5, 11, 14, 16, 19, 20, 22, 24, 27, 28, 29, 73 -> true
                    else -> false
                }
                if (sourceConfig.getIntParameter(
                        "uniq_mrec",
                        if (allowUniqueFormat) 1 else 0
                    ) == 1
                ) {
                    mrecKey = "mrec"
                }
            }
            value = getParameter(format.field + '_' + key + mrecKey)
        }
        if (value != null) {
            // Any found value is converted with toString and stored, and later lookups of key "id"
            // short-circuit on it.
            unitId = value.toString()
            return true
        }
        return false
    }

    /**
     * Ad views and native ads get BannerAdContent, and every other format gets ScreenAdContent.
     * prepareRequest runs first, and the shared fields are then copied over it. The parameters map
     * reference is assigned rather than copied, under this request's lock.
     */
    fun createAdContent(): AdContentBase =
        (if (format.isAdView || format === AdFormat.NATIVE) {
            BannerAdContent(format, casId)
        } else {
            ScreenAdContent(format, casId)
        }).apply {
            prepareRequest(this@AdLoadRequest)
            unitId = this@AdLoadRequest.unitId
            mediationData = this@AdLoadRequest.mediationData
            adapter = this@AdLoadRequest.adapter
            bidResponse = this@AdLoadRequest.bidResponse
            floor = this@AdLoadRequest.floor
            synchronized(this@AdLoadRequest.lock) {
                parameters = this@AdLoadRequest.parameters
            }
        }

    /**
     * Called on the new content object with the source request, so it can copy format-specific
     * state before the common fields are assigned.
     */
    abstract fun prepareRequest(request: AdLoadRequest)

    /**
     * The base implementation accepts every request.
     */
    open fun canLoad(request: AdLoadRequest) = true

    /**
     * An empty unitId returns without any report. A supplied agent skips createLoader.
     * onAdLoadBegin is called even when the loader is null.
     */
    fun startLoading(agent: MediationAgent?) {
        if (unitId.isEmpty()) return
        if (loadCallback == null) {
            debug("Callback lost due loading process", Log.ERROR)
            notifyLoadResult(null, null)
            return
        }
        val adapterBase = resolveAdapter() ?: return
        if (isDebugLogEnabled(Log.DEBUG)) {
            val formatedFloor = "$" + AppServices.decimalFormat.format(floor)
            val threadName = if (CASHandler.isMainThread()) "UI" else "BG"
            val bidText = bidResponse?.let { it.take(40).replace("\n", "") + "..." } ?: ""
            debug("Load Ad [$unitId; $formatedFloor; $threadName; $bidText]", Log.DEBUG)
        }
        var loader: MediationAdLoader? = agent
        startTime = System.currentTimeMillis()
        if (loader == null) {
            try {
                loader = createLoader(adapterBase)
            } catch (e: ActivityNotFoundException) {
                onFailure(AdError(0, "Required context (Activity) not found"))
                return
            } catch (e: Throwable) {
                onFailure(AdErrorWithCause("Adapter loader exception", e))
                return
            }
        }

        loadCallback?.onAdLoadBegin(this, loader)

        // A loader can be an ad, a work loader and a UI loader at once. Each matching stage runs
        // in that order, with the work stage on the current thread.
        if (loader != null) { // Need set parameters to Ad if loader is Already ad instance
            if (loader is MediationAd) { // Loader is ad instance
                prepareAd(loader)
            }

            if (loader is MediationAdLoaderWork) { // Loader can load work
                try {
                    loader.loadAd(this)
                } catch (e: ActivityNotFoundException) {
                    onFailure(AdError(0, "Required context (Activity) not found"))
                    return
                } catch (e: Throwable) {
                    onFailure(AdErrorWithCause("Loader Work exception", e))
                    return
                }
            }

            if (loader !is MediationAdLoaderUI) {
                return
            }

            val uiLoader: MediationAdLoaderUI = loader
            // The UI stage is posted to the main thread and checks unitId again, since it may have
            // been cleared before the post runs.
            CASHandler.main {
                try {
                    if (unitId.isNotEmpty()) {
                        uiLoader.loadAdUI(this)
                    }
                } catch (e: ActivityNotFoundException) {
                    onFailure(AdError(0, "Required context (Activity) not found"))
                } catch (e: Throwable) {
                    onFailure(AdErrorWithCause("Loader UI exception", e))
                }
            }
        }
    }

    /**
     * The pending timeout job is cancelled before the result is handled.
     */
    fun onContentLoaded(ad: MediationAd, request: AdLoadRequest?) {
        cancelJob()
        prepareAd(ad)
        val callback = loadCallback
        // An owner that is gone means nobody will show the ad, so it is destroyed. An empty unitId
        // is logged at debug level, and otherwise at error level as a likely missing destroy()
        // call.
        if (callback == null) {
            val message: String
            val logLevel = if (unitId == "") {
                message = "The request was successful, but the loader has already been destroyed."
                Log.DEBUG
            } else {
                message = "The ad content has been loaded, but the ad instance has been lost." +
                        " Please make sure that destroy() is called for each created ad instance."
                Log.ERROR
            }
            if (isDebugLogEnabled(logLevel)) {
                debug(ad.sourceName + ": " + message, logLevel)
            }
            try {
                ad.destroy()
            } catch (e: AssertionError) {
                throw e
            } catch (t: Throwable) {
                debug("On Destroy ad " + Log.getStackTraceString(t), Log.ERROR)
            }

            notifyLoadResult(null, null)
            return
        }

        (super.getParameter("cas_bid_crid") as? String)?.let { creativeId ->
            if (ad.creativeId == null) {
                ad.creativeId = creativeId
            }
        }

        // Set extras if required
        synchronized(lock) {
            val parameters = parameters
            val extras = ad.extras
            if (!parameters.isNullOrEmpty() && extras != null) {
                for (entry in parameters.entries) {
                    extras.setParameter(entry.key, entry.value)
                }
            }

            val data = mediationData
            if (data != null && ad.extras == null && ad !is MediationAdBid) {
                val customParameters =
                    if (!parameters.isNullOrEmpty()) HashMap(parameters) else null
                if (data.source.id == ad.sourceId) {
                    ad.extras = AdExtras(
                        customParameters,
                        data.label,
                        "cas",
                        data.source
                    )
                } else {
                    ad.extras = AdExtras(
                        customParameters,
                        "Lost",
                        "cas",
                        AdSourceRegistry.getAdapterById(ad.sourceId)
                    )
                }
            }
        }

        // Example: floor 0.5 with no bid response turns a reported 0.0 into 0.5 with precision 2;
        // with a bid response the precision is 1. This does not apply to bid ads or to a precision
        // of 0.
        if (ad.costPerMille == 0.0 && ad.revenuePrecision != 0
            && ad !is MediationAdBid
        ) {
            ad.costPerMille = floor
            ad.revenuePrecision = if (bidResponse == null) 2 else 1
        }

        if (isDebugLogEnabled(Log.DEBUG)) {
            // A negative elapsed time is shown as "After timeout".
            val elapsedText =
                elapsedMillis().let { if (it < 0) "After timeout" else "$it ms" }
            val prepend = if (ad is MediationAdBid) "Bid " else "Content loaded "
            debug(
                ad.sourceName + ": " + prepend +
                        "$" + AppServices.decimalFormat.format(ad.costPerMille) +
                        " [" + elapsedText + "]", Log.DEBUG
            )
        }
        // The callback is detached before it is invoked, so the success is delivered only once.
        setLoadCallback(null)

        callback.onAdLoadSuccess(request ?: this, ad)
    }
}
