/*
 * Holds process-wide SDK state in one singleton: session bit flags, install and session counters
 * kept in SharedPreferences, privacy and consent holders, a shared OkHttp client and a network
 * monitor. applyContext records the Application that restoreState and initialize read, and it runs
 * restoreState once per process. initialize then sets up networking, test mode and debug options
 * taken from system properties. applyRemoteConfig can switch test mode later, unless a listed
 * device locked it or the app is debuggable. Most of the remaining members read these flags or
 * return the same objects under other names.
 */
package com.velvovik.internal.services

import android.app.Activity
import android.app.Application
import android.content.Context
import android.content.SharedPreferences
import android.content.pm.ApplicationInfo
import android.os.Build
import android.preference.PreferenceManager
import android.util.Log
import com.velvovik.internal.ErrorLogger
import com.velvovik.internal.PackageUtils
import com.velvovik.internal.StringUtils
import com.velvovik.internal.consent.ConsentController
import com.velvovik.internal.consent.ConsentData
import com.velvovik.internal.content.AdErrorWithCause
import com.velvovik.internal.http.RetryInterceptor
import com.velvovik.internal.main.AdapterRegistry
import com.velvovik.internal.main.RemoteConfig
import com.velvovik.internal.mediation.AdSource
import com.velvovik.internal.mediation.AdSourceRegistry
import com.velvovik.mediation.DebugUnit
import com.velvovik.mediation.debug
import com.velvovik.sdk.base.CASEvent
import com.velvovik.sdk.base.CASHandler
import com.cleversolutions.ads.android.CAS
import java.lang.ref.WeakReference
import java.text.DecimalFormat
import java.text.DecimalFormatSymbols
import java.util.Locale
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit
import okhttp3.ConnectionPool
import okhttp3.Dispatcher
import okhttp3.OkHttpClient

object AppServices : DebugUnit {

    /**
     * Bit set for the session: 0b1 means state restored, 0b10 initialized, 0b100 test mode, 0b1000
     * test mode locked by enableTestMode(true), 0b10000 debug mode and 0b100000 developer mode.
     * Every write is a plain read-modify-write with no locking.
     */
    var sessionFlags = 0

    /**
     * Lowest android.util.Log priority that log() emits. initialize sets it to 0 under the debug
     * system property, so every level passes.
     */
    var logLevel = Log.INFO

    fun isTestMode(): Boolean = sessionFlags.and(0b100) == 0b100

    fun isDevMode(): Boolean = sessionFlags.and(0b100000) == 0b100000

    /**
     * Free-form key/value overrides. initialize stores the test suite and A/B test overrides here
     * when the matching system properties are set.
     */
    @PublishedApi
    internal val metadata = ConcurrentHashMap<String, String>()

    @PublishedApi
    internal var installId: String = ""

    /**
     * Persisted counter that restoreState raises by one, so the first launch gives 1.
     */
    var sessionCount = 0

    var userId: String? = null

    internal val consentData = ConsentData()

    internal val consentState = ConsentController()

    val appContext = AppContextService()

    /**
     * Looked up again on every access. The file name is fixed, so every reader shares one private
     * preferences file.
     */
    val preferences: SharedPreferences
        get() = appContext.application.getSharedPreferences(
            "com.cleversolutions.ads.file",
            Context.MODE_PRIVATE
        )

    fun preferences(): SharedPreferences = preferences

    internal val privacy = PrivacySettings()

    internal val locationManager = GeoInfo()

    var firstInstallTime = 0L

    /**
     * Milliseconds left of the ad-free trial, counted from first install. It is 0 when no interval
     * is set, the install time is unknown or the trial is over. Example: an interval of 3600 s and
     * an install 1000 s ago give 3600000 + install - now = 2600000 ms.
     */
    val trialRemainingTime: Int
        get() {
            val trialAdFreeInterval = CAS.settings.trialAdFreeInterval
            if (trialAdFreeInterval > 0 && firstInstallTime > 0) {
                val remaining =
                    trialAdFreeInterval * 1000L + firstInstallTime - System.currentTimeMillis()
                if (remaining > 0) return remaining.toInt()
            }
            return 0
        }

