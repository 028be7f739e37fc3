/*
 * Drives the initialization of one mediation adapter, held through adapterRef, and fans the
 * outcome out to queued MediationInitAdCallback listeners. addInitCallback either answers a caller
 * at once from the current state or queues the callback and returns this config so the caller can
 * start work. initialize loads the app ID, prepares and verifies settings, then picks the thread
 * for startInit, which calls adapter.initAds and schedules this config as a timeout task.
 * onSuccess and onFailure update initState and lastError, then drain pendingCallbacks; some
 * failure codes schedule onInitRestored to clear the error or restart. Callers rely on initState
 * 10 being set before initAds runs, because addInitCallback and startInit read it to tell whether
 * initialization is still under way.
 */
package com.velvovik.internal.content

import android.content.ActivityNotFoundException
import android.util.Log
import com.velvovik.internal.main.AdapterRegistry
import com.velvovik.internal.main.MainAdAdapter
import com.velvovik.internal.mediation.MediationConfig
import com.velvovik.internal.mediation.MediationData
import com.velvovik.internal.services.AppServices
import com.velvovik.internal.CallbackRef
import com.velvovik.mediation.MediationAdapter
import com.velvovik.mediation.api.MediationInitAdCallback
import com.velvovik.mediation.core.MediationAdapterBase
import com.velvovik.mediation.core.MediationMutableInitAdRequest
import com.velvovik.mediation.debug
import com.velvovik.mediation.isDebugLogEnabled
import com.velvovik.sdk.base.CASHandler
import com.cleversolutions.ads.AdError

/**
 * Acts as its own Iterable of MediationData and as the init request handed to the adapter, so
 * initAds reports back through onSuccess and onFailure on this same object.
 */
internal class AdConfig : MediationConfig(), Iterable<MediationData>, MediationMutableInitAdRequest {

    val adapterRef = CallbackRef<MediationAdapterBase>(null)

    /**
     * Set when the adapter is registered for a CAS ID (main adapter) or by addInitCallback.
     */
    override var casId = ""

    /**
     * Stays null until the first callback is queued. Each drain sets it back to null before
     * invoking the listeners, so a list is delivered at most once.
     */
    private var pendingCallbacks: ArrayList<MediationInitAdCallback>? = null

    override var appID: String
        get() = appId
        set(value) {
            appId = value
        }

    /**
     * Debug logs are enabled only in developer mode and at a log level below Log.INFO, for example
     * DEBUG or VERBOSE.
     */
    override val isDebugLogsEnabled: Boolean
        get() = AppServices.isDeveloperMode() && AppServices.logLevel < Log.INFO

    override val configurations: Iterable<MediationData>
        get() = this

    /**
     * On an empty app ID the failure path runs immediately, so pending callbacks get error code 10
     * before this returns null.
     */
    override fun requireAppID(): String? {
        if (appId.isEmpty()) {
            onFailure(AdError(10, "App ID not configured"))
            return null
        }
        return appId
    }

    /**
     * Returns null when the caller must not start initialization: the adapter is gone, already
     * initialized, has a stored error, or initialization is in progress (initState 10). A non-null
     * callback is queued only in the last two cases, so it is answered by the next outcome.
     */
    fun addInitCallback(
        casId: String,
        callback: MediationInitAdCallback?
    ): AdConfig? {
        val adapter = getAdapter()
        if (adapter == null) {
            callback?.onInitAdFailure(AdError(0, "Weak adapter lost"))
            return null
        }
        if (adapter.isInitialized()) {
            callback?.onInitAdSuccess()
            return null
        }
        lastError?.let {
            callback?.onInitAdFailure(it)
            return null
        }
        callback?.let {
            pendingCallbacks.let { waiters ->
                if (waiters == null) {
                    pendingCallbacks = arrayListOf(it)
                } else {
                    waiters.add(it)
                }
            }
        }
        // The callback is queued before this check, so a caller arriving during a running init
        // still hears the result without triggering a second start.
        if (initState == 10) {
            return null
        }
        this.casId = casId
        return this
    }

