/*
 * Holds the main mediation configuration for one CAS ID and drives startup from stored data to
 * ready ad slots. The constructor loads saved mediation data. initAds either reuses that data or
 * posts a remote config request on the IO executor. applyRemoteConfig adopts any new JSON,
 * configures the shared services and then calls run(). run initializes network adapters, rebuilds
 * the per-format slots, sets up the Tenjin SDK by reflection, reports init success and finally
 * clears the error. Failures go through setError, which stores errorMessage and notifies
 * initListeners on the main thread. createAdLoader serves ads from formatSlots, which are indexed
 * by AdFormat.value.
 */
package com.velvovik.internal.mediation

import android.content.Context
import android.util.Log
import com.velvovik.internal.JsonUtils
import com.velvovik.internal.LogUtils
import com.velvovik.internal.ThrowableUtils
import com.velvovik.internal.Utils
import com.velvovik.internal.content.ContentController
import com.velvovik.internal.services.ABTestService
import com.velvovik.internal.services.HttpRequestTask
import com.velvovik.internal.services.IdentityService
import com.velvovik.internal.services.RemoteConfigRequest
import com.velvovik.internal.services.ServiceLocator
import com.velvovik.internal.services.SessionStore
import com.velvovik.internal.services.TrackingService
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
import org.json.JSONObject
import java.util.ArrayList

internal class MainAdAdapter(context: Context, casId: String) : MediationAdapterBase(), Runnable {

    /**
     * One slot per ad format, indexed by AdFormat.value; run() replaces this array wholesale, so
     * callers should not keep a reference to an old copy.
     */
    var formatSlots = arrayOfNulls<FormatAdSlot?>(7)

    val formatLoaders = arrayOfNulls<ContentController?>(7)
    /**
     * Per-format lists of unit configs; reads and writes here are guarded by lock, and run()
     * clears every entry.
     */
    val pendingListeners = arrayOfNulls<ArrayList<UnitConfig>?>(7)
    val lock = Any()
    var loadingConfig: AdLoadingConfig? = null

    /**
     * Current configuration: replaced by fresh remote data in applyRemoteConfig, or merged into
     * when test mode is on.
     */
    var mediationData: MediationData

    val abTest = ABTestService()
    val sessionStore = SessionStore()
    val identity : IdentityService
    val tracker: TrackingService

    /**
     * Last reported error text; setError uses it to drop repeated messages, and
     * notifyInitListeners passes it on as the init error.
     */
    var errorMessage: String? = null
    /**
     * Once building the full request body fails, this stays true, so every later initAds sends the
     * default body.
     */
    var useFallback = false

    /**
     * Counts "Connection failed" responses in onRemoteError; the third and later failures fall
     * back to cached units when there are any.
     */
    var connectionFailures = 0
    /**
     * Elements are cast to InitializationListener when notified; the list is dropped only after a
     * notification with no error.
     */
    var initListeners: ArrayList<Any>? = null

    init {
        identity = IdentityService(casId)
        tracker = TrackingService()
        val fileKey = Utils.fileKey(casId)
        val appContext = context.applicationContext ?: context
        // Tries the primary stored config, then the fallback store, then an empty MediationData,
        // so data is never null.
        var data = ConfigStorage.load(appContext, fileKey, casId) ?: ConfigStorage.loadFallback(
            appContext,
            fileKey,
            casId
        )
            ?: MediationData()
        // In test mode the generated test data is the base, and stored data is merged into it
        // rather than replacing it.
        if (ServiceLocator.isTestMode()) {
            val testData = ConfigStorage.createTestData(casId)
            testData.update(data)
            data = testData
        }
        mediationData = data
        config.setCasId(casId)
        config.setTag("Main")
        config.register(33, this)
    }

    fun getCasId(): String = config.casId

    override fun getSDKVersion(): String = "4.1.0"

    override fun getAdapterVersion(): String = "4.1.0"

    override fun getActivityClass() = MainAdAdapter::class.java

