/*
 * Runs the start-up of the main ad adapter and hands out one ad loader per ad format. initAds
 * either reuses settings already parsed or starts a remote configuration request. Each outcome
 * ends in applyRemoteConfig, which installs the JSON settings and configures sources and services,
 * or in onRequestError, which picks between retrying with the current settings and reporting a
 * failure through setError. run then finishes the session: it sets up sources and the optional
 * attribution SDK, rebuilds the format loaders against the new settings, and completes the init
 * request. setError and notifyInitListeners share lastError and initListeners to tell registered
 * listeners the result on the main thread.
 */
package com.velvovik.internal.main

import android.app.Application
import android.content.Context
import android.util.Log
import com.velvovik.internal.main.AdapterRegistry
import com.velvovik.internal.content.AdConfig
import com.velvovik.internal.content.AdFormatSettings
import com.velvovik.internal.JsonUtils
import com.velvovik.internal.loadClassOrNull
import com.velvovik.internal.ErrorLogger
import com.velvovik.internal.mediation.AdSource
import com.velvovik.internal.mediation.AdSourceRegistry
import com.velvovik.internal.mediation.ConfigMediationManager
import com.velvovik.internal.mediation.FormatListeners
import com.velvovik.internal.mediation.createAdSet
import com.velvovik.internal.mediation.AdLoadingConfig
import com.velvovik.internal.optStringArray
import com.velvovik.internal.services.CasSettings
import com.velvovik.internal.services.AppServices
import com.velvovik.mediation.core.MediationAdLoader
import com.velvovik.mediation.core.MediationAdUnitRequest
import com.velvovik.mediation.core.MediationAdapterBase
import com.velvovik.mediation.core.MediationAppOpenAdRequest
import com.velvovik.mediation.core.MediationBannerAdRequest
import com.velvovik.mediation.core.MediationInitAdRequest
import com.velvovik.mediation.core.MediationInterstitialAdRequest
import com.velvovik.mediation.core.MediationNativeAdRequest
import com.velvovik.mediation.core.MediationRewardedAdRequest
import com.velvovik.mediation.debug
import com.velvovik.sdk.base.CASHandler
import com.cleversolutions.ads.AdError
import com.cleversolutions.ads.InitialConfiguration
import com.cleversolutions.ads.InitializationListener
import com.cleversolutions.ads.MediationManager
import com.cleversolutions.ads.android.CAS
import org.json.JSONObject
import java.lang.ref.WeakReference

/**
 * Built with the CAS ID and application, then used both as the mediation adapter that receives
 * per-format load requests and as the Runnable that completes initialization.
 */
internal class MainAdAdapter internal constructor(casId: String, context: Application) : MediationAdapterBase(), Runnable {

    /**
     * Holds the active settings, the shared config, locks and the service helpers that the
     * start-up steps read and replace.
     */
    @JvmField
    val initializer: SettingsManager

    @JvmField
    var contentLoader: AdLoadingConfig? = null

    /**
     * One slot per ad format, indexed by format.value; a slot stays null until a request for that
     * format creates a loader, and run replaces every filled slot.
     */
    @JvmField
    var loaders: Array<FormatListeners?> = arrayOfNulls(7)
    @JvmField
    val formatStates: Array<AdFormatSettings?> = arrayOfNulls(7)
    /**
     * Listeners that wait for the init result; they are kept after an error report and dropped
     * once a result without error is delivered.
     */
    @JvmField
    var initListeners: ArrayList<InitializationListener>? = null
    /**
     * Counts "Connection failed" reports; the third and later ones stop reporting NO_CONNECTION
     * and fall back to the current settings or a server error.
     */
    @JvmField
    var connectionFailures = 0
    /**
     * Once building the full request body fails, this stays true, so every later initAds sends the
     * simplified request at once.
     */
    @JvmField
    var useFallback = false
    /**
     * Key of the last reported error; setError uses it to skip duplicate reports, and listeners
     * receive it as the init message.
     */
    @JvmField
    var lastError: String? = null

    override fun getSDKVersion(): String = "4.8.2-beta1"

    override fun getAdapterVersion(): String = "4.8.2-beta1"

    override fun getActivityClass(): Class<*> = MainAdAdapter::class.java