    internal val sessionTracker = ReturnToAppAds()
    internal val adExpiration = AdExpirationService()

    /**
     * Uses a dot separator whatever the device locale, with no grouping and 2 to 6 fraction
     * digits. For example, 1234.5 gives "1234.50" and 3.1234567 gives "3.123457".
     */
    val decimalFormat = DecimalFormat(
        "#.######",
        DecimalFormatSymbols.getInstance(Locale.ENGLISH)
    ).apply {
        minimumFractionDigits = 2
        maximumFractionDigits = 6
        isGroupingUsed = false
    }

    /**
     * True while the activity tracker reports a pending resume or the consent form is shown.
     * runWhenReady queues work in that case instead of letting it run.
     */
    fun isSessionReady(): Boolean {
        return activityTracker?.pendingResume == true || consentState.isPresented
    }

    /**
     * Returns false only when the caller may run the action now, which means no pending resume or
     * consent form and a live network. With no network, the action waits for the next network
     * change. During a pending resume or consent form, it joins pendingActions. A true result
     * always means the action was taken over.
     */
    fun runWhenReady(action: Runnable): Boolean {
        if (!isSessionReady()) {
            if (networkState.isNetworkAvailable()) return false
            networkState.runOnNetworkChange(action)
        } else {
            pendingActions.add(action)
        }
        return true
    }

    /**
     * Messages below logLevel are dropped. The rest go to logcat under one tag, prefixed with the
     * unit's tag, and are also appended to fileLogger.
     */
    fun log(level: Int, unit: DebugUnit, message: String) {
        if (level < logLevel) return
        // If a unit's logTag getter throws, its message is still logged under a placeholder tag,
        // along with a warning that carries the stack trace.
        val logTag = try {
            unit.logTag
        } catch (t: Throwable) {
            Log.println(Log.WARN, "CAS.AI", "Invalid log tag " + Log.getStackTraceString(t))
            "Invalid tag"
        }
        val log = "$logTag > $message"
        val priority = level
        Log.println(priority, "CAS.AI", log)
        fileLogger.append(level, log)
    }

    override val logTag: String
        get() = "Service"

    internal val deviceInfo = DeviceInfoService()

    /**
     * Set by initApplication and null until an Application has been supplied.
     */
    internal var activityTracker: ActivityLifecycleService? = null

    /**
     * Runnables parked by runWhenReady while a resume is pending or the consent form is shown.
     */
    val pendingActions = CASEvent<Runnable>()

    internal val fileLogger = RemoteDebugBridge()

    internal var analytics: FirebaseEventLogger? = FirebaseEventLogger()

    internal var tenjin: TenjinService? = TenjinService()

    // An optional extra service that reads each applied remote configuration.
    internal var extension: com.velvovik.internal.main.DeviceInfoProvider? = null

    /**
     * Assigned once, in the init block below.
     */
    val httpClient: OkHttpClient

    /**
     * Starts as a basic monitor with no context. initialize swaps in a callback-based monitor once
     * one can be built.
     */
    var networkState: NetworkMonitor = BasicNetworkMonitor(null)

    /**
     * Loaded by restoreState from prefs_impression_depth. The in-memory value serves as the
     * default when nothing is stored.
     */
    @PublishedApi
    internal var impressionDepth = 0

    @PublishedApi
    internal var impressionRevenue = 0L

    internal var imageLoader = ImageLoader()