    /**
     * App-open requests pass false, so createAdLoader skips its initialized check for this format.
     */
    override fun loadAd(request: MediationAppOpenAdRequest): MediationAdLoader? {
        return createAdLoader(request, false)
    }

    override fun initAds(request: MediationInitAdRequest) {
        // Logs an error when the runtime simple name differs from the literal, which happens when
        // the build renames this class.
        val simpleClassName = MainAdAdapter::class.simpleName
        if (simpleClassName != "MainAdAdapter") {
            Log.println(
                Log.ERROR, "CAS.AI",
                "$logTag: Failed to find some required classes. Please ensure proguard rules have not been omitted from the build."
            )
        }
        // Wrapping JSONObject.NULL should not throw with the platform org.json; a throw is logged
        // as a sign of a replacement implementation.
        try {
            JSONObject.wrap(JSONObject.NULL)
        } catch (t: Throwable) {
            Log.println(
                Log.ERROR, "CAS.AI",
                "$logTag: Detected non-Android core JSON library. Please double-check that none of your third party libraries include custom implementation of org.json.JSONObject." +
                        ThrowableUtils.describe(t, StringBuilder(": "))
            )
        }

        // A test request whose CAS ID has no '.' skips the network and applies the data already
        // loaded.
        if (request.isTestRequest && !config.casId.contains('.')) {
            applyRemoteConfig(null)
            return
        }

        // Use Cached Remote Data as last actual config
        if (mediationData.state == 2) {
            if (CAS.settings.debugMode) {
                Log.println(Log.DEBUG, "CAS.AI", "$logTag: Remote configuration applied from cache")
            }
            applyRemoteConfig(null)
            return
        }

        val application = ServiceLocator.appState.application
        try {
            val connection = RemoteConfigRequest(application, this)
            // useFallback makes the default body the only choice once prepareBody has failed
            // before.
            if (useFallback) {
                connection.prepareDefaultBody()
            } else {
                try {
                    connection.prepareBody(application)
                } catch (t: Throwable) {
                    Log.println(
                        Log.WARN, "CAS.AI",
                        "$logTag: Failed to create request body: " + Log.getStackTraceString(t)
                    )
                    // Setting the flag before retrying means this attempt and all later ones use
                    // the default body.
                    useFallback = true
                    connection.prepareDefaultBody()
                }
            }
            if (CAS.settings.debugMode) {
                Log.println(Log.DEBUG, "CAS.AI", "${connection.debugUnit.logTag}: Update Remote configuration")
            }
            // The request runs off the main thread; this method returns before any response
            // arrives.
            CASHandler.postIO(HttpRequestTask(connection.requestBuilder, connection, null, true))
        } catch (t: Throwable) {
            Log.println(
                Log.ERROR, "CAS.AI",
                "$logTag: Failed to create server request" + ThrowableUtils.describe(t, StringBuilder(": "))
            )
            // If the request can't even be built, startup goes on with the current data instead of
            // waiting.
            applyRemoteConfig(null)
        }
    }

    /**
     * Forwards a non-null error to the init request, then records the message. A message equal to
     * the current one returns early, so it is neither logged nor sent to listeners twice. A null
     * message clears the error and still notifies listeners.
     */
    fun setError(error: AdError?, message: String?) {
        if (error != null) {
            getInitRequest().onFailure(error)
        }
        if (message != null && message == errorMessage) return
        errorMessage = message
        if (message != null) {
            if (CAS.settings.debugMode) {
                Log.println(Log.DEBUG, "CAS.AI", "$logTag: $message")
            }
            val consent = ServiceLocator.consent
            // Any non-null message ends the consent flow with status 11, handing it the flow's
            // dismiss listener.
            consent.complete(11, consent.flow?.dismissListener)
        }
        if (initListeners == null) return
        CASHandler.main { notifyInitListeners(this) }
    }