    /**
     * The ID is stored on the shared config before SettingsManager receives that config; the
     * config keeps only a weak reference back to this adapter.
     */
    init {
        (config as AdConfig).casId = casId
        initializer = SettingsManager(config, context)
        config.adapterRef.reference = WeakReference(this)
        config.adapterId = 33
    }

    /**
     * Every non-null error is passed to the init request, even when it repeats. Listener
     * notification and the consent status report run only when the key changes. Passing null for
     * both clears lastError and notifies listeners of success.
     */
    fun setError(error: AdError?, hash: String?) {
        error?.let { initRequest.onFailure(it) }
        if (hash != null && lastError == hash) return
        lastError = hash
        // Only a real error key reports consent status 11 along with the dismiss listener of any
        // pending consent flow.
        if (hash != null) {
            AppServices.consent.reportStatus(11, AppServices.consent.pendingFlow?.dismissListener)
        }
        // Listeners are notified on the main thread so their callbacks never run on the caller's
        // thread.
        if (initListeners != null) {
            CASHandler.main { notifyInitListeners(this) }
        }
    }

    override fun loadAd(request: MediationAppOpenAdRequest): MediationAdLoader? {
        return getOrCreateLoader(request)
    }

    override fun loadAd(request: MediationBannerAdRequest): MediationAdLoader? {
        return getOrCreateLoader(request)
    }

    override fun loadAd(request: MediationInterstitialAdRequest): MediationAdLoader? {
        return getOrCreateLoader(request)
    }

    override fun loadAd(request: MediationRewardedAdRequest): MediationAdLoader? {
        return getOrCreateLoader(request)
    }

    override fun loadAd(request: MediationNativeAdRequest): MediationAdLoader? {
        return getOrCreateLoader(request)
    }

    /**
     * Every loadAd overload lands here. The slot for the format is filled at most once per
     * settings, so later requests for the same format reuse the same loader.
     */
    fun getOrCreateLoader(request: MediationAdUnitRequest): FormatListeners? {
        val adSize = request.format.value
        // A format value outside the seven slots is rejected like an uninitialized adapter, using
        // the config's last error when one is set.
        if (!isInitialized() || loaders.size <= adSize) {
            request.onFailure(config.lastError ?: AdError.NOT_INITIALIZED)
            return null
        }

        var loader = loaders[adSize]
        if (loader == null) {
            // The eCPM passed in comes from the per-type table of the current settings, keyed by
            // the same format value as the slot.
            loader = createAdSet(
                request.format,
                (config as AdConfig).casId,
                initializer.settings,
                initializer.settings.ecpmByType[request.format.value],
            )
            loaders[adSize] = loader
        }

        // createAdSet returned null, so the settings hold no setup for this format. The slot stays
        // empty and the next request tries again; the caller gets the failure and a null loader.
        if (loader == null) {
            request.onFailure(
                AdError(
                    10,
                    "CAS Id '${(config as AdConfig).casId}'" +
                            " has no configuration for the ${request.format.label}" +
                            " Ad format. Please contact our manager."
                )
            )
        }
        return loader
    }

