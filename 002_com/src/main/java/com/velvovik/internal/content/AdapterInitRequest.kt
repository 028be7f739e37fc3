/*
 * Tracks one adapter's initialization and fans the result out to every caller waiting on it.
 * requestInit queues callbacks and returns this request only when a new run should start.
 * initialize prepares per-network settings and picks a thread, then performInit calls initAds with
 * this object, which later receives onSuccess or onFailure. The state field is 10 while a run is
 * in flight, 2 after success and 1 after failure, and error keeps the last failure so later
 * requests are answered at once. Certain failure codes post restoreInitialization, which clears
 * the error so a later request can start again.
 */
package com.velvovik.internal.content

import android.content.ActivityNotFoundException
import android.util.Log

import com.velvovik.internal.AdapterHolder
import com.velvovik.internal.main.MainAdAdapter
import com.velvovik.internal.main.MainRegistry
import com.velvovik.internal.mediation.MediationUnit
import com.velvovik.internal.services.SdkService
import com.velvovik.mediation.MediationAdapter
import com.velvovik.mediation.MediationInfo
import com.velvovik.mediation.api.MediationInitAdCallback
import com.velvovik.mediation.core.MediationAdapterBase
import com.velvovik.mediation.core.MediationMutableInitAdRequest
import com.velvovik.mediation.core.MediationParameters
import com.velvovik.mediation.isLoggable
import com.velvovik.mediation.log
import com.velvovik.sdk.base.CASHandler
import com.cleversolutions.ads.AdError

import java.util.ArrayList

