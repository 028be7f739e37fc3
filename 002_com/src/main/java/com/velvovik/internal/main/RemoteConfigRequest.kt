/*
 * Fetches the remote ad configuration for one app id and hands the outcome to the owning
 * MainAdAdapter. The constructor decides whether this is the day's first run and adds shared
 * headers, including If-Modified-Since when a cached copy exists. Then buildRequestBody (a JSON
 * device and network report) or buildSimplifiedRequest (a GET with query parameters) sets the URL,
 * and updateRemoteConfig executes it. Responses are mapped to applyRemoteConfig or
 * handleRequestError. The first failure switches the adapter to fallback mode, rebuilds the
 * simplified request and runs it again. Shared preferences keyed by the sanitized id carry the
 * first-run day, the Last-Modified value and stored issues between runs.
 */
package com.velvovik.internal.main

import android.app.ActivityManager
import android.app.Application
import android.content.Context
import android.content.pm.ApplicationInfo
import android.content.res.Configuration
import android.os.Build
import android.util.Log
import com.velvovik.internal.CASUtils
import com.velvovik.internal.ErrorLogger
import com.velvovik.internal.EventParams
import com.velvovik.internal.HashUtils
import com.velvovik.internal.PackageActivityResolver
import com.velvovik.internal.StringUtils
import com.velvovik.internal.http.HttpUtils
import com.velvovik.internal.mediation.EmptyAdapter
import com.velvovik.internal.mediation.MediationNetwork
import com.velvovik.internal.services.AdPreferences
import com.velvovik.internal.services.DeviceInfo
import com.velvovik.internal.services.SdkService
import com.velvovik.mediation.DebugUnitLogger
import com.cleversolutions.ads.android.CAS
import com.velvovik.sdk.android.R
import okhttp3.Request
import okhttp3.internal.http2.ConnectionShutdownException
import org.json.JSONObject
import org.json.JSONTokener
import java.io.File
import java.io.InterruptedIOException
import java.net.ConnectException
import java.net.URLEncoder
import java.net.UnknownHostException
import java.util.Calendar
import java.util.Locale
import java.util.TimeZone
import java.util.concurrent.TimeoutException
import kotlin.KotlinVersion

/**
 * One Request.Builder is shared by all methods. Headers added in init stay on it when
 * buildSimplifiedRequest later replaces the URL and method.
 */