    /**
     * With non-null remote JSON, builds new data marked state 2. With null, goes on with the
     * current data, but stops with a connection error when offline. In both remaining cases it
     * applies settings and calls run().
     */
    fun applyRemoteConfig(remote: JSONObject?) {
        if (remote != null) {
            if (CAS.settings.debugMode) {
                Log.println(Log.DEBUG, "CAS.AI", "$logTag: Apply new remote configuration")
            }
            val newConfig =
                MediationData(remote, config.casId).apply { state = 2 }
            // Test mode merges the remote data into the existing test data so the test setup is
            // kept.
            if (ServiceLocator.isTestMode()) mediationData.update(newConfig)
            else mediationData = newConfig
        } else if (!ServiceLocator.connectivity.isOnline()) {
            setError(AdError.NO_CONNECTION, "Connection failed")
            return
        }

        val remoteJson = mediationData.remoteJson
        if (remoteJson != null) {
            // parameters is written under parametersLock because other threads may read it.
            synchronized(config.parametersLock) {
                config.parameters = remoteJson.optJSONObject("mainConfig")?.let { JsonUtils.toMap(it) }
            }

            // Networks named in the remote "pausedNets" array are disabled with the reason "Remote
            // config".
            Utils.optStringArray(remoteJson, "pausedNets")?.let {
                Entry.disable(it.toList(), "Remote config")
            }
        }

        // Metadata is split on commas with no trimming, so "a, b" yields "a" and " b".
        ServiceLocator.getMetadata("disableMediationSources")?.split(',')?.let {
            Entry.disable(it, "Metadata")
        }

        // The default of -1 leaves the pool as is; any value of 0 or more becomes the IO
        // executor's core size, e.g. 4 gives four core threads.
        val threadCount = config.getIntParameter("io_threads", -1)
        if (threadCount > -1) {
            CASHandler.ioExecutor.corePoolSize = threadCount
        }

        // Every service reads its settings from this adapter; this runs before remoteJson is
        // cleared, so the services can still see it.
        for (info in arrayOf<ConfigurableService>(CAS.settings as AdsSettingsImpl,
            ServiceLocator.advertising,
            ServiceLocator.region,
            ServiceLocator.privacy, abTest, sessionStore, tracker, identity)) {
            info.configure(this)
        }
        ServiceLocator.tenjin?.configure(this)

        // Dropping the raw JSON after the services are configured means the next call without a
        // response skips the remote parsing above.
        mediationData.remoteJson = null
        run()
    }

    /**
     * Maps a remote error string to an AdError. Example for "Connection failed": the first and
     * second failures report NO_CONNECTION; from the third one on, existing unit configs are
     * applied, or code 0 is reported if there are none.
     */
    fun onRemoteError(error: String) {
        when (error) {
            "Connection failed" -> {
                connectionFailures += 1
                if (connectionFailures < 3) {
                    setError(AdError.NO_CONNECTION, error)
                } else {
                    if (mediationData.unitConfigs.isEmpty()) {
                        setError(AdError(0, error), error)
                    } else {
                        applyRemoteConfig(null)
                    }
                }
            }
            "Bad internet" -> setError(AdError.NO_CONNECTION, "Connection failed")
            "Server error" -> {
                if (mediationData.unitConfigs.isEmpty()) {
                    setError(AdError(0, error), error)
                } else {
                    applyRemoteConfig(null)
                }
            }
            "Not registered ID" -> {
                Log.println(
                    Log.ERROR, "CAS.AI",
                    "$logTag: CAS ID is not registered in system: ${config.casId}"
                )
                setError(AdError(10, error), error)
            }
            else -> setError(AdError(10, error), error)
        }
    }

