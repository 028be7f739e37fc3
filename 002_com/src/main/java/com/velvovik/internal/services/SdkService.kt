/*
 * Holds the process-wide SDK state as one object: shared services, an HTTP client, debug flags,
 * persisted session counters and consent values read from shared preferences. applyContext records
 * the context and application, registers the activity lifecycle observer once, then runs
 * loadPreferences under a lock. initSession later refreshes location, replaces the network stub
 * and settles test and debug mode, and applyRemoteConfig may then switch test mode. debugFlags
 * carries progress and mode bits: 1 once preferences are loaded, 2 once a session is initialized,
 * 4 for test mode, 8 set together with 4 by device or system-property test mode, and 16 for debug
 * mode. Most steps catch and log their own failures so that one failing step does not stop the
 * rest.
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
import com.velvovik.internal.PackageActivityResolver
import com.velvovik.internal.content.LoadError
import com.velvovik.internal.consent.ConsentFlowController
import com.velvovik.internal.consent.ConsentPreferencesListener
import com.velvovik.internal.main.MainRegistry
import com.velvovik.internal.main.RemoteAdsConfig
import com.velvovik.internal.mediation.MediationNetwork
import com.velvovik.mediation.DebugUnit
import com.velvovik.mediation.DebugUnitLogger
import com.velvovik.sdk.base.CASEvent
import com.velvovik.sdk.base.CASHandler
import com.cleversolutions.ads.android.CAS
import java.text.DecimalFormat
import java.text.DecimalFormatSymbols
import java.util.ArrayList
import java.util.Locale
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit
import okhttp3.Dispatcher
import okhttp3.OkHttpClient

internal object SdkService : DebugUnit {

    val consentPreferences = ConsentPreferencesListener()
    val gdprState = ConsentFlowController()
    val appContext = ContextProvider()
    val privacyStore = ConsentState()
    val deviceInfo = DeviceInfo()
    val adsSettings = ReturnToAppController()
    val sessionStore = AdExpirationService()
    val locationManager = LocationManager()
    var appRegistry: TenjinService? = TenjinService()
    var sdkHelper = FirebaseService()
    val httpHelper = ImageLoader()
    val httpClient: OkHttpClient = OkHttpClient.Builder()
        .cache(null)
        .dispatcher(Dispatcher(CASHandler.ioExecutor).apply {
            // Allows one request at a time per host, and as many requests overall as the shared IO
            // executor has core threads.
            maxRequestsPerHost = 1
            maxRequests = CASHandler.ioExecutor.corePoolSize
        })
        .followSslRedirects(true)
        .followRedirects(true)
        .retryOnConnectionFailure(false)
        .callTimeout(15, TimeUnit.SECONDS)
        .connectTimeout(8, TimeUnit.SECONDS)
        .readTimeout(5, TimeUnit.SECONDS)
        .writeTimeout(5, TimeUnit.SECONDS)
        .build()
    /**
     * Starts as a stub; initSession swaps in a NetworkStateManager while the current manager
     * reports no network state.
     */
    var networkManager: NetworkManager = NetworkStateStub(null)
    var lifecycleObserver: ActivityLifecycleObserver? = null

    var userAgent: String? = null
    /**
     * initSession sets this to 0 when the debug system property is enabled.
     */
    var logLevel: Int = 4
    /**
     * Bit set: 1 means preferences are loaded, 2 means a session is initialized, 4 means test
     * mode, 8 marks a test mode that remote config may not change, and 16 means debug mode.
     */
    var debugFlags = 0

    // SDK Properties
    var impressionDepth = 0
    var impressionRevenue = 0L
    var firstInstallTime = 0L
    var installId = ""
    var sessionCount = 0

    /**
     * Bit 4 is set by initSession or applyRemoteConfig, and only applyRemoteConfig clears it.
     */
    val isTestMode: Boolean get() = debugFlags and 4 == 4

    val isDebugMode: Boolean get() = debugFlags and 16 == 16

    /**
     * Uses English symbols and no grouping, with 2 to 6 fraction digits, so 0.5 prints as 0.50 and
     * 1234.1234567 as 1234.123457.
     */
    val revenueFormat = DecimalFormat("#.######", DecimalFormatSymbols.getInstance(Locale.ENGLISH)).apply {
        minimumFractionDigits = 2
        maximumFractionDigits = 6
        isGroupingUsed = false
    }

    val metadata = ConcurrentHashMap<String, String>()

    val pendingActions = CASEvent<Runnable>()

    /**
     * Looks up the file on each access and throws if no application has been set yet.
     */
    val preferences: SharedPreferences
        get() = appContext.application!!.getSharedPreferences(
                "com.cleversolutions.ads.file", Context.MODE_PRIVATE
        )

    /**
     * The observer is created and registered only once, even if this is called again with another
     * application.
     */
    fun setApplication(application: Application) {
        appContext.application = application
        if (lifecycleObserver == null) {
            lifecycleObserver = ActivityLifecycleObserver().also {
                application.registerActivityLifecycleCallbacks(it)
            }
        }
    }

    /**
     * The trial interval is in seconds and the install time in milliseconds. For example, an
     * interval of 3600 with the app installed 1000 s ago gives 2,600,000. The result is 0 if
     * either value is unset or the time has passed.
     */
    fun getAdFreeRemaining(): Int {
        val interval = CAS.settings.trialAdFreeInterval
        val installTime = firstInstallTime
        val remaining = interval * 1000L + installTime - System.currentTimeMillis()
        if (interval > 0 && installTime > 0L && remaining > 0L) return remaining.toInt()
        return 0
    }

    /**
     * True when the lifecycle observer reports wasPaused or the consent flow is presented; in both
     * cases runWhenReady queues actions instead of running them.
     */
    val isAppInForeground: Boolean
        get() = lifecycleObserver?.wasPaused == true
                || gdprState.presented

    /**
     * Returns false only when the action was neither queued nor handed to a non-busy network
     * manager.
     */
    fun runWhenReady(action: Runnable): Boolean {
        if (isAppInForeground) {
            pendingActions.add(action)
            return true
        }
        if (networkManager.isBusy()) return false
        networkManager.execute(action)
        return true
    }

    /**
     * Every exception is logged. An OutOfMemoryError stops after logging, and test mode rethrows.
     * Otherwise a report task with code 256 is queued on the handler, and any failure while
     * reporting is swallowed.
     */
    fun logException(throwable: Throwable, threadName: String) {
        val message = "Exception in $threadName thread"
        ErrorLogger.log(throwable, message, this, Log.ERROR)
        if (throwable is OutOfMemoryError) return
        if (isTestMode) throw throwable
        try {
            val error = LoadError(
                "Exception",
                throwable
            )
            val report = AdResultTask(256, MainRegistry, error)
            CASHandler.work(report)
        } catch (internal: Throwable) {
        }
    }

    override fun getLogTag(): String = "Service"

    @Suppress("DEPRECATION")
    fun applyContext(context: Context) {
        // The activity is kept as a fallback before the loaded check, so it is updated even after
        // preferences were loaded.
        if (context is Activity) appContext.fallbackActivityRef.set(context)
        if (appContext.application == null) {
            appContext.application = context.applicationContext as? Application
        }
        // Bit 1 means loadPreferences has already finished, so it is not loaded a second time.
        if (debugFlags and 1 == 1) return
        try {
            val application = appContext.application ?: return
            setApplication(application)
            // The lock, together with the bit 1 check inside loadPreferences, lets only the first
            // of several concurrent callers do the loading.
            synchronized(this) {
                loadPreferences(application)
            }
        } catch (e: Throwable) {
            ErrorLogger.log(e, "Apply context failed ", this)
        }
    }

    @Suppress("DEPRECATION")
    fun initSession(isTestMode: Boolean) {
        // Requires applyContext or setApplication to have run first; otherwise this throws.
        val application = appContext.application!!

        try {
            // Location Update
            locationManager.update(application)
        } catch (e: Throwable) {
            ErrorLogger.log(e, "Refresh location ", this)
        }

        if (networkManager.getNetworkState() == null) {
            try {
                networkManager = NetworkStateManager(application, CASHandler.handler)
            } catch (e: Throwable) {
                ErrorLogger.log(e, "NetworkStateManager ", this)
            }
        }

        if (debugFlags and 2 == 2) {
            // On a repeat call this returns early, unless the caller asks for test mode that is
            // not yet active. In that case it warns and re-runs the steps below, which then set
            // bit 4.
            if (!isTestMode || this.isTestMode) return
            DebugUnitLogger.log(
                    this,
                    "Please initialize the SDK in test mode before loading ads in order to successfully enable test mode.",
                    Log.WARN
            )
        }

        debugFlags = debugFlags or 2

        // A listed device hash turns on bits 4 and 8 together, so applyRemoteConfig later leaves
        // test mode alone.
        val deviceId = deviceInfo.deviceIdMD5
        if (deviceId != null) {
            if (CAS.settings.testDeviceIDs.contains(deviceId)) {
                DebugUnitLogger.log(
                        this,
                        "Test ads mode is activated because your device is listed for testing",
                        Log.WARN
                )
                debugFlags = debugFlags or 0xc
            } else {
                DebugUnitLogger.log(
                        this,
                        "To get test ads on this device, set \nCAS.settings.testDeviceIDs = setOf(\""
                                + deviceInfo.deviceIdMD5
                                + "\")",
                        Log.INFO
                )
            }
        }

        if (isTestMode) {
            debugFlags = debugFlags or 4
            DebugUnitLogger.log(
                    this,
                    "Test ads mode is applied to the session",
                    Log.INFO
            )
        }

        // These debug system properties enable debug mode with log level 0 and can force test
        // mode, filter networks or open the test suite.
        if (SystemPropertyReader.getSystemProperty("debug.clever.ads.solutions.enabled") == "1") {
            debugFlags = debugFlags or 16
            logLevel = 0
            if (SystemPropertyReader.getSystemProperty("debug.clever.ads.solutions.testmode") == "1") {
                debugFlags = debugFlags or 0xc
            }
            val whiteList = SystemPropertyReader
                .getSystemProperty("debug.clever.ads.solutions.whitelist")
            // With a whitelist, every known network key not in it is disabled; for networks A, B
            // and C with whitelist "B", A and C are disabled. Without one, the filter property
            // lists the disabled names directly.
            val disabledNames: List<String>? = if (whiteList != null) {
                MediationNetwork.getNetworks()
                    .mapNotNullTo(ArrayList()) { it?.getNetworkKey() }
                    .apply { removeAll(whiteList.split(',').toSet()) }
            } else SystemPropertyReader.getSystemProperty(
                    "debug.clever.ads.solutions.filter"
            )
                ?.split(',')
            if (disabledNames != null) {
                MediationNetwork.applyFilter(disabledNames, "System property")
            }

            val adUnitId = SystemPropertyReader
                .getSystemProperty("debug.clever.ads.solutions.testsuit")
            if (adUnitId != null) {
                metadata["OpenTestSuit"] = adUnitId
            }
        }
    }

    /**
     * Does nothing when bit 8 is set or the app is debuggable. Otherwise testAdMode 0 clears test
     * mode and 1 sets it; any other value, including a missing one (-1), leaves it unchanged.
     * Returns the resulting test mode.
     */
    fun applyRemoteConfig(remoteConfig: RemoteAdsConfig): Boolean {
        remoteConfig.json?.also { json ->
            if (debugFlags and 8 == 8
                || appContext.application!!.applicationInfo.flags and
                ApplicationInfo.FLAG_DEBUGGABLE == ApplicationInfo.FLAG_DEBUGGABLE
            ) return isTestMode

            val testAdMode = json.optInt("testAdMode", -1)
            if (testAdMode == 0 && isTestMode) {
                DebugUnitLogger.log(
                        this, "Test ads mode disabled by remote config", Log.INFO
                )
                debugFlags = debugFlags and 4.inv()
            } else if (testAdMode == 1 && !isTestMode) {
                debugFlags = debugFlags or 4
                DebugUnitLogger.log(
                        this,
                        "Test ads mode is activated because your device is listed for testing by remote config",
                        Log.INFO
                )
            }
        }
        return isTestMode
    }

    fun getMetadata(key: String): String? {
        try {
            return metadata[key]
        } catch (e: Throwable) {
            ErrorLogger.log(e, "Get CAS Metadata ", this)
        }
        return null
    }

    @Suppress("DEPRECATION")
    fun loadPreferences(application: Application) {
        if (debugFlags and 1 == 1) return

        // Device info is collected before the preferences, since appVersionCode is read from it
        // below.
        deviceInfo.collectDeviceInfo(application)

        try {
            val cmpPrefs = PreferenceManager.getDefaultSharedPreferences(application)
            consentPreferences.apply {
                purposeConsents = cmpPrefs.getString("IABTCF_PurposeConsents", null)
                tcString = cmpPrefs.getString("IABTCF_TCString", null)
                // The stored value -1 or a missing key maps to null, 1 to true, and any other
                // non-negative value to false.
                gdprApplies = cmpPrefs.getInt(
                    "IABTCF_gdprApplies", -1
                ).let { if (it < 0) null else it == 1 }
                cmpSdkId = cmpPrefs.getInt("IABTCF_CmpSdkID", 0)
                cmpSdkVersion = cmpPrefs.getInt("IABTCF_CmpSdkVersion", 0)
                policyVersion = cmpPrefs.getInt("IABTCF_PolicyVersion", 0)
                usPrivacyString = cmpPrefs.getString("IABUSPrivacy_String", null)
                gppString = cmpPrefs.getString("IABGPP_HDR_GppString", null)
                parseGppSections(cmpPrefs)
                // The consent listener is registered so that later changes to these keys reach it.
                cmpPrefs.registerOnSharedPreferenceChangeListener(this)
            }
        } catch (ignored: Throwable) {
        }

        try {
            firstInstallTime = PackageActivityResolver
                .getPackageInfo(application, 0).firstInstallTime
        } catch (e: Throwable) {
            ErrorLogger.log(e, "Get App Package info ", this)
        }

        val sharedPreferences = preferences
        // A new ID without dashes is made only when none is stored, and it is saved below so it
        // stays the same across sessions.
        installId = sharedPreferences.getString("cas_install_id", null)
            ?: UUID.randomUUID().toString().replace("-", "")
        // Each load counts as a new session and is written back below.
        sessionCount = 1 + sharedPreferences.getInt("cas_session", 0)
        impressionDepth = sharedPreferences.getInt("prefs_impression_depth", impressionDepth)
        impressionRevenue = sharedPreferences.getLong("prefs_impression_revenue", impressionRevenue)
        val editor = sharedPreferences.edit()
        val versionCode = deviceInfo.appVersionCode
        // From API 28 the long version code adds its high 32 bits to its low 32 bits; for example,
        // 0x0000000200000005 gives 5 + 2 = 7.
        val currentVersion = if (Build.VERSION.SDK_INT < 28) {
            versionCode.toInt()
        } else {
            versionCode.toInt() + (versionCode shr 32).toInt()
        }
        var previousVersion = sharedPreferences.getInt("prefs_version", -1)
        // Runs only on a version change after the first run (a stored version of -1 is skipped).
        // It drops the COPPA value and every key for each active suffix.
        if (previousVersion >= 0 && previousVersion != currentVersion) {
            editor.remove("privacy_coppa")
            val suffixList = sharedPreferences.getStringSet("cas_suffix_active", null)
            if (suffixList != null) {
                for (s in suffixList) {
                    editor.remove("adsremotelasttime$s")
                    editor.remove("using_banner_size$s")
                    editor.remove("using_ad_formats$s")
                    editor.remove("cas_issues$s")
                    editor.remove("cas_issues_mark$s")
                }
                editor.remove("cas_suffix_active")
            }
        }
        editor.putInt("prefs_version", currentVersion)
        editor.putString("cas_install_id", installId)
        editor.putInt("cas_session", sessionCount)
        // apply updates the in-memory values at once, so a COPPA value removed above already reads
        // back as 0 in the step below.
        editor.apply()
        privacyStore.apply {
            // Only values not already set in memory are filled: -1 means unset for GDPR and CCPA,
            // and 0 for COPPA.
            if (_gdpr == -1) _gdpr = sharedPreferences.getInt("privacy_gdpr", 0)
            if (_ccpa == -1) _ccpa = sharedPreferences.getInt("privacy_ccpa", 0)
            if (_coppa == 0) _coppa = sharedPreferences.getInt("privacy_coppa", 0)
        }
        // Set last, so an exception above leaves preferences marked as not loaded.
        debugFlags = debugFlags or 1
    }

}