internal class RemoteConfigRequest(
    application: Application,
    val adapter: MainAdAdapter
) {
    /**
     * Appended to every preference key and to the cache file name, so the stored state is kept per
     * id.
     */
    val suffix = CASUtils.sanitize(adapter.config.casId)
    val request: Request.Builder = Request.Builder()

    // UTC year * 1000 + day of year, or -1 when the calendar is unavailable
    val dayStamp: Int = try {
        // Using UTC means the stamp, and with it the first-run check, changes at UTC midnight
        // rather than local midnight.
        val calendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"))
        calendar.get(Calendar.YEAR) * 1000 + calendar.get(Calendar.DAY_OF_YEAR)
    } catch (e: Throwable) {
        -1
    }
    val cacheFile: File
    /**
     * True at most once per UTC day; commitFirstRun clears it after a 200 or 304 response.
     */
    var firstRun: Boolean

    /**
     * Set only when the conditional header was attached. buildRequestBody reads it to decide
     * whether to send and clear stored issues.
     */
    var hasLastModified: Boolean = false

    init {
        // The same preferences file is reopened by commitFirstRun and saveRemoteState.
        val prefs = application.getSharedPreferences("com.cleversolutions.ads.file", Context.MODE_PRIVATE)
        val dayStamp = prefs.getInt(suffix, 0) // last success first request day to Conf
        // All three must hold: not in test mode, the stored day differs from today (0 when never
        // stored), and AdPreferences.isExpired reports the start-timestamp entry as expired.
        firstRun = !SdkService.isTestMode() && dayStamp != this.dayStamp
                && AdPreferences.isExpired(prefs, "adsstarttimestamp$suffix", 12L)

        if (firstRun) {
            DebugUnitLogger.log(adapter, "First request today", Log.VERBOSE)
            request.addHeader("CAS-First-Run", "1")
        }
        HttpUtils.addUserAgent(request)

        val cacheFileName = "CAStata$suffix"
        // The header is sent only when the cache file exists, so a 304 is asked for only when a
        // local copy is there to use.
        val fileExists = File(application.cacheDir, cacheFileName).exists()
        if (fileExists) {
            try {
                val lastModified = prefs.getString("CASmodified$suffix", null)
                if (lastModified != null) {
                    request.addHeader("If-Modified-Since", lastModified)
                    hasLastModified = true
                }
            } catch (e: Throwable) {
                DebugUnitLogger.log(
                    adapter,
                    "Set 'If Modified Since' header failed " + Log.getStackTraceString(e),
                    Log.ERROR
                )
            }
        }
        // Overwritten with the body of each 200 response that parses.
        cacheFile = File(application.cacheDir, cacheFileName)
    }

    /**
     * Runs the request on the calling thread through HttpUtils.executeRequest. Via handleFailure,
     * it can call itself again after switching to the simplified request.
     */
    fun updateRemoteConfig() {
        DebugUnitLogger.log(adapter, "Update Remote configuration", Log.DEBUG)
        // Stays 0 when the request throws before any response, so handleFailure then logs code 0.
        var code = 0
        try {
            val response = HttpUtils.executeRequest(request, adapter)
            code = response.code
            if (code == 200) {
                // Committed before parsing, so the day is recorded even when the body later proves
                // unusable.
                commitFirstRun()
                try {
                    val body = HttpUtils.readResponseBody(response)
                    if (body.isNullOrEmpty()) {
                        DebugUnitLogger.log(adapter, "Server response 200 but data is empty", Log.ERROR)
                        // An empty 200 body is treated like a server failure, so it can trigger
                        // the fallback request.
                        handleFailure(null, code)
                        return
                    }
                    // A body that is not a JSON object throws a ClassCastException here and lands
                    // in the catch below.
                    adapter.applyRemoteConfig(JSONTokener(body).nextValue() as JSONObject)
                    // Last-Modified is stored only after applyRemoteConfig returned, so a later
                    // If-Modified-Since refers to a config that was applied.
                    saveRemoteState(response.header("Last-Modified"))

                    try {
                        // A write failure is only logged; the config is already applied in memory.
                        cacheFile.writeText(body)
                    } catch (t: Throwable) {
                        DebugUnitLogger.log(
                            adapter,
                            "Save remote config failed " + Log.getStackTraceString(t),
                            Log.ERROR
                        )
                    }
                } catch (t: Throwable) {
                    DebugUnitLogger.log(
                        adapter,
                        "Failed on parse remote config " + Log.getStackTraceString(t),
                        Log.ERROR
                    )
                    // Records the request time but keeps the old Last-Modified. A parse error is
                    // reported directly, without the fallback request.
                    saveRemoteState(null)
                    adapter.handleRequestError("Verification failed")
                }
                return
            }
            // Non-200 bodies are not read, so they are closed here before the code is mapped.
            response.body?.close()
            when (code) {
                204 -> {
                    // 204 is reported as an unknown id without any retry.
                    saveRemoteState(null)
                    adapter.handleRequestError("Not registered ID")
                }

                400 -> {
                    DebugUnitLogger.log(
                        adapter,
                        "Server bad request. Current SDK version not supported: " + CAS.getSDKVersion(),
                        Log.ERROR
                    )
                    adapter.handleRequestError("Verification failed")
                }

                304 -> {
                    DebugUnitLogger.log(adapter, "Not modified and use local version", Log.DEBUG)
                    // A 304 also counts as a successful first run. Passing null tells the adapter
                    // to keep using its local version, as the log line states.
                    commitFirstRun()
                    saveRemoteState(null)
                    adapter.applyRemoteConfig(null)
                }

                else -> handleFailure(null, code)
            }
        } catch (e: Throwable) {
            // Offline is checked first, so any exception while offline reports "Bad internet" and
            // skips the fallback.
            if (!SdkService.networkManager.isOnline) {
                adapter.handleRequestError("Bad internet")
                return
            }
            // An unknown host while online is reported directly; other exceptions go through
            // handleFailure and may retry.
            if (e is UnknownHostException) {
                DebugUnitLogger.log(adapter, "Server connection failed: UnknownHostException", Log.ERROR)
                adapter.handleRequestError("Connection failed")
            } else handleFailure(e, code)
        }
    }

    /**
     * Replaces the URL and switches the builder to GET, so any body set by buildRequestBody is
     * dropped while the init headers stay.
     */
    fun buildSimplifiedRequest() {
        DebugUnitLogger.log(adapter, "Switch to a simplified server request", Log.DEBUG)
        buildString {
            append("https://remote.example/api/config?platform=0&bundle=")
            val casId = adapter.config.casId
            var encodedId = casId
            try {
                // API 33 added the Charset overload; older versions use the charset-name overload.
                // If encoding throws, the raw id is appended unchanged.
                encodedId = if (Build.VERSION.SDK_INT >= 33) URLEncoder.encode(casId, Charsets.UTF_8)
                else URLEncoder.encode(casId, Charsets.UTF_8.name())
            } catch (e: Throwable) {
                ErrorLogger.log(e, StringBuilder("Adding Percent Encoding "), SdkService, Log.WARN)
            }
            append(encodedId)
            append("&hash=")
            // The hash is taken from the raw id, not the encoded one.
            append(HashUtils.hash(casId))
            append("")
            append(Build.VERSION.SDK_INT)

            // Taken from the currently held remote config, so it is present only when an earlier
            // config named a waterfall.
            var abTestName =
                adapter.services.remoteConfig.json?.opt("waterfallName")?.toString()
            if (abTestName != null) {
                append("&abTestName=")
                try {
                    abTestName = if (Build.VERSION.SDK_INT >= 33) URLEncoder.encode(abTestName, Charsets.UTF_8)
                    else URLEncoder.encode(abTestName, Charsets.UTF_8.name())
                } catch (e: Throwable) {
                    ErrorLogger.log(e, StringBuilder("Adding Percent Encoding "), SdkService, Log.WARN)
                }
                append(abTestName)
            }
        }.let {
            request.url(it)
            request.get()
        }
    }

    /**
     * Sets the full config URL and a JSON body describing the app, device, consent state and
     * available mediation networks. In this code, each EventParams.openBlock is closed by a
     * closeBlock with the same first argument: the root object at the end and the sources array
     * after the loop.
     */
    fun buildRequestBody(application: Application) {
        val sdk = SdkService
        val device = sdk.deviceInfo
        val preefs = application.getSharedPreferences("com.cleversolutions.ads.file", Context.MODE_PRIVATE)
        val json = EventParams().openBlock(3, "{")

        // The one-argument URLEncoder.encode uses the platform default charset.
        @Suppress("DEPRECATION")
        val casId = URLEncoder.encode(adapter.config.casId)
        // Falls back to 0 when there are no ad settings.
        val adTypes = adapter.adSettings?.adFormats ?: 0
        request.url("https://remote-v3.example/api/config?id=a_$casId")

        val adsSettings = CAS.settings
        // adTypes ORs the stored format bits with the current ones. For example, stored 5 (0b101)
        // and current 3 (0b011) give 7 (0b111).
        json.key("platform").value(0)
            .key("bundle").value(adapter.config.casId)
            .key("hash").value(HashUtils.hash(adapter.config.casId))
            .key("sdk").value(406000)
            .key("adTypes")
            .value(preefs.getInt("using_ad_formats$suffix", 0) or adTypes)
            .key("appV").value(device.appVersion)
            .key("appVC").value(device.appVersionCode)
            .key("coppa").value(adsSettings.taggedAudience)
            .key("").value(adsSettings.userConsent)
            .key("ccpa").value(adsSettings.ccpaStatus)
            .key("orient").value(try {
                // If reading the orientation throws, ORIENTATION_UNDEFINED is sent instead.
                application.resources.configuration.orientation
            } catch (e: Throwable) {
                DebugUnitLogger.log(
                    adapter,
                    "Detect device orientation failed " + Log.getStackTraceString(e),
                    Log.VERBOSE
                )
                Configuration.ORIENTATION_UNDEFINED
            })
            .key("bSize").value(preefs.getInt("using_banner_size$suffix", 0))
            .key("").value(if (device.advertIdTracking == 5) 2 else 1)
            .key("sdkFile").value(run {
                // sdkFile is 1 when a raw resource with this name exists, first looked up in the
                // app package and then in the package that holds R.raw.cas_keep; otherwise it is
                // 0.
                val resourceName = "cas_settings$suffix"
                var resourceId = AdsConfigCache.getRawResourceId(
                    application,
                    resourceName,
                    application.packageName
                )
                if (resourceId == 0) {
                    resourceId = AdsConfigCache.getRawResourceId(
                        application,
                        resourceName,
                        application.resources.getResourcePackageName(R.raw.cas_keep)
                    )
                }
                if (resourceId == 0) 0 else 1
            })
            .key("gump")
            .value(if (CASUtils.findClass("com.google.android.ump.UserMessagingPlatform") != null) 1 else 0)
            .key("lang").value(
                try {
                    // Sends the language name in English and falls back to "English" on an
                    // exception or a null name.
                    Locale.getDefault().getDisplayLanguage(Locale.ENGLISH)
                } catch (e: Throwable) {
                    DebugUnitLogger.log(
                        adapter,
                        "Detect Language failed " + Log.getStackTraceString(e),
                        Log.ERROR
                    )
                    null
                } ?: "English"
            )


        // Stored issues go out only with conditional requests. The key is removed even when test
        // mode or disabled reporting kept them from being sent.
        if (hasLastModified) {
            val issuesKey = "cas_issues" + CASUtils.sanitize(adapter.config.casId)
            if (!SdkService.isTestMode() && !SdkService.isReportingDisabled()) {
                preefs.getStringSet(issuesKey, null)?.let {
                    adapter.services.networkManager.appendIssues(json, it)
                }
            }
            preefs.edit().remove(issuesKey).apply()
        }
        application.packageName.let {
            // bundleName is added only when the package name differs from the id already sent as
            // bundle.
            if (it != null && it != adapter.config.casId) {
                json.key("bundleName").value(it)
            }
        }

        sdk.userAgent?.let {
            json.key("framework").value(it)
        }
        // appDev and testMode are exclusive: a debuggable build or a package-installer install
        // wins over test mode.
        if (application.applicationInfo.flags.and(ApplicationInfo.FLAG_DEBUGGABLE) != 0
            || device.appStorePackage == "com.android.packageinstaller"
        ) {
            json.key("appDev").value(1)
        } else if (SdkService.isTestMode() && !SdkService.isDebugMode()
            && device.appStorePackage != "error"
        ) {
            json.key("testMode").value(1)
        }

        sdk.sdkHelper?.readProjectId(application)?.let {
            json.key("firebase").value(it)
        }
        device.appName?.let { json.key("appName").value(it) }

        json.key("").value(sdk.consentPreferences.consentFlags)

        // Kept for the osmin and ostrg fields below. It stays null when resolving fails, and then
        // both fields are skipped.
        var applicationInfo: ApplicationInfo? = null
        try {
            val info = PackageActivityResolver.resolveApplicationInfo(application)
            applicationInfo = info
            info.metaData?.also {
                it.getString("com.google.android.gms.ads.APPLICATION_ID")?.let { id ->
                    json.key("").value(id)
                }
                it.getString("com.psvgamestudio.prototype.VERSION")?.let { prototype ->
                    json.key("prot").value(prototype)
                }
            }
        } catch (e: Throwable) {
            DebugUnitLogger.log(
                adapter,
                "Detect App metadata failed " + Log.getStackTraceString(e),
                Log.WARN
            )
        }

        json.key("").value(Build.VERSION.SDK_INT)
            .key("dBrand").value(Build.BRAND)
            .key("dModel").value(Build.MODEL)
            .key("conn").value(sdk.networkManager.getConnectionType())
            .key("dType").value(device.deviceType)
            .key("dRam")
            .value(runCatching {
                // Total RAM in MiB. For example, 4294967296 bytes / 1048576 gives 4096. Any
                // failure sends 0.
                val activityManager = application.getSystemService(
                    Context.ACTIVITY_SERVICE
                ) as ActivityManager
                val memoryInfo = ActivityManager.MemoryInfo()
                activityManager.getMemoryInfo(memoryInfo)
                (memoryInfo.totalMem / (1024 * 1024)).toInt()
            }.getOrDefault(0))
            .key("").value(if (sdk.networkManager.isConnectedMobile) 1 else 0)
            .key("installFrom").value(device.appStorePackage)

        if (DeviceInfo.isEmulator()) {
            json.key("emulator").value(1)
        }
        if (DeviceInfo.isRooted()) {
            json.key("rooted").value(1)
        }

        // ApplicationInfo.minSdkVersion exists only from API 24, so osmin is skipped on older
        // devices.
        applicationInfo?.also { info ->
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                json.key("osmin").value(info.minSdkVersion)
            }
            json.key("ostrg").value(info.targetSdkVersion)
        }

        // nets is positional. For three networks where only the second yields a real adapter, the
        // value is "010".
        val networks = MediationNetwork.networks
        // One char per network: '1' when its adapter is available, else '0'
        val chars = CharArray(networks.size)
        json.key("sources").openBlock(1, "[")
        for ((i, network) in networks.withIndex()) {
            chars[i] = '0'
            // A null entry, a minVersion of 30 or more, or an EmptyAdapter leaves '0' and adds no
            // entry to sources.
            if (network == null ||
                network.minVersion >= 30
            ) continue
            // Inside the loop, this local adapter shadows the class property, so adapter.config
            // below refers to the network adapter's config.
            val adapter = network.createAdapter(false)
            if (adapter === EmptyAdapter.instance) continue

            chars[i] = '1'
            json.openBlock(3, "{").key("code").value(network.code)
                .key("flags").value(adapter.supportBidding())
                .apply {
                    // Version fields are added only when the adapter version differs from the
                    // network's versionName.
                    if (adapter.adapterVersion == network.versionName) return@apply
                    adapter.adapterVersion?.let {
                        json.key("").value(it)
                    }
                    try {
                        // A throwing getSDKVersion is logged, and the sdk field is then omitted
                        // for this network.
                        adapter.getSDKVersion()
                    } catch (e: Throwable) {
                        DebugUnitLogger.log(
                            adapter.config,
                            "SDK version " + Log.getStackTraceString(e),
                            Log.ERROR
                        )
                        null
                    }?.let {
                        json.key("sdk").value(it)
                    }
                }.closeBlock(3, 5, "}")
        }
        json.closeBlock(1, 2, "]")
        json.key("nets").value(String(chars))

        // Uses the registry's key, or the metadata value when the registry has none. When
        // appRegistry is null, neither is looked up.
        sdk.appRegistry?.let { it.tenjinApiKey ?: sdk.getMetadata("tenjin_key") }?.let {
            json.key("tenjin").value(it)
        }

        Build.MANUFACTURER?.let { json.key("dMaker").value(it) }
        KotlinVersion.CURRENT.toString()?.let { json.key("kotlin").value(it) }
        adapter.services.remoteConfig.json?.opt("waterfallName")?.toString()?.let {
            json.key("abTestName").value(it)
        }

        // Closes the root object. The body is logged at verbose level and then attached by
        // HttpUtils.setJsonBody.
        val data = json.closeBlock(3, 5, "}").builder.toString()
        DebugUnitLogger.log(adapter, data, Log.VERBOSE)
        HttpUtils.setJsonBody(request, data, true)
    }

    /**
     * On the first failure it switches to fallback mode and retries with the simplified request.
     * Once in fallback mode, it reports the error instead. "Connection failed" needs one of the
     * listed network exceptions and a code below 500. For example, a timeout before any response
     * has code 0 and gives "Connection failed", while a plain HTTP 503 has no throwable and gives
     * "Server error".
     */
    fun handleFailure(t: Throwable?, code: Int) {
        var msg = "Server connection failed (code $code)"
        if (t != null) {
            msg = StringUtils.toBuilder(msg, ' ').append(Log.getStackTraceString(t)).toString()
            DebugUnitLogger.log(adapter, msg, Log.ERROR)
        } else DebugUnitLogger.log(adapter, msg, Log.ERROR)

        if (adapter.fallbackMode) {
            val failMsg =
                if (t != null && (t is UnknownHostException || t is ConnectException
                            || t is ConnectionShutdownException || t is InterruptedIOException
                            || t is TimeoutException) && code < 500
                ) "Connection failed"
                else "Server error"
            adapter.handleRequestError(failMsg)
        } else {
            // Set before retrying, so a failure of the retry reaches the reporting branch instead
            // of retrying again.
            adapter.fallbackMode = true
            buildSimplifiedRequest()
            updateRemoteConfig()
        }
    }

    /**
     * Does nothing after the first call. Removing the header keeps a fallback retry from sending
     * it again.
     */
    fun commitFirstRun() {
        if (firstRun) {
            firstRun = false
            request.removeHeader("CAS-First-Run")
            // Without a context the flag is cleared only in memory, so the next instance on the
            // same day sees a first run again.
            val context = SdkService.instance.context
            if (context != null) {
                try {
                    val editor = context
                        .getSharedPreferences("com.cleversolutions.ads.file", Context.MODE_PRIVATE)
                        .edit()
                    // Stores today's stamp, or -1 when the calendar failed, which the next
                    // constructor compares against.
                    editor.putInt(suffix, dayStamp)
                    editor.apply()
                } catch (e: Throwable) {
                    ErrorLogger.log(e, StringBuilder("Edit CAS Prefs failed "), SdkService, Log.ERROR)
                }
            }
        }
    }

    /**
     * Always records the request time in milliseconds. A new Last-Modified also clears the stored
     * issues and their mark, since the server now has a newer config.
     */
    fun saveRemoteState(lastModified: String?) {
        val context = SdkService.instance.context
        if (context != null) {
            try {
                val prefs = context.getSharedPreferences("com.cleversolutions.ads.file", Context.MODE_PRIVATE)
                val editor = prefs.edit()
                editor.putString("adsremotelasttime$suffix", System.currentTimeMillis().toString())
                if (lastModified != null) {
                    editor.putString("CASmodified$suffix", lastModified)
                    editor.remove("cas_issues$suffix")
                    editor.remove("cas_issues_mark$suffix")
                }
                AdPreferences.commitEditor(editor, prefs, suffix)
                editor.apply()
            } catch (e: Throwable) {
                ErrorLogger.log(e, StringBuilder("Edit CAS Prefs failed "), SdkService, Log.ERROR)
            }
        }
    }
}