    override fun initAds(request: MediationInitAdRequest) {
        // The check fails only if the class's runtime name differs from its declared name, which
        // the message ties to missing proguard rules.
        if (MainAdAdapter::class.simpleName != "MainAdAdapter") {
            debug(this, "Failed to find some required classes. Please ensure proguard rules have not been omitted from the build.", Log.ERROR)
        }

        // Wrapping JSONObject.NULL probes the org.json implementation. Any failure other than
        // AssertionError is logged as a sign of a non-Android copy, and the start-up continues.
        try {
            JSONObject.wrap(JSONObject.NULL)
        } catch (e: AssertionError) {
            throw e
        } catch (e: Throwable) {
            debug(this, "Detected non-Android core JSON library. Please double-check that none of your third party libraries include custom implementation of org.json.JSONObject. " + Log.getStackTraceString(e), Log.ERROR)
        }

        // Status 2 is set by applyRemoteConfig on freshly parsed settings, so a repeated init
        // reuses them without a new server request.
        if (initializer.settings.cacheStatus == 2) {
            debug(this, "Remote configuration applied from cache", Log.DEBUG)
            applyRemoteConfig(null)
            return
        }
        // A test request whose ID has no '.' skips the server entirely and applies whatever
        // settings are already present.
        if (request.isTestRequest && !(config as AdConfig).casId.contains('.')) {
            // Test requests without a full CAS ID skip the server request
            applyRemoteConfig(null)
            return
        }
        val context = request.context
        try {
            val requestParams = RemoteConfigRequest(context, this)
            // The full body is tried first. If building it throws, the fallback flag is set and
            // the simplified request is used from then on.
            if (useFallback) {
                requestParams.requestSimplified()
            } else {
                try {
                    requestParams.buildRequestParams(context)
                } catch (e: Throwable) {
                    debug(this, "Failed to create request body " + Log.getStackTraceString(e), Log.WARN)
                    useFallback = true
                    requestParams.requestSimplified()
                }
            }
            // After the request starts, initAds returns. Only an exception while creating or
            // starting it falls through to applyRemoteConfig with no JSON.
            requestParams.fetchRemoteConfig()
            return
        } catch (e: Throwable) {
            debug(this, "Failed to create server request " + Log.getStackTraceString(e), Log.ERROR)
        }
        applyRemoteConfig(null)
    }

    /**
     * Null JSON means keep the current settings. In that case the method proceeds only if the
     * network is connected and otherwise reports NO_CONNECTION. Non-null JSON replaces the
     * settings first.
     */
    fun applyRemoteConfig(json: JSONObject?) {
        if (json == null && !AppServices.network.isConnected()) {
            setError(AdError.NO_CONNECTION, "Connection failed")
            return
        }

        val initializer = initializer
        if (json != null) {
            // New settings are marked with cache status 2, which lets a later initAds skip the
            // server request.
            initializer.settings = RemoteConfig(json, (initializer.config as AdConfig).casId).also {
                it.cacheStatus = 2
            }
        }

        // When the services accept the settings, test mode is applied to them; otherwise, for new
        // JSON, only a debug line is logged.
        if (AppServices.applyRemoteConfig(initializer.settings)) {
            initializer.applyTestMode()
        } else if (json != null) {
            debug(initializer.config, "Apply new remote configuration", Log.DEBUG)
        }

        // A comma-separated metadata value disables sources, for example "a,b" disables two,
        // before the remote config lists its own paused sources.
        AppServices.getString("disableMediationSources")?.let {
            AdSourceRegistry.disableAdapters(it.split(','), "Metadata")
        }
        val json1 = initializer.settings.json
        if (json1 != null) {
            // The mainConfig object becomes the shared parameter map under the config lock, so
            // readers never see a partly replaced map; if it is absent, the map becomes null.
            synchronized(initializer.config.lock) {
                initializer.config.parameters =
                    json1.optJSONObject("mainConfig")?.let { JsonUtils.toMap(it) }
            }

            json1.optStringArray("pausedNets")?.let { AdSourceRegistry.disableAdapters(it.toList(), "Remote config") }
            AdSourceRegistry.configureAdapters(json1.optJSONArray("config"))
        }
        // io_threads defaults to -1, which leaves the IO pool as is; any value of 0 or more
        // becomes its core pool size.
        val ioThreads = initializer.config.getIntParameter("io_threads", -1)
        if (ioThreads > -1) {
            CASHandler.ioExecutor.corePoolSize = ioThreads
        }
        // Pending per-format entries are cleared under the initializer lock before services are
        // reconfigured.
        synchronized(initializer.lock) {
            initializer.pendingByFormat.fill(null)
        }

        // Every service receives the initializer in this fixed order; null entries are skipped by
        // the safe call.
        arrayOf<ConfigListener?>(
            CAS.settings as CasSettings,
            AppServices.consent,
            AppServices.deviceInfo,
            AppServices.lifecycle,
            AppServices.privacy,
            initializer.stats,
            initializer.storage,
            initializer.collectors
        ).forEach {
            it?.initServices(initializer)
        }

        AppServices.extension?.initServices(initializer)

        // The raw JSON is dropped after use, so a later call with null JSON skips the parameter
        // and source setup above.
        initializer.settings.json = null
        run()
    }