    /**
     * The lock keeps concurrent callers from both installing a tracker. A supplied tracker
     * replaces the old one, which is unregistered first, and the new one is stored without being
     * registered here. With no tracker supplied, a default one is created and registered only if
     * none exists, so repeated calls do not register twice.
     */
    internal fun initApplication(application: Application, activityTracker: ActivityLifecycleService?) {
        appContext.app = application
        synchronized(this) {
            if (activityTracker != null) {
                val oldTracker = this.activityTracker
                if (oldTracker != null)
                    application.unregisterActivityLifecycleCallbacks(oldTracker)
                this.activityTracker = activityTracker
            } else if (this.activityTracker == null) {
                this.activityTracker = ActivityLifecycleService().also {
                    application.registerActivityLifecycleCallbacks(it)
                }
            }
        }
    }

    /**
     * The Activity is held weakly, and the Application is taken from it if none is known yet. Once
     * bit 0b1 is set, later calls only refresh the activity reference.
     */
    fun applyContext(context: Context) {
        if (context is Activity) {
            appContext.activityRef.reference = WeakReference<Activity>(context)
            if (appContext.app == null)
                appContext.app = context.applicationContext as? Application
        }
        if (sessionFlags.and(0b1) == 0b1) {
            return
        }
        try {
            // A non-Activity context with no known Application makes this call do nothing.
            val application = appContext.app ?: return
            initApplication(application, null)
            restoreState(application)
        } catch (e: Throwable) {
            ErrorLogger.logError(e, StringBuilder("Apply context failed "), this, Log.ERROR)
        }
    }

    /**
     * A second call returns early, unless cas is true and test mode is still off. In that case a
     * warning is logged and test mode is enabled for the session.
     */
    fun initialize(cas: Boolean) {
        val application = appContext.application
        try {
            locationManager.refresh(application)
        } catch (e: Throwable) {
            ErrorLogger.logError(e, StringBuilder("Refresh location "), this, Log.ERROR)
        }

        // The monitor is replaced only when the current one has no ConnectivityManager. If
        // building the new one fails, the basic monitor stays.
        if (networkState.getConnectivityManager() == null) {
            try {
                networkState = NetworkCallbackMonitor(application, CASHandler.handler)
            } catch (e: Throwable) {
                ErrorLogger.logError(e, StringBuilder("NetworkStateManager "), this, Log.ERROR)
            }
        }

        if (sessionFlags.and(0b10) == 0b10) {
            if (!cas || isTestMode()) return
            debug(
                "Please initialize the SDK in test mode before loading ads in order to successfully enable test mode.",
                Log.WARN
            )
        }

        sessionFlags = sessionFlags.or(0b10)

        // If the device's id hash is listed, test mode is enabled together with the 0b1000 lock
        // that shuts out remote config. Otherwise the hash is logged so the developer can copy it.
        deviceInfo.deviceIdMD5?.let { deviceID ->
            if (CAS.settings.testDeviceIDs.contains(deviceID)) {
                enableTestMode(true)
            } else {
                debug(
                    "To get test ads on this device, set \nCAS.settings.testDeviceIDs = setOf(\"$deviceID\")",
                    Log.INFO
                )
            }
        }
        // Does nothing when a listed device has already turned test mode on, because
        // enableTestMode returns once bit 0b100 is set.
        if (cas) {
            enableTestMode(false)
        }

        val systemProperty = SystemPropertyReader()
        // The other debug properties are read only when this one is "1".
        if (systemProperty.read("debug.clever.ads.solutions.enabled") == "1") {
            val isDebug = systemProperty.read("debug.clever.ads.solutions.dev") == "1"
            sessionFlags = sessionFlags.or(0b10000)
            if (isDebug) sessionFlags = sessionFlags.or(0b100000)
            logLevel = 0

            if (systemProperty.read("debug.clever.ads.solutions.testmode") == "1") {
                enableTestMode(true)
            }
            val whiteList = systemProperty
                .read("debug.clever.ads.solutions.whitelist")
                ?.split(',')
                ?.toSet()

            // A whitelist takes precedence over the filter list, and every known adapter not in it
            // is disabled. For example, sources A, B and C with whitelist "B" disable A and C.
            val filter = if (whiteList != null) {
                AdSource.sources.mapNotNull { it?.adapterName ?: it?.name }.toMutableList().apply {
                    removeAll(whiteList)
                }
            } else systemProperty.read("debug.clever.ads.solutions.filter")
                ?.split(',')

            if (filter != null) {
                AdSourceRegistry.disableAdapters(filter, "System property")
            }

            systemProperty.read("debug.clever.ads.solutions.testsuit")?.let {
                metadata["OpenTestSuit"] = it
            }

            systemProperty.read("debug.clever.ads.solutions.abtest")?.let {
                metadata["override_abtest"] = it
            }
        }
    }

