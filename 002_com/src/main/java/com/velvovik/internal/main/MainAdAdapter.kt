/*
 * Drives initialization of the main mediation adapter. initAds either reuses an already loaded
 * configuration or sends a RemoteConfigRequest. A server response comes back through
 * applyRemoteConfig and a server failure through handleRequestError. applyRemoteConfig installs
 * the configuration, may swap in a test configuration, disables networks and notifies config
 * listeners, then calls run. run builds the tracking fields, starts early network init, the
 * optional test suite and the analytics SDK, rebuilds the per-format loaders and reports success.
 * Errors go through handleError, which fails the init request and notifies InitializationListeners
 * on the main handler.
 */
package com.velvovik.internal.main

import android.app.Application
import android.content.Context
import android.os.Build
import android.os.Build.VERSION
import android.util.Log
import com.velvovik.internal.CASUtils
import com.velvovik.internal.ExceptionLogger
import com.velvovik.internal.JsonStringWriter
import com.velvovik.internal.JsonUtils
import com.velvovik.internal.bidding.BiddingJson
import com.velvovik.internal.content.AbstractCasRequest
import com.velvovik.internal.content.AbstractMediationParameters
import com.velvovik.internal.content.LoadQueue
import com.velvovik.internal.mediation.AdSettingsState
import com.velvovik.internal.mediation.ConfigMediationManager
import com.velvovik.internal.mediation.FormatLoader
import com.velvovik.internal.mediation.MediationConfig
import com.velvovik.internal.mediation.MediationLog
import com.velvovik.internal.mediation.MediationNetwork
import com.velvovik.internal.services.AdsSettingsImpl
import com.velvovik.internal.services.DeviceInfo
import com.velvovik.internal.services.SdkService
import com.velvovik.mediation.DebugUnitLogger
import com.velvovik.mediation.core.MediationAdLoader
import com.velvovik.mediation.core.MediationAdUnitRequest
import com.velvovik.mediation.core.MediationAdapterBase
import com.velvovik.mediation.core.MediationAppOpenAdRequest
import com.velvovik.mediation.core.MediationBannerAdRequest
import com.velvovik.mediation.core.MediationInitAdRequest
import com.velvovik.mediation.core.MediationInterstitialAdRequest
import com.velvovik.mediation.core.MediationNativeAdRequest
import com.velvovik.mediation.core.MediationRewardedAdRequest
import com.velvovik.sdk.AdFormat
import com.velvovik.sdk.base.CASHandler
import com.cleversolutions.ads.AdError
import com.cleversolutions.ads.InitialConfiguration
import com.cleversolutions.ads.InitializationListener
import com.cleversolutions.ads.android.CAS
import org.json.JSONArray
import org.json.JSONObject
import java.io.File
import java.lang.ref.WeakReference
import java.util.Arrays

/**
 * Implements Runnable so that run can pass this adapter to SdkService.isPostponed as itself;
 * applyRemoteConfig calls run directly on its last line.
 */