    /**
     * Maps the server request's error string to a retry, a fallback to current settings, or a
     * reported error keyed by that string.
     */
    fun onRequestError(error: String) {
        when (error) {
            "Bad internet" -> {
                setError(AdError.NO_CONNECTION, "Connection failed")
                return
            }
            "Connection failed" -> {
                // With failures counted 1 and 2, NO_CONNECTION is reported. On the third, settings
                // without providers report server error 7, and settings that have providers are
                // applied as they stand.
                connectionFailures++
                when {
                    connectionFailures < 3 -> setError(AdError.NO_CONNECTION, error)
                    initializer.settings.providers.isEmpty() -> setError(AdError(7, "Server error"), error)
                    else -> applyRemoteConfig(null)
                }
                return
            }
            "Server error" -> {
                // Error 7 is reported only when there are no providers and the app is not in test
                // mode; otherwise the current settings are applied.
                when {
                    initializer.settings.providers.isEmpty() && !AppServices.isTestMode() ->
                        setError(AdError(7, error), error)
                    else -> applyRemoteConfig(null)
                }
                return
            }
        }
        if (error == "Not registered ID") {
            debug(this, "CAS ID is not registered in system: " + (config as AdConfig).casId, Log.ERROR)
        }
        // Any other error string, including an unregistered ID, applies the current settings in
        // test mode and otherwise becomes error 10 with that string as its key.
        if (AppServices.isTestMode()) applyRemoteConfig(null)
        else setError(AdError(10, error), error)
    }