    override fun onSuccess() {
        val adapter = getAdapter() ?: return
        if (isDebugLogEnabled(this, Log.DEBUG)) {
            debug(this, "Successes [${elapsedMillis()} ms]", Log.DEBUG)
        }
        cancelJob()
        // State and error are reset before the isInitialized check, so a report of success from an
        // adapter that is not actually ready becomes a NOT_INITIALIZED failure instead.
        initState = 2
        lastError = null
        if (!adapter.isInitialized()) {
            onFailure(AdError.NOT_INITIALIZED)
            return
        }
        pendingCallbacks.let {
            if (it != null) {
                pendingCallbacks = null

                // The after_init_ms parameter overrides the default delay. For example, adapterId
                // 5 waits 500 ms, adapterId 24 waits 2500 ms only when sessionCount is 1, and
                // every other adapter notifies at once.
                val delay = getIntParameter("after_init_ms", when (adapterId) {
                    5 -> 500
                    24 -> {
                        if (AppServices.sessionCount == 1) 2500 else 0
                    }
                    else -> 0
                })
                if (delay > 0) {
                    CASHandler.post(delay) {
                        notifyInitSuccess(it)
                    }
                } else {
                    for (fail in it) {
                        fail.onInitAdSuccess()
                    }
                }
            }
        }
    }

    override fun onFailure(error: AdError) {
        // A TIMEOUT for adapterId 0 is turned into success before the adapter lookup, so its
        // waiters receive onInitAdSuccess.
        super.onFailure(error)
        if (error === AdError.TIMEOUT && adapterId == 0) {
            onSuccess()
            return
        }


        // When the adapter is gone, lastError and initState are left as they were and queued
        // callbacks are not told.
        val adapter = getAdapter() ?: return
        initState = 1
        lastError = error
        pendingCallbacks.let {
            if (it != null) {
                pendingCallbacks = null
                for (fail in it) {
                    fail.onInitAdFailure(error)
                }
            }
        }

        // Code 0 schedules onInitRestored after 60 s and code 9 after 10 s. Code 8 asks the
        // adapter to handle the timeout, and AssertionError is rethrown while other throwables are
        // only logged.
        when (error.code) {
            0 -> {
                retryInitDelayed(60_000)
            }
            8 -> {
                if (adapter is MediationAdapter) {
                    try {
                        adapter.onInitializeTimeout()
                    } catch (e: AssertionError) {
                        throw e
                    } catch (e: Throwable) {
                        debug(this, "Timeout error ${Log.getStackTraceString(e)}", Log.ERROR)
                    }
                }
            }
            9 -> {
                retryInitDelayed(10_000)
            }
        }
    }

    /**
     * Settings come from the adapter registered under casId, and the mediation source ID is
     * preferred over adapterId when mediationData is set.
     */
    override fun iterator() = MediationUnitIterator(
        AdapterRegistry.findAdapter(casId)?.initializer?.settings, mediationData?.source?.id ?: adapterId
    )

    override fun migrate(itemsCount: Int) {
        getAdapter()?.migrateToMediation(itemsCount)
    }

    fun retryInitDelayed(delay: Int) {
        CASHandler.post(delay) {
            onInitRestored(this)
        }
    }

    fun getAdapter(): MediationAdapterBase? = adapterRef.reference?.get()

    fun getInitRunnable(): Runnable = Runnable {
        initAdapter(this)
    }

    /**
     * When the adapter is lost, queued callbacks receive an error code 0 failure and the method
     * returns without touching initState.
     */
    fun startInit() {
        val adapter = getAdapter()
        if (adapter == null) {
            val error = AdError(0, "Adapter instance is lost")
            pendingCallbacks.let {
                if (it != null) {
                    pendingCallbacks = null
                    for (fail in it) {
                        fail.onInitAdFailure(error)
                    }
                }
            }
        }

        val adapter2 = getAdapter() ?: return
        initState = 10
        startTime = System.currentTimeMillis()
        if (isDebugLogEnabled(this, Log.DEBUG)) {
            val queue = if (CASHandler.isMainThread()) "UI" else "BG"
            debug(this, "Begin [${adapter2.getAdapterVersion()}; $queue; $appID]", Log.DEBUG)
        }
        try {
            adapter2.initAds(this)
            // initAds may finish synchronously through onSuccess or onFailure. Any state other
            // than 10 means the result is already in, so no timeout is scheduled.
            if (initState != 10) {
                return
            }
            if (adapter2 is MainAdAdapter) return
            if (unitLabel.startsWith("Core")) return

            // init_timeout is read in seconds, so the default of 8 schedules this config to run
            // after 8000 ms. MainAdAdapter and "Core" units are never timed out here.
            val timeoutMs = getIntParameter("init_timeout", 8) * 1000

            cancelJob()
            CASHandler.post(timeoutMs, this)
        } catch (e: ActivityNotFoundException) {
            debug(this, "Delayed to wait Activity", Log.DEBUG)
            val queue = Runnable {
                scheduleInit(this)
            }
            if (!AppServices.runWhenReady(queue)) {
                CASHandler.post(1000, queue)
            }
        } catch (e: Throwable) {
            // A missing class becomes AdError code 10 "SDK Not Found". Any other throwable is
            // wrapped with its cause.
            onFailure(if (e is NoClassDefFoundError || e is ClassNotFoundException) {
                AdError(10, "SDK Not Found")
            } else {
                AdErrorWithCause("Initialize exception", e)
            })
        }
    }