@Suppress("DEPRECATION")
internal class MainAdAdapter(
    casId: String,
    context: Application
) : MediationAdapterBase(), Runnable {

    /**
     * One slot per ad format, indexed by request.format.value. getAdLoader fills empty slots
     * lazily, and run swaps in a whole new array built from the current config. A format value of
     * 7 or more fails the size check in getAdLoader.
     */
    var loaders = arrayOfNulls<FormatLoader>(7)
    val formatConfigs = arrayOfNulls<LoadQueue>(7)

    /**
     * Kotlin runs initializers in declaration order, so casId is set before services is
     * constructed from the same config below.
     */
    init {
        (config as AbstractCasRequest).casId = casId
    }

    val services = ServiceContainer(
        config as AbstractCasRequest,
        context
    )
    /**
     * Optional. When set, run toggles interstitial and rewarded autoload from its flags.
     * notifyInitListeners passes it, or a fresh ConfigMediationManager when it is null.
     */
    var adSettings: AdSettingsState? = null
    /**
     * Last reported init error message. handleError compares against it to suppress repeated
     * reports, run clears it on success, and notifyInitListeners reports status 11 while it is
     * non-null.
     */
    var lastError: String? = null

    /**
     * Once set by a failure to build the request body, every later initAds call goes straight to
     * commitFirstRun instead of building the body again.
     */
    var fallbackMode = false
    /**
     * Counts "Connection failed" results in handleRequestError. The first two only report
     * NO_CONNECTION; from the third on, the cached config is used if it has providers.
     */
    var connectFailures = 0

    /**
     * A null list means nobody is waiting. notifyInitListeners drops the list after a notification
     * without an error.
     */
    var initListeners: ArrayList<InitializationListener>? = null

    init {
        // Weak reference, so the config holder does not keep this adapter reachable by itself.
        config.adapterHolder.adapterRef = WeakReference(this)

        (config as MediationConfig).loadTimeout = 33
    }

    /**
     * Fails initRequest whenever an AdError is given, then continues only if the message is null
     * or differs from lastError. A (null, null) call therefore always reaches listener
     * notification, while a second identical "Connection failed" only fails the request. A
     * non-null message also reports status 11 to gdprState with the pending flow's dismiss
     * listener.
     */
    fun handleError(e: AdError?, error: String?) {
        if (e != null) initRequest.onFailure(e)
        if (error == null || lastError != error) {
            lastError = error
            if (error != null) {
                SdkService.gdprState.reportStatus(
                    11,
                    SdkService.gdprState.pendingFlow?.dismissListener
                )
            }
            // Listeners are called on the main thread through CASHandler.main, not on the caller's
            // thread.
            if (initListeners != null) CASHandler.main { notifyInitListeners() }
        }
    }

    override fun getSDKVersion(): String = "4.6.0"

    override fun getAdapterVersion(): String = "4.6.0"

    override fun getActivityClass(): Class<MainAdAdapter> = MainAdAdapter::class.java

    override fun loadAd(request: MediationAppOpenAdRequest): MediationAdLoader? = getAdLoader(request)

    /**
     * Picks where the configuration comes from. With loadState 2 or a test request whose casId has
     * no dot, the current config is applied at once. Otherwise a RemoteConfigRequest is sent and
     * this method returns without applying anything. Only if creating or sending that request
     * throws does it fall through to applyRemoteConfig(null).
     */
    override fun initAds(request: MediationInitAdRequest) {
        // The class name differs when the shrinker rules were not applied
        if (MainAdAdapter::class.simpleName != "MainAdAdapter") {
            DebugUnitLogger.log(
                this,
                "Failed to find some required classes. Please ensure proguard rules have not been omitted from the build.",
                Log.ERROR
            )
        }
        // Probe call: if wrap throws, a replaced org.json implementation is on the classpath. The
        // result is only logged and init continues.
        try {
            JSONObject.wrap(JSONObject.NULL)
        } catch (exception: Throwable) {
            DebugUnitLogger.log(
                this,
                "Detected non-Android core JSON library. Please double-check that none of your third party libraries include custom implementation of org.json.JSONObject. " + Log.getStackTraceString(
                    exception
                ),
                Log.ERROR
            )
        }
        // loadState 2 is the value applyRemoteConfig assigns to a freshly parsed response, so an
        // already loaded config is reused instead of being requested again.
        if (services.remoteConfig.loadState == 2) {
            DebugUnitLogger.log(this, "Remote configuration applied from cache", Log.DEBUG)
            applyRemoteConfig(null)
            return
        }
        // A test request for a casId without a dot never contacts the server. applyRemoteConfig
        // may still swap in a test config.
        if (request.isTestRequest && !(config as AbstractCasRequest).casId.contains('.')) {
            applyRemoteConfig(null)
            return
        }
        val context = request.context
        try {
            val adsConfigRequest =
                RemoteConfigRequest(context, this)
            if (fallbackMode) {
                adsConfigRequest.commitFirstRun()
            } else {
                try {
                    adsConfigRequest.buildRequestBody(context)
                } catch (e: Throwable) {
                    DebugUnitLogger.log(
                        this,
                        "Failed to create request body " + Log.getStackTraceString(e),
                        Log.WARN
                    )

                    // Set before commitFirstRun, so retries skip the body build that just failed.
                    fallbackMode = true
                    adsConfigRequest.commitFirstRun()
                }
            }
            // Reached only when the request was created and started, so the fallback apply below
            // is skipped.
            adsConfigRequest.updateRemoteConfig()
            return
        } catch (e: Throwable) {
            DebugUnitLogger.log(
                this,
                "Failed to create server request " + Log.getStackTraceString(e),
                Log.ERROR
            )
        }
        applyRemoteConfig(null)
    }

    fun applyRemoteConfig(json: JSONObject?) {
        // Only the null-json path depends on network availability. A server response passed in is
        // applied even while offline.
        if (json == null && !SdkService.networkManager.isNetworkAvailable()) {
            handleError(AdError.NO_CONNECTION, "Connection failed")
            return
        }
        val services = services
        // The config cast to its parameters type. Its lock guards the parameters map replaced in
        // Step 6.
        val logger = services.config as AbstractMediationParameters
        if (json != null) {
            services.remoteConfig = RemoteAdsConfig(
                json,
                (services.config as AbstractCasRequest).casId
            ).apply {
                loadState = 2
            }
        }

        // When SdkService.applyRemoteConfig returns true, the loaded config is replaced by a test
        // config. It is parsed from the testMediationData metadata, or built as a single-provider
        // default when that metadata is null or empty.
        val instance = SdkService
        // ----------------- Step 1.
        if (instance.applyRemoteConfig(services.remoteConfig)) {
            // ----------------- Step 2.
            DebugUnitLogger.log(services.config, "Apply test ads configuration", Log.DEBUG)

            val mainCas = (services.config as AbstractCasRequest).casId
            val testData = instance.getMetadata("testMediationData")
            val newTestConfig =
                if (testData.isNullOrEmpty()) {
                    // The default has one provider with ecpm 1.0, and its settings string carries
                    // only the APP_OPEN unit key built as "<field>_id".
                    RemoteAdsConfig(
                        JSONObject()
                            .put("oEcpm", JSONArray().put(1.0))
                            .put(
                                "providers", JSONArray().put(
                                    JSONObject()
                                        .put("id", MediationNetwork.admob.id)
                                        .put("label", "Direct")
                                        .put(
                                            "settings",
                                            "{\"${AdFormat.APP_OPEN.field}_id\":\"ca-app-pub-3940256099942544/9257395921\"}"
                                        )
                                ),
                            ),
                        mainCas
                    )
                } else {
                    DebugUnitLogger.log(instance, "Apply test config: $testData", Log.VERBOSE)
                    RemoteAdsConfig(JSONObject(testData), mainCas)
                }
            // ----------------- Step 2.1
            if (newTestConfig.admobAppId == null) {
                // Force set test ad mode admob id
                newTestConfig.admobAppId = "ca-app-pub-3940256099942544~3347511713"
            }

            // ----------------- Step 3.
            val currentConfig = services.remoteConfig
            // The test config inherits the live config's load state, delays, location and IP. It
            // also takes over the same json object, so Step 6 still applies the server's
            // mainConfig and config array. pausedNets is removed from that shared object, so no
            // network is paused during testing.
            newTestConfig.loadState = currentConfig.loadState
            newTestConfig.interDelay = currentConfig.interDelay
            newTestConfig.bannerRefresh = currentConfig.bannerRefresh
            newTestConfig.json?.remove("config")
            newTestConfig.location = currentConfig.location
            newTestConfig.userIp = currentConfig.userIp
            newTestConfig.json = currentConfig.json
            newTestConfig.json?.remove("pausedNets")
            // ----------------- Step 4.
            services.remoteConfig = newTestConfig
        } else json?.let {
            DebugUnitLogger.log(services.config, "Apply new remote configuration", Log.DEBUG)
        }

        // ----------------- Step 5.
        instance.getMetadata("disableMediationSources")?.let {
            // Applied in both test and normal mode. The metadata value is split on commas, and
            // each entry is passed to MediationNetwork.disable tagged "Metadata".
            MediationNetwork.disable(it.split(','), "Metadata")
        }

        // ----------------- Step 6.
        val remoteSettings = services.remoteConfig.json
        // json is null when this config was already applied, because the end of this method drops
        // it. A reapply from cache therefore skips this whole block.
        if (remoteSettings != null) {
            // 1. Apply Main App ID settings
            synchronized(logger.lock) {
                remoteSettings.optJSONObject("mainConfig").let {
                    // A missing mainConfig sets parameters to null, which clears any values from
                    // an earlier config.
                    logger.parameters = if (it != null) JsonUtils.toMap(it) else null
                }
            }
            // 2. Apply "pausedNets" – Used for disable Mediation networks
            CASUtils.getStringArray(remoteSettings, "pausedNets")?.let {
                MediationNetwork.disable(it.toList(), "Remote config")
            }
            // 3. Apply "config" – Update list of Mediation Networks settings
            MediationNetwork.applyConfig(remoteSettings.optJSONArray("config"))
        }

        // Change IO thread count if local setting is set.
        val ioThreads = logger.getIntParameter("io_threads", -1)
        // The default -1 means the parameter is unset. Zero passes the check and is forwarded to
        // setCorePoolSize.
        if (ioThreads > -1) {
            CASHandler.ioExecutor.setCorePoolSize(ioThreads)
        }

        // Empties every cached ad-unit slot under slotsLock before the listeners below see the new
        // config.
        synchronized(services.slotsLock) { Arrays.fill(services.adUnitSlots, null) }

        val configListeners = arrayOf<ConfigListener>(
            CAS.settings as AdsSettingsImpl,
            SdkService.gdprState,
            SdkService.deviceInfo,
            SdkService.locationManager,
            SdkService.privacyStore,
            services.analytics,
            services.configService,
            services.tracking
        )

        // Every listener receives the same services container. The two optional SdkService members
        // are skipped when they are null.
        for (configListener in configListeners) configListener.applyConfig(services)
        SdkService.appRegistry?.applyConfig(services)
        SdkService.lifecycleObserver?.applyConfig(services)

        // From here on, a call with json == null finds no json, so Step 6 does not run again for
        // this config.
        services.remoteConfig.json = null // Save minimal memory
        // Finishes init synchronously, unless run finds itself postponed by SdkService.
        run()
    }


    /**
     * Maps a server error string to either a retry with cached data or a failure. Example for
     * "Connection failed": calls 1 and 2 report NO_CONNECTION. Call 3 applies the cached config if
     * it has providers, otherwise it fails with code 7. "Not registered ID" logs and then, like
     * any unlisted message, applies config in test mode or fails with code 10.
     */
    fun handleRequestError(error: String) {
        when (error) {
            "Not registered ID" -> DebugUnitLogger.log(
                this,
                "CAS ID is not registered in system: ${(config as AbstractCasRequest).casId}",
                Log.ERROR
            )

            "Server error" -> if (services.remoteConfig.providers.isEmpty() && !SdkService.isTestMode()) {
                // A server error without cached providers outside test mode leaves nothing to run
                // on, so init fails with code 7.
                handleError(AdError(7, error), error)
                return
            } else {
                applyRemoteConfig(null)
                return
            }

            "Bad internet" -> {
                // Reported with the same "Connection failed" message, so it shares handleError's
                // de-duplication with the case below.
                handleError(AdError.NO_CONNECTION, "Connection failed")
                return
            }

            "Connection failed" -> {
                connectFailures++
                if (connectFailures < 3) {
                    handleError(AdError.NO_CONNECTION, error)
                    return
                }
                // From the third failure on, cached providers let init continue with the existing
                // config.
                if (services.remoteConfig.providers.isEmpty()) {
                    handleError(AdError(7, "Server error"), error)
                    return
                }
                applyRemoteConfig(null)
                return
            }
        }
        if (SdkService.isTestMode()) {
            applyRemoteConfig(null)
        } else {
            handleError(AdError(10, error), error)
        }
    }

    /**
     * Final stage of init. It returns early while SdkService postpones this Runnable, including
     * after gdprState.showIfNeeded shows a consent flow. After that it logs completion, sets up
     * tracking and networks, swaps the loaders, fires initRequest.onSuccess and notifies
     * listeners.
     */
    override fun run() {
        if (SdkService.isPostponed(this)) {
            DebugUnitLogger.log(this, "Postponed", Log.DEBUG)
            return
        }
        if (SdkService.gdprState.showIfNeeded()) {
            if (SdkService.isPostponed(this)) {
                return
            }
        }
        val services = services
        // Names the casId and the remote location. Test mode appends a warning and logs the
        // message at ERROR level instead of INFO.
        var complete =
            "complete (4.6.0) for '${(services.config as AbstractCasRequest).casId}' from ${services.remoteConfig.location}"
        if (SdkService.isTestMode()) {
            complete += " in TEST AD MODE\nMake sure you replace these test ad mode to FALSE before publishing your app.\n!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!"
            DebugUnitLogger.log(services.config, complete, Log.ERROR)
        } else {
            DebugUnitLogger.log(services.config, complete, Log.INFO)
        }

        services.apply {
            // Start of Tracking feature
            val tracking = tracking
            // If commonFields is already non-empty, eventFlags is zero, the endpoint is empty or
            // test mode is on, commonFields is reset to empty and no event files are opened.
            if (tracking.commonFields.length > 0
                || tracking.eventFlags == 0
                || tracking.endpointUrl.isEmpty()
                || SdkService.isTestMode()
            ) {
                tracking.commonFields = ""
            } else {
                // Builds one JSON object of device, app and session fields. Only its inner text is
                // kept as commonFields further down.
                val writer = JsonStringWriter()
                writer.open(3, "{")
                val mainId = (config as AbstractCasRequest).casId
                mainId?.let {
                    writer.name("app_id")
                    writer.stringValue(it)
                }
                BiddingJson.writeInts(writer, "platform", 0, "casv", 406000)
                val deviceInfo = SdkService.deviceInfo
                deviceInfo.appVersion?.let {
                    writer.name("appv")
                    writer.stringValue(it)
                }
                writer.name("session")
                writer.value(SdkService.sessionCount.toLong())
                SdkService.installId?.let {
                    writer.name("install_id")
                    writer.stringValue(it)
                }
                writer.name("install_time")
                writer.value(SdkService.firstInstallTime)
                Build.BRAND?.let {
                    writer.name("brand")
                    writer.stringValue(it)
                }
                Build.MODEL?.let {
                    writer.name("model")
                    writer.stringValue(it)
                }
                writer.name("country")
                writer.stringValue(SdkService.locationManager.country ?: "--")
                deviceInfo.advertId?.let {
                    writer.name("advertising_id")
                    writer.stringValue(it)
                }
                writer.name("ad_id_tracking")
                writer.value(deviceInfo.advertIdTracking.toLong())
                analytics.waterfallName?.let {
                    writer.name("abtest")
                    writer.stringValue(it)
                }
                writer.name("config_actual")
                writer.value(remoteConfig.loadState.toLong())
                val releaseVersion = VERSION.RELEASE
                val osVersion = if (releaseVersion == null || releaseVersion.isBlank()) "0.0.0"
                else {
                    val components = releaseVersion.split('.')
                    components[0] + '.' +
                            components.getOrElse(1) { "0" } + '.' +
                            components.getOrElse(2) { "0" }
                }
                writer.name("osv")
                writer.stringValue(osVersion)
                writer.name("vpn")
                writer.value(if (SdkService.networkManager.isVpn()) 1L else 0L)
                writer.name("device_type")
                writer.value(deviceInfo.deviceType.toLong())
                writer.name("install_from")
                writer.stringValue(deviceInfo.appStorePackage)
                // The emulator and rooted keys are written only when true and are omitted
                // otherwise.
                if (DeviceInfo.isEmulator()) {
                    writer.name("emulator")
                    writer.value(1L)
                }
                if (DeviceInfo.isRooted()) {
                    writer.name("rooted")
                    writer.value(1L)
                }
                writer.close(3, 5, "}").out.toString()
                val out = writer.out
                // Drops the first and last characters, the outer braces. commonFields then holds
                // bare fields such as "app_id":"...","platform":0.
                tracking.commonFields = out.substring(1, out.length - 1)

                // Load pending events into memory from file
                val filesDirectory = (SdkService.appContext.getApplication() as Context).filesDir
                // The short id keeps the event files and the track counter separate for each
                // casId.
                val shortId = CASUtils.shortId(mainId)
                tracking.shortId = shortId
                val fileName = "_track_events_$shortId.dat"
                // Both names share the suffix. For example, shortId "ab" gives
                // cas_track_events_ab.dat and cas_temp_track_events_ab.dat in filesDir.
                tracking.eventsFile = File(filesDirectory, "cas$fileName")
                tracking.backupFile = File(filesDirectory, "cas_temp$fileName")
                // Read with the same shortId suffix, defaulting to 0 on first use.
                tracking.trackNumber =
                    SdkService.preferences.getInt("cas_track_number$shortId", 0)

                // Backup events go into pendingEvents only when retries are enabled; otherwise the
                // backup file is cleared. The main events file is then restored into the same list
                // in either case.
                if (tracking.retryEnabled) {
                    tracking.restoreEvents(tracking.backupFile, tracking.pendingEvents)
                } else {
                    tracking.clearEvents(tracking.backupFile)
                }

                tracking.restoreEvents(tracking.eventsFile, tracking.pendingEvents)
                // createEvent(6) may return null. Otherwise its run is invoked on the current
                // thread.
                tracking.createEvent(6)?.run()

            }
        }

        val remoteConfig = services.remoteConfig
        val mainCas = (services.config as AbstractCasRequest).casId
        // Begin early init each Mediation adapter
        for (adNetworkInfo in MediationNetwork.networks) {
            // Only networks whose adapter config already holds parameters start early init here.
            // MediationNetwork.get(3) is initialized after the loop regardless.
            adNetworkInfo?.run {
                if (adapter?.config?.parameters != null) {
                    initNetwork(remoteConfig, mainCas, false)
                }
            }
        }
        MediationNetwork.get(3).initNetwork(remoteConfig, mainCas, false)

        // Start Mediation Test Suit if used
        SdkService.getMetadata("OpenTestSuit")?.let {
            // "cas" opens the test suite by reflection and yields null, so no network init
            // follows. "admob", "is" and "max" pick a network to early-init with the flag true.
            // Any other value does nothing.
            val ad = when (it) {
                "cas" -> {
                    val suitTag = MainRegistry.testSuitTag
                    val mainId = (services.config as AbstractCasRequest).casId
                    try {
                        // Reflection keeps the test-suite module optional. Any failure, including
                        // a missing class, is only logged.
                        Class.forName("com.velvovik.testsuit.TestSuit")
                            .getMethod("open", Context::class.java, String::class.java)
                            .invoke(
                                null,
                                SdkService.appContext.getActivityOrNull()
                                    ?: SdkService.appContext.getApplication(),
                                mainId
                            )
                    } catch (e: Throwable) {
                        ExceptionLogger.log(e, StringBuilder("Open Test Suit failed "), SdkService, Log.ERROR)
                    }
                    null
                }

                "admob" -> MediationNetwork.admob
                "is" -> MediationNetwork.ironSource
                "max" -> MediationNetwork.max
                else -> null
            }
            if (ad != null) {
                DebugUnitLogger.log(
                    services.config,
                    "${ad.label} Begin early init for Test Suit",
                    Log.VERBOSE
                )
                ad.initNetwork(services.remoteConfig, (services.config as AbstractCasRequest).casId, true)
            }
        }

        // Begin connect Tenjin Analytics if available
        SdkService.appRegistry?.let { analytics ->
            val tenjin = CASUtils.findClass("com.tenjin.android.TenjinSDK")
            // With the class absent, appRegistry is cleared, so the null-safe appRegistry calls in
            // applyRemoteConfig and here skip it from then on.
            if (tenjin == null) {
                DebugUnitLogger.log(analytics, "SDK Not included", Log.DEBUG)
                SdkService.appRegistry = null
            }
            // connectSdk may return null, and then no subversion, consent, cache or connect step
            // runs.
            val instance = tenjin?.let { analytics.connectSdk(it) }
            if (tenjin != null && instance != null) {
                try {
                    val waterfallName = services.analytics.waterfallName
                    // The subversion is the integer after the last dash of waterfallName.
                    // "main-12" appends 12, while "main-b" or a name without a dash appends
                    // nothing.
                    waterfallName
                        ?.lastIndexOf("-")?.takeIf { it != -1 }?.let { index ->
                            val subVersion =
                                waterfallName.substring(index + 1).toIntOrNull()
                            if (subVersion != null) {
                                DebugUnitLogger.log(
                                    analytics,
                                    "Append app subversion: $subVersion",
                                    Log.DEBUG
                                )
                                tenjin.getMethod("appendAppSubversion", Int::class.java)
                                    .invoke(instance, subVersion)
                            }
                        }
                } catch (e: Throwable) {
                    DebugUnitLogger.log(
                        analytics,
                        "Failed to set A/B test subversion ${Log.getStackTraceString(e)}",
                        Log.ERROR
                    )
                }
                // A null sdkInstance skips consent, cache setting and connect2 together.
                if (analytics.sdkInstance != null) {
                    try {
                        // Runs only when tenjin_set_consent is true. Opt-in happens when
                        // consentStatus is not 1 and hasConsent(33) is true or null. Otherwise
                        // tenjin_opt_out_list decides: null opts out three default fields, "none"
                        // opts in, "all" opts out fully, and any other value is a comma list of
                        // fields.
                        if (services.config.getBoolParameter("tenjin_set_consent")) {
                            val consentStatus = SdkService.privacyStore
                            if (consentStatus.consentStatus != 1
                                && consentStatus.hasConsent(33) != false
                            ) {
                                tenjin.getMethod("optIn").invoke(instance)
                            } else {
                                val optOutList = services.config.getStrParameter("tenjin_opt_out_list")
                                when (optOutList) {
                                    null -> {
                                        tenjin.getMethod("optOutParams", Array<String>::class.java)
                                            .invoke(
                                                analytics.tenjinInstance,
                                                arrayOf(
                                                    "advertising_id",
                                                    "limit_ad_tracking",
                                                    "imei"
                                                )
                                            )
                                    }

                                    "none" -> {
                                        tenjin.getMethod("optIn").invoke(instance)
                                    }

                                    "all" -> {
                                        tenjin.getMethod("optOut").invoke(instance)
                                    }

                                    else -> {
                                        tenjin.getMethod("optOutParams", Array<String>::class.java)
                                            .invoke(
                                                analytics.tenjinInstance,
                                                optOutList.split(',').toTypedArray()
                                            )
                                    }
                                }
                            }
                        }
                    } catch (e: Throwable) {
                        DebugUnitLogger.log(
                            analytics,
                            "Failed to set User consent " + Log.getStackTraceString(e),
                            Log.ERROR
                        )
                    }

                    try {
                        val enabled = services.config.getBoolParameter("tenjin_cache")
                        // The boxed Boolean class is used for lookup, so only a method declared
                        // with a java.lang.Boolean parameter matches.
                        val method = tenjin.getMethod(
                            "setCacheEventSetting",
                            Boolean::class.javaObjectType
                        )
                        method.invoke(instance, enabled)
                    } catch (e: Throwable) {
                        DebugUnitLogger.log(
                            analytics,
                            "Failed to setCacheEventSetting ${Log.getStackTraceString(e)}",
                            Log.ERROR
                        )
                    }

                    // Called only after the subversion, consent and cache settings above have been
                    // attempted.
                    analytics.connect2()
                }
            }
        }

        // Renewal Format loaders with new config
        val newLoaders = arrayOfNulls<FormatLoader>(loaders.size)
        // Each existing loader is rebuilt for its format from the current config, keeping the
        // pending ad and bidding state. The old loader's bidders, winner and slots are reset.
        // Formats with no loader stay null, and getAdLoader creates them on first request.
        for (i in loaders.indices) {
            val loader = loaders[i]
            if (loader == null) {
                newLoaders[i] = null
                continue
            }
            val settings = this.services.remoteConfig
            val adUnitId = (config as AbstractCasRequest).casId
            val newLoader = MediationLog.create(
                loader.format,
                adUnitId,
                settings,
                settings.getECPMTable(loader.format)
            )
            // A null result still leaves the old loader cleaned up below and stores null in its
            // slot, so getAdLoader tries to create it again later.
            if (newLoader != null) {
                newLoader.pendingAd = loader.pendingAd
                newLoader.bidding = loader.bidding
                newLoader.start()
            }
            // Cleared so the pending ad belongs only to the new loader.
            loader.pendingAd = null
            val biddingUnit = loader.biddingUnit
            for (bidder in biddingUnit.bidders) {
                bidder.reset()
            }
            biddingUnit.winner = null
            biddingUnit.isRunning = false
            for (adapter in loader.slots.adAdapters) {
                adapter.failBid()
            }
            loader.slots.let { slots ->
                slots.count = slots.adAdapters.size
                slots.pending = null
            }
            newLoaders[i] = newLoader
        }
        loaders = newLoaders

        // Cleanup Config parameters
        for (providerConfig in this.services.remoteConfig.providers) {
            synchronized(providerConfig.lock) {
                providerConfig.parameters = null
            }
        }

        // Only a recovery from an earlier error also sets config.timeout to 60000.
        if (lastError != null) {
            lastError = null
            config.timeout = 60000
        }

        // Adapter init complete. Notify to Initialize request.
        initRequest.onSuccess()

        // Autoload is off for both formats whenever loadingMode is 5. Otherwise bit 0x2 of flags
        // enables interstitial and bit 0x4 enables rewarded autoload. For example, flags 6 enables
        // both and flags 2 only interstitial.
        adSettings?.let { settings ->
            val autoLoad = CAS.settings.loadingMode != 5
            settings.interstitialManager.setAutoloadEnabled(autoLoad && (settings.flags and 0x2) == 0x2)
            settings.rewardedManager.setAutoloadEnabled(autoLoad && (settings.flags and 0x4) == 0x4)
        }

        // A null message always passes handleError's change check, so listeners are notified of
        // success.
        handleError(null, null)
    }

    override fun loadAd(request: MediationBannerAdRequest): MediationAdLoader? = getAdLoader(request)

    override fun loadAd(request: MediationInterstitialAdRequest): MediationAdLoader? = getAdLoader(request)

    override fun loadAd(request: MediationRewardedAdRequest): MediationAdLoader? = getAdLoader(request)

    override fun loadAd(request: MediationNativeAdRequest): MediationAdLoader? = getAdLoader(request)

    /**
     * Before init, or for a format value at or above loaders.size, fails the request with
     * config.initError or NOT_INITIALIZED and returns null. Otherwise it creates and caches a
     * missing loader. If creation yields null, the request fails with code 10 and null is
     * returned.
     */
    fun getAdLoader(
        request: MediationAdUnitRequest
    ): FormatLoader? {
        val typeIndex = request.format.value
        // Reads the field once, so the size check and the cache write use the same array even if
        // run swaps the loaders meanwhile.
        val loaders = loaders

        if (isInitialized && loaders.size > typeIndex) {
            val loader = loaders[typeIndex] ?: run {
                MediationLog.create(
                    request.format,
                    (config as AbstractCasRequest).casId,
                    services.remoteConfig,
                    services.remoteConfig.getECPMTable(request.format)
                ).also { loaders[typeIndex] = it }
            }
            if (loader == null) {

                request.onFailure(
                    AdError(
                        10,
                        "CAS Id '${(config as AbstractCasRequest).casId}' has no configuration for the ${request.format.label} Ad format. Please contact our manager."
                    )
                )
            }
            return loader
        } else {
            request.onFailure((config as MediationConfig).initError ?: AdError.NOT_INITIALIZED)
        }
        return null
    }

    /**
     * Builds one InitialConfiguration and passes it to every listener; a throwing listener is
     * logged and the rest still run. showConsent needs consentStatus other than 1,
     * gdprState.status at most 3, and CCPA or GDPR applying. Status is 11 while an error is
     * pending, otherwise gdprState.status. After an error the listeners are kept, so a later
     * success notifies them again.
     */
    fun notifyInitListeners() {
        val listeners = initListeners ?: return
        val error = lastError
        val settings = adSettings ?: ConfigMediationManager((config as AbstractCasRequest).casId)
        val loc = services.remoteConfig.location
        val privacyStore = SdkService.privacyStore
        val showConsent = privacyStore.consentStatus != 1
                && SdkService.gdprState.status <= 3
                && (privacyStore.isAppliesCCPA() || privacyStore.isAppliesGDPR())
        val status = if (lastError != null) {
            11
        } else {
            SdkService.gdprState.status
        }
        val conf = InitialConfiguration(error, settings, loc, showConsent, status)
        listeners.forEach {
            try {
                it.onCASInitialized(conf)
            } catch (e: Throwable) {
                DebugUnitLogger.log(this, "Init listener ${Log.getStackTraceString(e)}", Log.ERROR)
            }
        }
        // Save memory and avoid memory leak.
        if (conf.error == null) {
            initListeners = null
        }
    }

}