    /**
     * Completes initialization. It may be deferred, either before or after the consent form is
     * auto-presented, in which case it returns at once.
     */
    override fun run() {
        if (AppServices.postponed(this)) {
            debug(this, "Postponed", Log.DEBUG)
            return
        }
        // Presenting consent may postpone the run again, so postponement is checked a second time
        // after that step.
        if (AppServices.consent.tryAutoPresent() && AppServices.postponed(this)) {
            return
        }

        val initializer = initializer
        val config = initializer.settings
        AppServices.errorLogger.init(initializer)

        val msg = StringBuilder("complete #").append(AppServices.sessionNumber)
            .append(" for '").append((initializer.config as AdConfig).casId)
            .append("' SDK 4.8.2-beta1 ")
        val region = AppServices.installId
        if (region != null) {
            msg.append(" ").append(region)
        }
        val location = config.location
        if (location != null) {
            msg.append(" ").append(location)
        }

        // Test mode raises the summary from INFO to ERROR and appends a warning so that it stands
        // out in the log.
        var logLevel = Log.INFO
        if (AppServices.isTestMode()) {
            logLevel = Log.ERROR
            msg.append(" in TEST AD MODE")
                .append("\nMake sure you replace these test ad mode to FALSE before publishing your app.")
                .append("\n!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!")
        }
        debug(initializer.config, msg.toString(), logLevel)
        initializer.collectors.startSession(initializer)

        val casId = (initializer.config as AdConfig).casId
        // Only sources whose adapter config has parameters are set up here; source 3 is then set
        // up in every run.
        for (source in AdSource.sources) {
            if (source != null && source.adapter?.config?.parameters != null) {
                source.setup(config, casId, false)
            }
        }
        AdSource.get(3).setup(config, casId, false)

        var earlyInitSource: AdSource? = null
        val openTestSuit = AppServices.getString("OpenTestSuit")
        // Metadata picks one source for an early Test Suit setup, or, for "cas", opens the suite
        // by reflection using the current activity or else the application.
        if (openTestSuit != null) when (openTestSuit) {
            "admob" -> earlyInitSource = AdSource.ADMOB
            "is" -> earlyInitSource = AdSource.IRONSOURCE
            "max" -> earlyInitSource = AdSource.MAX
            "cas" -> {
                val testId = (initializer.config as AdConfig).casId
                try {
                    val testSuitClass = Class.forName("com.velvovik.testsuit.TestSuit")
                    val activityContext: Context? = AppServices.appContext.activityOrNull
                        ?: AppServices.appContext.application
                    testSuitClass.getMethod("open", Context::class.java, String::class.java)
                        .invoke(null, activityContext, testId)
                } catch (e: AssertionError) {
                    throw e
                } catch (e: Throwable) {
                    ErrorLogger.logError(e, StringBuilder("Open Test Suit failed "), AppServices, Log.ERROR)
                }
            }
        }

        earlyInitSource?.let {
            debug(initializer.config, it.name + " Begin early init for Test Suit", Log.VERBOSE)
            it.setup(initializer.settings, (initializer.config as AdConfig).casId, true)
        }

        // Inside this block, this, sdk, connect and requestAttribution belong to the attribution
        // helper. If its SDK class cannot be loaded, the helper is removed from AppServices and
        // nothing else here runs.
        AppServices.tenjin?.run {
            val tenjinClass = loadClassOrNull("com.tenjin.android.TenjinSDK")
            if (tenjinClass == null) {
                debug(this, "SDK Not included", Log.DEBUG)
                AppServices.tenjin = null
            }
            val tenjin = if (tenjinClass != null) connectSdk(tenjinClass) else null
            if (tenjinClass != null && tenjin != null) {
                try {
                    // The numeric suffix after the last '-' of the waterfall name is appended:
                    // "main-12" gives 12, while "main-b" or a name without '-' is skipped.
                    initializer.stats.waterfallName?.let { subversion ->
                        val index = subversion.lastIndexOf("-")
                        if (index != -1) {
                            subversion.substring(index + 1).toIntOrNull()?.let { subVersion ->
                                debug(this, "Append app subversion: $subVersion", Log.DEBUG)
                                tenjinClass.getMethod("appendAppSubversion", Int::class.java)
                                    .invoke(tenjin, subVersion)
                            }
                        }
                    }
                } catch (e: AssertionError) {
                    throw e
                } catch (e: Throwable) {
                    debug(this, "Failed to set A/B test subversion " + Log.getStackTraceString(e), Log.ERROR)
                }


                if (sdk == null) {
                    requestAttribution(initializer)
                } else {
                    try {
                        // tenjin_set_consent is missing or negative by default, which counts as
                        // enabled; only an explicit 0 skips consent handling.
                        var doSetConsent = initializer.config.getIntParameter("tenjin_set_consent", -1)
                        if (doSetConsent < 0) doSetConsent = 1 // true
                        if (doSetConsent != 0) {
                            if (AppServices.privacy.isChildDirected()
                                || AppServices.privacy.hasConsent(33) == false
                            ) {
                                // If user has not given consent or age is limited
                                val tenjinList =
                                    initializer.config.getParameter("tenjin_opt_out_list")?.toString()
                                // With no list, three default parameters are opted out. "none"
                                // opts in, "all" opts out fully, and any other value is a comma
                                // list, for example "imei,imsi" gives two parameters.
                                if (tenjinList == null) {
                                    tenjinClass.getMethod("optOutParams", Array<String>::class.java)
                                        .invoke(sdk, arrayOf("advertising_id", "limit_ad_tracking", "imei"))
                                } else if (tenjinList == "none") {
                                    tenjinClass.getMethod("optIn").invoke(tenjin)
                                } else if (tenjinList == "all") {
                                    tenjinClass.getMethod("optOut").invoke(tenjin)
                                } else {
                                    tenjinClass.getMethod("optOutParams", Array<String>::class.java)
                                        .invoke(sdk, tenjinList.split(',').toTypedArray())
                                }
                            } else {
                                // If user has given consent
                                tenjinClass.getMethod("optIn").invoke(tenjin)
                            }
                        }
                    } catch (e: AssertionError) {
                        throw e
                    } catch (e: Throwable) {
                        debug(this, "Failed to set User consent " + Log.getStackTraceString(e), Log.ERROR)
                    }
                    try {
                        // tenjin_cache is also on by default and only 0 turns it off. The method
                        // is looked up with the boxed Boolean type and invoked with the result of
                        // the != 0 test.
                        var doSetCache = initializer.config.getIntParameter("tenjin_cache", -1)
                        if (doSetCache < 0) doSetCache = 1
                        tenjinClass.getMethod("setCacheEventSetting", Boolean::class.javaObjectType)
                            .invoke(tenjin, (doSetCache != 0))
                    } catch (e: AssertionError) {
                        throw e
                    } catch (e: Throwable) {
                        debug(this, "Failed to setCacheEventSetting " + Log.getStackTraceString(e), Log.ERROR)
                    }
                    connect()
                    requestAttribution(initializer)
                }
            }
        }

        // Queued purchases are taken and the queue is cleared under the registry lock, so each one
        // is reported once.
        val purchases = synchronized(AdapterRegistry.adaptersLock) {
            val pending = AdapterRegistry.adapterList
            AdapterRegistry.adapterList = null
            pending
        }
        purchases?.forEach { initializer.reportPurchase(it) }

        // Each existing loader is rebuilt for the new settings, keeps its pending request and
        // handler, and starts loading. The old loader's bidding and waterfall units are destroyed
        // and its controllers detached. A format that createAdSet now rejects ends with an empty
        // slot.
        loaders = Array(loaders.size) { i ->
            loaders[i]?.let { manager ->
                val ecpm = config.ecpmByType[manager.format.value]
                val loader = createAdSet(manager.format, casId, config, ecpm)
                if (loader != null) {
                    loader.loadRequest = manager.loadRequest
                    loader.handlerHolder.ref = manager.handlerHolder.ref
                    loader.startRequest()
                }
                manager.loadRequest = null
                val price = manager.bidding
                price.units.forEach { it.destroyAd() }
                price.callback = null
                price.running = false
                val adapters = manager.waterfall
                adapters.units.forEach { it.destroyAd() }
                // Moving the index to the end leaves the old waterfall with no units left to try.
                adapters.unitIndex = adapters.units.size
                adapters.controller = null
                loader
            }
        }

        // The provider parameters are released; a later read loads them again from the settings.
        config.providers.forEach { synchronized(it.lock) { it.parameters = null } }

        // When an earlier error is cleared by this success, a new init attempt is scheduled with a
        // delay of 60000.
        if (lastError != null) {
            lastError = null
            this.config.retryInitDelayed(60000)
        }
        initRequest.onSuccess()
        contentLoader?.let { manager ->
            // Loading mode 5 disables autoload
            val autoload = CAS.settings.loadingMode != 5
            // Flag bit 2 drives interstitial autoload and bit 4 rewarded autoload: flags 6 enable
            // both, and flags 2 enable interstitial only.
            manager.interstitialContent.setAutoloadEnabled(
                autoload && (manager.enabledFlags and 2) == 2
            )
            manager.rewardedContent.setAutoloadEnabled(
                autoload && (manager.enabledFlags and 4) == 4
            )
        }
        // Clears the stored error and notifies waiting listeners of success.
        setError(null, null)
    }