    /**
     * Returns the test mode in effect afterwards. The config is ignored when it has no JSON, when
     * 0b1000 is set or when the app is built debuggable. testAdMode 0 turns test mode off, 1 turns
     * it on, and any other value, or no value, leaves it unchanged.
     */
    fun applyRemoteConfig(remoteConfig: RemoteConfig): Boolean {
        val json = remoteConfig.json ?: return isTestMode()
        if (sessionFlags.and(0b1000) == 0b1000) return isTestMode()
        val application = appContext.application
        if (application.applicationInfo.flags.and(ApplicationInfo.FLAG_DEBUGGABLE) != 0)
            return isTestMode()

        val testAdMode = json.optInt("testAdMode", -1)
        if (testAdMode == 0) {
            if (isTestMode()) {
                debug("Test ads mode disabled by remote config", Log.INFO)
                sessionFlags = sessionFlags.and(0b100.inv())
                return false
            }
        } else if (testAdMode == 1) {
            if (!isTestMode()) {
                // Passing true also sets 0b1000, so any later remote config returns early at the
                // lock check.
                enableTestMode(true)
                return true
            }
        }
        return isTestMode()
    }


    fun getMetadata(key: String): String? {
        return try {
            metadata[key]
        } catch (t: Throwable) {
            ErrorLogger.logError(t, StringBuilder("Get CAS Metadata "), this, Log.ERROR)
            null
        }
    }

    /**
     * Every exception is logged. Out-of-memory errors stop there, and test mode rethrows the
     * exception. Otherwise an error result is posted to the background worker, and any failure
     * while posting is swallowed.
     */
    fun reportException(exception: Throwable, threadName: String) {
        ErrorLogger.logError(
            exception,
            StringUtils.newBuilder("Exception in $threadName thread", ' '),
            this,
            Log.ERROR
        )
        if (exception is OutOfMemoryError) return
        if (isTestMode()) throw exception
        try {
            // Report handled exception in the background
            CASHandler.work(AdResultTask(256, AdapterRegistry.firstCasId, AdErrorWithCause("Exception", exception)))
        } catch (ignored: Throwable) { }
    }

    /**
     * Acts once per session: after bit 0b100 is set, later calls return at once. A later true
     * therefore cannot add the 0b1000 lock to a session already in test mode.
     */
    fun enableTestMode(isApplied: Boolean) {
        if (sessionFlags.and(0b100) == 0b100) return
        sessionFlags = sessionFlags.or(0b100)
        if (isApplied) {
            sessionFlags = sessionFlags.or(0b1000)
            debug("Test ads mode is activated because this device is listed for testing", Log.WARN)
        } else {
            debug("Test ads mode is applied to the session", Log.INFO)
        }
    }