    override fun initialize() {
        if (getAdapter() == null) {
            val error = AdError(0, "Adapter instance is lost")
            pendingCallbacks.let {
                if (it != null) {
                    pendingCallbacks = null
                    for (fail in it) {
                        fail.onInitAdFailure(error)
                    }
                }
            }
        }

        val adapter = getAdapter() ?: return
        initState = 10
        lastError = null

        if (adapter !is MainAdAdapter) {
            loadAppId(AdapterRegistry.findAdapter(casId)?.initializer?.settings, null)
        }

        // Every settings entry is prepared, and the first one is kept as mediationData. A failing
        // entry is logged and skipped, so one bad unit does not stop the others.
        if (adapter is MediationAdapter) {
            val iterator = iterator()
            while (iterator.hasNext()) {
                val settings = iterator.current!!
                iterator.advance()
                try {
                    if (mediationData == null) mediationData = settings
                    adapter.prepareSettings(settings)
                } catch (e: Throwable) {
                    debug(adapter, "Prepare settings failed ${Log.getStackTraceString(e)}", Log.WARN)
                }
            }
            val verifyError = try {
                adapter.getVerifyError()
            } catch (e: Throwable) {
                e.toString()
            }
            if (!verifyError.isNullOrEmpty()) {
                onFailure(AdError(10, verifyError))
                return
            }
        }
        if (CASHandler.isMainThread()) {
            // The in_ui_init parameter, which defaults to 1 for adapterIds 4, 10 and 15, chooses
            // the main thread. On the main thread, value 1 starts inline and any other value
            // re-posts through CASHandler.post; off it, value 1 hops to the main thread.
            if (getIntParameter("in_ui_init", when (adapterId) {
                4,
                10,
                15 -> 1
                else -> 0
            }) == 1) {
                startInit()
            } else {
                CASHandler.post(getInitRunnable())
            }
        } else {
            if (getIntParameter("in_ui_init", when (adapterId) {
                4,
                10,
                15 -> 1
                else -> 0
            }) == 1) {
                CASHandler.main(getInitRunnable())
            } else {
                startInit()
            }
        }
    }

    companion object {

        /**
         * Does something only while an error is stored. It clears the error and sets initState 1,
         * so a later addInitCallback may start again, and it restarts immediately only for
         * MainAdAdapter with code 9, waiting for connectivity if offline.
         */
        private fun onInitRestored(config: AdConfig) {
            config.lastError.let { lastError ->
                if (lastError != null) {
                    config.lastError = null
                    config.initState = 1
                    debug(config, "Initialization Restored", Log.DEBUG)
                    if (config.getAdapter() is MainAdAdapter) {
                        if (lastError.code == 9) {
                            if (AppServices.networkState.isConnected()) {
                                config.startInit()
                            } else AppServices.networkState.runWhenConnected {
                                initWhenReady(config)
                            }
                        }
                    }
                }
            }
        }

        private fun initWhenReady(config: AdConfig) {
            config.startInit()
        }

        private fun notifyInitSuccess(list: ArrayList<MediationInitAdCallback>) {
            for (fail in list) {
                fail.onInitAdSuccess()
            }
        }

        /**
         * Repeats the thread choice from initialize for the retry after ActivityNotFoundException.
         */
        private fun scheduleInit(config: AdConfig) {
            if (CASHandler.isMainThread()) {
                if (config.getIntParameter("in_ui_init", when (config.adapterId) {
                    4,
                    10,
                    15 -> 1
                    else -> 0
                }) == 1) {
                    config.startInit()
                } else {
                    CASHandler.post(config.getInitRunnable())
                }
            } else {
                if (config.getIntParameter("in_ui_init", when (config.adapterId) {
                    4,
                    10,
                    15 -> 1
                    else -> 0
                }) == 1) {
                    CASHandler.main(config.getInitRunnable())
                } else {
                    config.startInit()
                }
            }
        }

        private fun initAdapter(config: AdConfig) {
            config.startInit()
        }
    }
}