    companion object {
        @JvmStatic
        fun notifyInitListeners(mediationManager: MainAdAdapter) {
            val listeners = mediationManager.initListeners ?: return
            val msg = mediationManager.lastError
            val manager: MediationManager = mediationManager.contentLoader
                ?: ConfigMediationManager((mediationManager.config as AdConfig).casId)

            val config = mediationManager.initializer.settings
            val info = InitialConfiguration(
                msg,
                manager,
                config.location,
                AppServices.privacy.let { privacy ->
                    when {
                        // A granted GDPR consent or consent status 0, 4 or 10 yields false.
                        // Otherwise the flag is true when US privacy or GDPR applies.
                        privacy.gdprConsent == 1 -> false
                        AppServices.consent.status == 0 -> false
                        AppServices.consent.status == 4 -> false
                        AppServices.consent.status == 10 -> false
                        privacy.isAppliesUSPrivacy() -> true
                        privacy.isAppliesGDPR() -> true
                        else -> false
                    }
                },
                if (mediationManager.lastError != null) 11 else AppServices.consent.status
            )
            for (listener in listeners) {
                // One failing listener is logged and does not stop the rest, but an AssertionError
                // is rethrown.
                try {
                    listener.onCASInitialized(info)
                } catch (e: AssertionError) {
                    throw e
                } catch (e: Throwable) {
                    debug(mediationManager, "Init listener " + Log.getStackTraceString(e), Log.ERROR)
                }
            }
            // Listeners are dropped only after a result without error, so after a failure they
            // also receive the next result.
            if (info.error == null) {
                mediationManager.initListeners = null
            }
        }
    }
}