    /**
     * Completes startup once consent and postponement allow it. Consent may be updated here, and
     * the second isPostponed check stops if that update postponed the run.
     */
    override fun run() {
        if (ServiceLocator.isPostponed(this)) {
            if (CAS.settings.debugMode) {
                Log.println(Log.DEBUG, "CAS.AI", "$logTag: postponed")
            }
            return
        }
        if (ServiceLocator.consent.update(mediationData)
            && ServiceLocator.isPostponed(this)
        ) return

        if (ServiceLocator.isTestMode()) {
            Log.println(Log.ERROR, "CAS.AI", "$logTag: complete (4.1.0) in TEST AD MODE '${config.casId}'\n" +
                    "!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!\n" +
                    "Make sure you replace these test ad mode to FALSE before publishing your app.\n" +
                    "!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!")
        } else {
            Log.println(Log.INFO, "CAS.AI", "$logTag: complete (4.1.0) for '${config.casId}' from ${mediationData.source}")
        }

        // The tracker cache is built before adapters start so that later events can use it.
        tracker.makeCache(this)

        synchronized(lock) {
            pendingListeners.indices.forEach {
                pendingListeners[it] = null
            }
        }

        // Only networks with a non-null config entry are initialized; the index gives the Entry.
        mediationData.networkConfigs.forEachIndexed { i, unitId ->
            if (unitId != null) {
                initializeAdapter(Entry.forIndex(i), false)
            }
        }

        // Entry index 3 is initialized on every run, whether or not it has a network config.
        initializeAdapter(Entry.forIndex(3), false)

        // Entry index 9 gets the current privacy settings even when it is not initialized here.
        Entry.forIndex(9).resolveAdapter(false).onUserPrivacyChanged(ServiceLocator.privacy)

        // The "OpenTestSuit" metadata value chooses an action: "cas" opens the test suite by
        // reflection and stops; "admob", "max" or "is" force early init of that network; any other
        // value does nothing.
        ServiceLocator.getMetadata("OpenTestSuit")?.let {
            val entry = when (it) {
                "cas" -> {
                    val casId = config.casId
                    try {
                        val testSuit = Class.forName("com.velvovik.testsuit.TestSuit")
                        val appState = ServiceLocator.appState
                        val context: Context = appState.activityOrNull ?: appState.application
                        testSuit.getMethod("open", Context::class.java, String::class.java)
                            .invoke(null, context, casId)
                    } catch (t: Throwable) {
                        LogUtils.log(
                            "Service: Open Test Suit failed",
                            ThrowableUtils.describe(t, StringBuilder(": ")), Log.ERROR, "CAS.AI"
                        )
                    }
                    return@let
                }
                "admob" -> Entry.ADMOB
                "max" -> Entry.MAX
                "is" -> Entry.IS
                else -> return@let
            }
            if (CAS.settings.debugMode) {
                Log.println(Log.VERBOSE, "CAS.AI", "$logTag: ${entry.name} Begin early init for Test Suit")
            }
            initializeAdapter(entry, true)
        }

        // Each existing slot is replaced by one built from the new data and its format floor,
        // keeping its listener and extras. The old slot loses its listener and its loaders are
        // released. If creation returns null, that format's entry becomes null.
        formatSlots = formatSlots.map { slot ->
            if (slot == null) return@map null
            val createdSlot = FormatAdSlot.create(
                slot.format,
                config.casId,
                mediationData,
                mediationData.formatFloors[slot.format.value]
            )
            if (createdSlot != null) {
                createdSlot.listener = slot.listener
                createdSlot.extras = slot.extras
                createdSlot.refresh()
            }

            slot.listener = null
            slot.loaders.forEach {
                it.release()
            }
            createdSlot
        }.toTypedArray()

        // Every unit config is prepared after the slots are rebuilt.
        mediationData.unitConfigs.forEach {
            it.prepare()
        }

        // A run that follows an error clears it and schedules a retry 60000 ms later.
        if (errorMessage != null) {
            errorMessage = null
            config.scheduleRetry(60000)
        }

        // Tenjin SDK setup through reflection
        ServiceLocator.tenjin?.let {
            // Without the SDK class the Tenjin service is removed, so later runs skip this block.
            val sdk = Utils.findClass("com.tenjin.android.TenjinSDK")
            if (sdk == null) {
                if (CAS.settings.debugMode) {
                    Log.println(Log.DEBUG, "CAS.AI", "Tenjin Service: SDK Not included")
                }
                ServiceLocator.tenjin = null
            }

            val instance = sdk?.let { s -> it.getInstance(s) }
            if (sdk != null && instance != null) {
                val abTest = this.abTest.value
                try {
                    if (abTest != null) {
                        // The A/B value's text after its last '-' is the subversion: "group-3"
                        // gives 3; "group" or "a-b" send nothing.
                        val index = abTest.lastIndexOf("-")
                        if (index != -1) {
                            val subversion = abTest.substring(index + 1).toIntOrNull()
                            if (subversion != null) {
                                if (CAS.settings.debugMode) {
                                    Log.println(Log.DEBUG, "CAS.AI", "Tenjin Service: Append app subversion: $subversion")
                                }
                                sdk.getMethod("appendAppSubversion", Int::class.java).invoke(instance, subversion)
                            }
                        }
                    }
                } catch (t: Throwable) {
                    LogUtils.log(
                        "Tenjin Service: Failed to set A/B test subversion",
                        ThrowableUtils.describe(t, StringBuilder(": ")), Log.ERROR, "CAS.AI"
                    )
                }
                if (it.instance != null) {
                    try {
                        if (config.isEnabled("tenjin_set_consent")) {
                            val privacy = ServiceLocator.privacy
                            // Opt-in happens when the privacy status is not 1 and consent for ID
                            // 33 is true or unknown; otherwise "tenjin_opt_out_list" decides.
                            if (privacy.status != 1 && privacy.hasConsent(33) != false) {
                                sdk.getMethod("optIn").invoke(instance)
                            } else {
                                // A null list opts out of three default parameters, "none" opts
                                // in, "all" opts out fully, and anything else is split on commas
                                // into the parameter list.
                                when (val optOsList = config.getStrParameter("tenjin_opt_out_list")) {
                                    null -> sdk.getMethod("optOutParams", Array<String>::class.java)
                                        .invoke(it.target, arrayOf("advertising_id", "limit_ad_tracking", "imei"))
                                    "none" -> sdk.getMethod("optIn").invoke(instance)
                                    "all" -> sdk.getMethod("optOut").invoke(instance)
                                    else -> sdk.getMethod("optOutParams", Array<String>::class.java)
                                        .invoke(it.target, optOsList.split(',')
                                            .toTypedArray())
                                }
                            }
                        }
                    } catch (t: Throwable) {
                        LogUtils.log(
                            "Tenjin Service: Failed to set User consent",
                            ThrowableUtils.describe(t, StringBuilder(": ")), Log.ERROR, "CAS.AI"
                        )
                    }
                    try {
                        sdk.getMethod("setCacheEventSetting", Boolean::class.javaObjectType)
                            .invoke(instance, config.isEnabled("tenjin_cache"))
                    } catch (t: Throwable) {
                        LogUtils.log(
                            "Tenjin Service: Failed to setCacheEventSetting",
                            ThrowableUtils.describe(t, StringBuilder(": ")), Log.ERROR, "CAS.AI"
                        )
                    }
                    // connect() is called only after the subversion, consent and cache settings
                    // have been tried.
                    it.connect()
                }
            }
        }

        // Init success is reported before autoload starts and before setError(null, null) notifies
        // listeners.
        getInitRequest().onSuccess()

        loadingConfig?.let { config ->
            val canLoadAds = CAS.settings.loadingMode != 5

            // Bit 2 of formatFlags controls primary autoload and bit 4 secondary; e.g. flags 6
            // enable both, flags 2 only the primary, and loading mode 5 disables both.
            config.primaryContent.setAutoloadEnabled(canLoadAds && config.formatFlags and 2 == 2)
            config.secondaryContent.setAutoloadEnabled(canLoadAds && config.formatFlags and 4 == 4)
        }

        // Clears any error and notifies pending init listeners of success.
        setError(null, null)
    }