internal class AdapterInitRequest
    : com.velvovik.internal.mediation.MediationConfig(), MediationMutableInitAdRequest,
    Iterable<MediationParameters> {

    // The adapter getter reads ref?.get(), so it can become null; every entry point checks for
    // that before acting.
    private val adapterRef = AdapterHolder(null)

    // Created only when a callback is queued, and null means no caller is waiting. Each outcome
    // sets it to null before notifying, so each queued callback is called at most once.
    private var initCallbacks: ArrayList<MediationInitAdCallback>? = null

    // True only when SdkService debug mode is on and logLevel is below 4.
    override val isDebugLogsEnabled: Boolean
        get() = SdkService.isDebugMode && SdkService.logLevel < 4

    override var appID: String
        get() = super.appID
        set(value) {
            super.appID = value
        }

    val adapter: MediationAdapterBase?
        get() = adapterRef.ref?.get() as MediationAdapterBase?

    override fun requireAppID(): String? {
        // An empty appID also fails the whole request through onFailure with code 10, so callers
        // only need to check for null.
        if (appID.isEmpty()) {
            onFailure(AdError(10, "App ID not configured"))
            return null
        }
        return appID
    }

    // A null result means the callback was answered at once or queued behind a run in progress.
    // The lost-adapter, already-initialized and stored-error checks run before queueing, so those
    // callers are never queued. For example, two calls while state is 10 both queue their
    // callbacks and both get null.
    fun requestInit(casId: String, callback: MediationInitAdCallback?): AdapterInitRequest? {
        val adapter = adapter
        if (adapter == null) {
            callback?.onInitAdFailure(AdError(0, "Weak adapter lost"))
            return null
        }
        if (adapter.isInitialized) {
            callback?.onInitAdSuccess()
            return null
        }
        val lastError = this.error
        if (lastError != null) {
            callback?.onInitAdFailure(lastError)
            return null
        }
        if (callback != null) {
            val callbacks = initCallbacks ?: ArrayList<MediationInitAdCallback>()
                .also { initCallbacks = it }
            callbacks.add(callback)
        }
        // A request that arrives during a run only adds its callback and leaves casId unchanged.
        if (state == 10) {
            return null
        }
        this.casId = casId
        return this
    }

    override fun onSuccess() {
        val adapter = this.adapter ?: return
        if (isLoggable(3)) {
            log("Successes [" + getElapsedTime() + " ms]", 3)
        }
        cancelJob()
        // A success report is trusted only if adapter.isInitialized also holds; otherwise it
        // becomes a NOT_INITIALIZED failure.
        state = 2
        error = null
        if (adapter.isInitialized) {
            val callbacks = initCallbacks ?: return
            initCallbacks = null
            // With adFormat 5 and no after_init_ms parameter, the delay is 500, so the captured
            // list is notified through CASHandler.post. Any other format defaults to 0 and
            // notifies in place.
            val defDelay = if (adFormat == 5) 500 else 0
            val delayInit = getIntParameter("after_init_ms", defDelay)
            if (delayInit > 0) {
                CASHandler.post(delayInit) { notifyInitSuccess(callbacks) }
            } else {
                for (callback in callbacks) {
                    callback.onInitAdSuccess()
                }
            }
        } else {
            onFailure(AdError.NOT_INITIALIZED)
        }
    }

    override fun onFailure(error: AdError) {
        super.onFailure(error)
        val adapter = this.adapter ?: return
        // The error is stored before callbacks run, so a callback that calls requestInit again
        // gets this error instead of starting a new run. super.onFailure still runs when the
        // adapter is gone.
        state = 1
        this.error = error
        val callbacks = initCallbacks
        if (callbacks != null) {
            initCallbacks = null
            for (callback in callbacks) {
                callback.onInitAdFailure(error)
            }
        }
        // Code 0 posts a restore after 60000 ms and code 9 after 10000 ms. Code 8 calls
        // onInitializeTimeout and logs anything it throws. Other codes stay failed until something
        // clears error.
        when (error.code) {
            0 -> scheduleRestore(60000)
            8 -> {
                if (adapter is MediationAdapter) {
                    runCatching(adapter::onInitializeTimeout).onFailure {
                        log("Timeout error " + Log.getStackTraceString(it), 6)
                    }
                }
            }
            9 -> scheduleRestore(10000)
        }
    }

    // restoreInitialization acts only if error is still set when the delay ends.
    fun scheduleRestore(delayMs: Int) {
        CASHandler.post(delayMs) { restoreInitialization(this) }
    }

    override fun getConfigurations(): Iterable<MediationParameters> = this

    override fun iterator(): Iterator<MediationParameters> {
        // The sort key is the unit network's sortOrder, falling back to adFormat while no
        // mediationUnit is set.
        val settings = MainRegistry.getAdapter(casId)?.services?.remoteConfig
        return MediationUnitIterator(settings, mediationUnit?.network?.sortOrder ?: adFormat)
    }

    override fun migrate(flags: Int) {
        adapter?.migrateToMediation(flags)
    }

    override fun initialize() {
        // With the adapter lost, queued callbacks fail with code 0 and the method returns without
        // touching state.
        if (this.adapter == null) {
            val error = AdError(0, "Adapter instance is lost")
            val callbacks = initCallbacks
            if (callbacks != null) {
                initCallbacks = null
                for (callback in callbacks) {
                    callback.onInitAdFailure(error)
                }
            }
        }
        val adapter = this.adapter ?: return
        state = 10
        error = null
        if (adapter !is MainAdAdapter) {
            val settings = MainRegistry.getAdapter(casId)?.services?.remoteConfig
            bindRemoteConfig(settings, null)
        }
        if (adapter is MediationAdapter) {
            // The first config becomes mediationUnit. A failed cast or prepareSettings is logged
            // at level 5 and skips only that config.
            for (config in this) {
                runCatching {
                    if (mediationUnit == null) {
                        mediationUnit = config as MediationUnit
                    }
                    (adapter as MediationAdapter).prepareSettings(config as MediationInfo)
                }.onFailure {
                    adapter.log("Prepare settings failed " + Log.getStackTraceString(it), 5)
                }
            }

            // If getVerifyError throws, the exception text counts as the error. Any non-empty
            // result fails with code 10 and initAds is never called.
            val configError = runCatching<String?> { (adapter as MediationAdapter).getVerifyError() }
                .getOrElse { it.toString() }
            if (!configError.isNullOrEmpty()) {
                onFailure(AdError(10, configError))
                return
            }
        }

        // Defaults to 1 for adFormat 4, 10 or 15. On the main thread, 1 runs performInit now and 0
        // posts it. Off the main thread, 1 hands it to CASHandler.main and 0 runs it now.
        val inInitThread =
            getIntParameter("in_ui_init", if (adFormat == 4 || adFormat == 10 || adFormat == 15) 1 else 0)
        if (CASHandler.isMainThread()) {
            if (inInitThread == 1) performInit() else CASHandler.post(createInitRunnable())
        } else {
            if (inInitThread == 1) CASHandler.main(createInitRunnable()) else performInit()
        }
    }

    private fun createInitRunnable(): Runnable {
        return Runnable { runInitialization(this) }
    }

    private fun performInit() {
        if (this.adapter == null) {
            val error = AdError(0, "Adapter instance is lost")
            val callbacks = initCallbacks
            if (callbacks != null) {
                initCallbacks = null
                for (callback in callbacks) {
                    callback.onInitAdFailure(error)
                }
            }
        }
        val adapter = this.adapter ?: return
        // State is set before initAds, so requestInit calls made during that call queue their
        // callbacks instead of starting a second run.
        state = 10
        timestamp = System.currentTimeMillis()
        if (isLoggable(3)) {
            log("Begin [" + adapter.adapterVersion +
                    "; " + (if (CASHandler.isMainThread()) "UI" else "BG") +
                    "; " + appID + ']', 3)
        }
        try {
            adapter.initAds(this)
            // If initAds returns with state still 10, the result is pending. In that case this
            // object is posted with a 5000 ms delay, after any earlier job is cancelled, except
            // for MainAdAdapter or labels starting with "Core".
            if (state == 10 && adapter !is MainAdAdapter && !unitLabel.startsWith("Core")) {
                cancelJob()
                CASHandler.post(5000, this)
            }
        } catch (ignored: ActivityNotFoundException) {
            log("Delayed to wait Activity", 3)
            val runnable = Runnable { dispatchInit(this) }
            if (!SdkService.runWhenReady(runnable)) {
                CASHandler.post(1000, runnable)
            }
        } catch (e: Throwable) {
            // A missing class maps to code 10, and any other throwable is wrapped in LoadError.
            onFailure(
                when (e) {
                    is NoClassDefFoundError,
                    is ClassNotFoundException -> AdError(10, "SDK Not Found")
                    else -> LoadError("Initialize exception", e)
                }
            )
        }
    }

    companion object {

        private fun notifyInitSuccess(callbacks: ArrayList<MediationInitAdCallback>) {
            for (callback in callbacks) {
                callback.onInitAdSuccess()
            }
        }

        private fun runInitialization(request: AdapterInitRequest) {
            request.performInit()
        }

        /**
         * Repeats the thread choice of initialize, but skips settings preparation and
         * verification.
         */
        private fun dispatchInit(request: AdapterInitRequest) {
            if (CASHandler.isMainThread()) {
                if (request.getIntParameter(
                        "in_ui_init",
                        if (request.adFormat == 4 || request.adFormat == 10 || request.adFormat == 15) 1 else 0
                    ) == 1) {
                    request.performInit()
                } else {
                    CASHandler.post(request.createInitRunnable())
                }
            } else {
                if (request.getIntParameter(
                        "in_ui_init",
                        if (request.adFormat == 4 || request.adFormat == 10 || request.adFormat == 15) 1 else 0
                    ) == 1) {
                    CASHandler.main(request.createInitRunnable())
                } else {
                    request.performInit()
                }
            }
        }

        private fun restoreInitialization(request: AdapterInitRequest) {
            // Resetting to state 1 with no error lets the next requestInit return the request for
            // a fresh run. Only a MainAdAdapter is re-initialized at once.
            if (request.error != null) {
                request.error = null
                request.state = 1
                request.log("Initialization Restored", 3)
                if (request.adapter is MainAdAdapter) {
                    request.performInit()
                }
            }
        }
    }
}