    /**
     * Bit 0b1 is set only at the end, so this runs at most once per process. If an exception
     * escapes earlier, the bit stays clear and the next applyContext tries again.
     */
    fun restoreState(application: Application) {
        if (sessionFlags.and(0b1) == 0b1) return

        deviceInfo.initialize(application)

        try {
            consentData.restore(application)
        } catch (ignored: Throwable) { }
        try {
            firstInstallTime = PackageUtils.getPackageInfo(application, 0).firstInstallTime
        } catch (e: Throwable) {
            ErrorLogger.logError(e, StringBuilder("Get App Package info "), this, Log.ERROR)
        }

        val preferences = this.preferences

        // A new id is a random UUID with the dashes removed, 32 hex characters. It is saved below
        // so later launches reuse it.
        val id = preferences.getString("cas_install_id", null) ?: UUID.randomUUID().toString()
            .replace("-", "")

        installId = id
        sessionCount = preferences.getInt("cas_session", 0) + 1
        impressionDepth = preferences.getInt("prefs_impression_depth", impressionDepth)
        impressionRevenue = preferences.getLong("prefs_impression_revenue", impressionRevenue)

        val edit = preferences.edit()
        // On API 28 and above, the high 32 bits of the long version code are added to the low 32
        // bits, so major 1 with code 5 gives 6. Older APIs use only the low part.
        val appVersion = deviceInfo.appVersionCode.let {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                it.toInt() + (it shr 32).toInt()
            } else it.toInt()
        }
        val oldVersion = preferences.getInt("prefs_version", -1)
        // A stored value of -1 means a first run, so cleanup happens only when the version
        // changes. It removes the COPPA flag and every per-suffix key listed in cas_suffix_active.
        if (oldVersion >= 0 && oldVersion != appVersion) {
            edit.remove("privacy_coppa")
            val deprecated = preferences.getStringSet("cas_suffix_active", null)
            if (deprecated != null) {
                for (suffix in deprecated) {
                    edit.remove("adsremotelasttime$suffix")
                    edit.remove("using_banner_size$suffix")
                    edit.remove("using_ad_formats$suffix")
                    edit.remove("cas_issues$suffix")
                    edit.remove("cas_issues_mark$suffix")
                }
                edit.remove("cas_suffix_active")
            }
        }
        edit.putInt("prefs_version", appVersion)
        edit.putString("cas_install_id", id)
        edit.putInt("cas_session", sessionCount)
        // SharedPreferences.apply updates memory at once and writes to disk in the background. The
        // privacy reads below therefore already see the COPPA key as removed.
        edit.apply()

        // Values already set in memory win over stored ones: anything other than -1 for GDPR and
        // CCPA, and anything other than 0 for COPPA.
        privacy.apply {
            if (gdprConsent == -1) gdprConsent = preferences.getInt("privacy_gdpr", 0)
            if (ccpaConsent == -1) ccpaConsent = preferences.getInt("privacy_ccpa", 0)
            if (coppaState == 0) coppaState = preferences.getInt("privacy_coppa", 0)
        }