    fun removeFormatConfig(format: AdFormat, listener: UnitConfig) {
        synchronized(lock) {
            pendingListeners[format.value]?.remove(listener)
        }
        Log.println(Log.WARN, "CAS.AI", "$logTag: ${listener.identifier} configuration disabled as invalid")
    }

    /**
     * Skips EMPTY adapters and adapters with no agent. Unless forced, starts only when
     * "early_init" is 1, which defaults to 1 for adapter config state 3 and to 0 otherwise.
     */
    fun initializeAdapter(unit: Entry, force: Boolean) {
        val adapter = unit.resolveAdapter(false)

        // If adapter implementation does not specify, skip it
        if (adapter === Adapters.EMPTY) return

        // Data is applied before the agent check because that check reads the agent from the
        // updated config.
        adapter.config.applyData(mediationData, null)

        if (adapter.config.agent == null) return
        if (!force) {
            val defInit = if (adapter.config.state == 3) 1 else 0
            if (adapter.config.getIntParameter("early_init", defInit) != 1) return
        }

        // Initialize Mediation SDK
        adapter.config.obtain(config.casId, null)?.initialize()
    }

    override fun loadAd(request: MediationBannerAdRequest): MediationAdLoader? {
        return createAdLoader(request, true)
    }

    override fun loadAd(request: MediationInterstitialAdRequest): MediationAdLoader? {
        return createAdLoader(request, true)
    }