        sessionFlags = sessionFlags.or(0b1)
    }

    /**
     * Every SDK request shares this one client. It has no disk cache and runs calls on the SDK io
     * executor, one request per host at a time. OkHttp's own connection retry is off, leaving
     * retries to RetryInterceptor, and each whole call is capped at 15 seconds.
     */
    init {
        httpClient = OkHttpClient.Builder()
            .cache(null)
            .dispatcher(Dispatcher(CASHandler.ioExecutor).apply {
                maxRequestsPerHost = 1
                maxRequests = CASHandler.ioExecutor.corePoolSize
            })
            .connectionPool(ConnectionPool(3, 15, TimeUnit.SECONDS))
            .addInterceptor(RetryInterceptor())
            .followSslRedirects(true)
            .followRedirects(true)
            .retryOnConnectionFailure(false)
            .callTimeout(15, TimeUnit.SECONDS)
            .connectTimeout(8, TimeUnit.SECONDS)
            .readTimeout(10, TimeUnit.SECONDS)
            .writeTimeout(10, TimeUnit.SECONDS)
            .build()
    }

    /**
     * Bit 0b10000 is debug mode, set by the debug system properties or the remote debug bridge.
     */
    fun isDebugMode(): Boolean = sessionFlags.and(0b10000) == 0b10000

    /**
     * Tag of the app framework (for example "Unity_2022"), at most 25 characters.
     */
    var frameworkTag: String? = null

    /**
     * Gates network work on the connection: retries wait for a network when there is none.
     */
    object DebugFlags {
        /**
         * isNetworkAllowed, isRetryAllowed and isEnabled all return the same network-availability
         * answer.
         */
        fun isNetworkAllowed(): Boolean = networkState.isNetworkAvailable()

        fun isRetryAllowed(): Boolean = networkState.isNetworkAvailable()

        val isEnabled: Boolean
            get() = isNetworkAllowed()

        /**
         * Passes back to the caller whatever runOnNetworkChange returns.
         */
        fun enqueue(request: Runnable) = networkState.runOnNetworkChange(request)
    }

    // Other names callers use for the members above.
    val instance: AppServices get() = this
    val logger: DebugUnit get() = this
    val debugUnit: DebugUnit get() = this
    val contextService: AppContextService get() = appContext
    val contextHolder: AppContextService get() = appContext
    val appInfo: AppContextService get() = appContext
    internal val consent: ConsentController get() = consentState
    internal val consentController: ConsentController get() = consentState
    internal val privacyFlags: PrivacySettings get() = privacy
    internal val privacySettings: PrivacySettings get() = privacy
    internal val privacyService: PrivacySettings get() = privacy
    internal val consentService: PrivacySettings get() = privacy
    internal val deviceService: DeviceInfoService get() = deviceInfo
    internal val device: DeviceInfoService get() = deviceInfo
    internal val storeInfo: DeviceInfoService get() = deviceInfo
    internal val geo: GeoInfo get() = locationManager
    internal val geoInfo: GeoInfo get() = locationManager
    internal val regionInfo: GeoInfo get() = locationManager
    internal val userInfo: GeoInfo get() = locationManager
    internal val errorLogger: RemoteDebugBridge get() = fileLogger
    internal val firebase: FirebaseEventLogger? get() = analytics
    internal val firebaseLogger: FirebaseEventLogger? get() = analytics
    internal val lifecycle: ActivityLifecycleService? get() = activityTracker
    val network: NetworkMonitor get() = networkState
    val client: OkHttpClient get() = httpClient
    val mediationExtras: ConcurrentHashMap<String, String> get() = metadata
    val debugFlags: DebugFlags get() = DebugFlags
    val stateFlags: Int get() = sessionFlags
    val flags: Int get() = sessionFlags
    val debugMask: Int get() = sessionFlags
    val sessionNumber: Int get() = sessionCount
    var totalImpressionRevenue: Long
        get() = impressionRevenue
        set(value) { impressionRevenue = value }
    val priceFormat: DecimalFormat get() = decimalFormat
    val revenueFormat: DecimalFormat get() = decimalFormat
    val framework: String? get() = frameworkTag
    val appFramework: String? get() = frameworkTag
    /**
     * JvmName keeps this property getter from clashing on the JVM with the isDeveloperMode()
     * function below.
     */
    @get:JvmName("getDeveloperMode")
    val isDeveloperMode: Boolean get() = isDevMode()
    fun isDeveloperMode(): Boolean = isDevMode()
    fun isNetworkDebug(): Boolean = isDevMode()
    fun isDebug(): Boolean = isTestMode()
    fun isRestricted(): Boolean = privacy.isChildDirected()
    /**
     * Passes the flag to initialize as cas. False therefore does not turn test mode off; it only
     * skips enabling it.
     */
    fun setTestMode(testMode: Boolean) = initialize(testMode)
    fun attachContext(context: Context) = applyContext(context)
    fun setup(context: Context) = applyContext(context)
    fun postponed(action: Runnable): Boolean = runWhenReady(action)
    @JvmStatic
    fun isJobStale(job: Runnable): Boolean = runWhenReady(job)
    fun timeMillis(): Int = trialRemainingTime
    fun getOverride(key: String): String? = getMetadata(key)
    fun getString(key: String): String? = getMetadata(key)
    fun getStringResource(key: String): String? = getMetadata(key)

}