    override fun loadAd(request: MediationRewardedAdRequest): MediationAdLoader? {
        return createAdLoader(request, true)
    }

    override fun loadAd(request: MediationNativeAdRequest): MediationAdLoader? {
        return createAdLoader(request, true)
    }

    /**
     * Returns the cached slot for the format or creates and stores one. Because && binds first, an
     * uninitialized adapter fails only when isInit is true, but an index outside the 7 slots
     * always fails. A null result is stored too, so creation is tried again on the next call.
     */
    fun createAdLoader(request: MediationAdUnitRequest, isInit: Boolean): FormatAdSlot? {
        val index = request.format.value
        if (isInit && !isInitialized || formatSlots.size <= index) {
            val error = config.error ?: AdError.NOT_INITIALIZED
            request.onFailure(error)
            return null
        }

        var slot = formatSlots[request.format.value]
        if (slot == null) {
            val floors = mediationData.formatFloors[request.format.value]
            slot = FormatAdSlot.create(
                request.format,
                config.casId,
                mediationData,
                floors
            )
            formatSlots[request.format.value] = slot
        }
        // The failure is reported to the request, and null is still returned to the caller.
        if (slot == null) {
            request.onFailure(AdError(
                10,
                "CAS Id '${config.casId}' has no configuration for the ${request.format.label} Ad format. " +
                        "Please contact our manager."
            ))
        }
        return slot
    }

    companion object {
        @JvmStatic
        fun notifyInitListeners(adapter: MainAdAdapter) {
            adapter.initListeners?.let { listeners ->
                val token = adapter.errorMessage
                // Without a loadingConfig, a new MediationManagerImpl for this CAS ID is passed.
                val manager = adapter.loadingConfig ?: MediationManagerImpl(adapter.config.casId)
                val source = adapter.mediationData.source
                val privacySettings = ServiceLocator.privacy
                // Consent is needed only when the privacy status is not 1, the consent status is 3
                // or lower, and CCPA or GDPR applies.
                val needAskConsent = (privacySettings.status != 1) && (ServiceLocator.consent.status <= 3) && (privacySettings.isAppliesCCPA || privacySettings.isAppliesGDPR)
                // While an error is set the flow status is reported as 11, whatever the consent
                // status is.
                val flowStatus = if (adapter.errorMessage != null) 11 else ServiceLocator.consent.status

                val configuration = InitialConfiguration(token, manager, source, needAskConsent, flowStatus)
                listeners.forEach {
                    try {
                        (it as InitializationListener).onCASInitialized(configuration)
                    } catch (t: Throwable) {
                        Log.println(
                            Log.ERROR, "CAS.AI",
                            "${adapter.logTag}: Init listener" + ThrowableUtils.describe(t, StringBuilder(": "))
                        )
                    }
                }
                // Listeners are kept after an error, so they are notified again on a later
                // attempt.
                if (configuration.error == null) {
                    adapter.initListeners = null
                }
            }
        }
    }
}
