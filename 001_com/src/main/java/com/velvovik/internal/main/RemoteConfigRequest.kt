/*
 * Fetches a remote ad configuration for one casId and passes the result to the adapter. The
 * constructor prepares one shared OkHttp Request.Builder with the user agent and optional
 * first-run and If-Modified-Since headers. buildRequestParams then gives it a URL and a JSON body
 * describing the app, the device and the ad adapters. requestSimplified instead turns it into a
 * GET whose parameters sit in the query string; the builder has no URL until one of these two
 * runs. fetchRemoteConfig sends the request and acts on the status: 200 parses, applies and caches
 * the JSON, 304 keeps the local copy, and other failures go through handleRequestError.
 * handleRequestError can switch once to the simplified request. State persists in a private
 * SharedPreferences file, with every key tagged by prefSuffix.
 */
package com.velvovik.internal.main

import android.app.ActivityManager
import android.app.Application
import android.content.Context
import android.content.pm.ApplicationInfo
import android.os.Build
import android.util.Log
import com.velvovik.internal.CASUtils
import com.velvovik.internal.DeviceIdHasher
import com.velvovik.internal.ErrorLogger
import com.velvovik.internal.JsonWriter
import com.velvovik.internal.ManifestReader
import com.velvovik.internal.StringUtils
import com.velvovik.internal.http.HttpUtils
import com.velvovik.internal.mediation.AdSource
import com.velvovik.internal.mediation.InvalidAdapter
import com.velvovik.internal.mediation.AdSourceRegistry
import com.velvovik.internal.services.AppServices
import com.velvovik.internal.services.DeviceInfoService
import com.velvovik.internal.services.TenjinService
import com.velvovik.internal.services.addActiveSuffix
import com.velvovik.internal.services.isCacheExpired
import com.velvovik.mediation.debug
import com.cleversolutions.ads.android.CAS
import com.velvovik.sdk.android.R
import okhttp3.Request
import okhttp3.Response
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

/**
 * The same builder is reused by the primary and the simplified attempt, so headers added in init
 * stay on both unless saveTodayKey removes the first-run header.
 */
internal class RemoteConfigRequest(
    application: Application,
    val adapter: MainAdAdapter
) {

    /**
     * Appended to every preference key and to the cache file name, so each casId keeps separate
     * day keys, timestamps, Last-Modified values and cached bodies.
     */
    val prefSuffix = CASUtils.toSuffix(adapter.config.casId)
    val request = Request.Builder()
    /**
     * True only when a cached body exists and a stored Last-Modified value was found;
     * buildRequestParams reports and clears stored issues only in that case.
     */
    var hasModifiedHeader = false

    /**
     * Day stamp in UTC, computed as year * 1000 + day of year, e.g. 1 February 2024 gives 2024 *
     * 1000 + 32 = 2024032; it is -1 if the calendar call throws.
     */
    val todayKey: Int
    var firstRunToday: Boolean

    val cacheFile: File

    init {
        val prefs = application.getSharedPreferences(
            "com.cleversolutions.ads.file",
            Context.MODE_PRIVATE
        )
        // Defaults to 0, which never equals a real todayKey, so an install without a saved day
        // counts as a new day.
        val savedDayKey = prefs.getInt(prefSuffix, 0)
        todayKey = try {
            val calendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"))
            calendar[Calendar.YEAR] * 1000 + calendar[Calendar.DAY_OF_YEAR]
        } catch (t: Throwable) {
            -1
        }
        // In debug mode the first-run header is never sent and saveTodayKey never writes the day
        // key.
        firstRunToday = if (AppServices.isDebug()) {
            false
        } else {
            // Both conditions are needed: the saved day differs from today, and isCacheExpired,
            // given a limit of 12, judges the stored start timestamp expired.
            savedDayKey != todayKey &&
                    isCacheExpired(prefs, "adsstarttimestamp$prefSuffix", 12L)
        }
        if (firstRunToday) {
            adapter.debug("First request today", Log.VERBOSE)
            request.addHeader("CAS-First-Run", "1")
        }
        HttpUtils.addUserAgent(request)
        val workDir = application.cacheDir

        // The conditional header is sent only when a cached body is on disk, because a 304 reply
        // means "reuse the local file" and would leave nothing to apply without it.
        if (File(workDir, "$CACHE_FILE$prefSuffix").exists()) {
            try {
                val cachedLastModified = prefs.getString("CASmodified$prefSuffix", null)
                if (cachedLastModified != null) {
                    request.addHeader("If-Modified-Since", cachedLastModified)
                    hasModifiedHeader = true
                }
            } catch (t: AssertionError) {
                throw t
            } catch (t: Throwable) {
                adapter.debug("Set 'If Modified Since' header failed ${Log.getStackTraceString(t)}", Log.ERROR)
            }
        }
        cacheFile = File(workDir, "$CACHE_FILE$prefSuffix")
    }

    fun fetchRemoteConfig() {
        adapter.debug("Update Remote configuration", Log.DEBUG)
        var exception: Throwable
        // Stays 0 when execute2 throws, so handleRequestError then reports code 0, which passes
        // its code < 500 check.
        var code = 0
        try {
            val response = HttpUtils.execute2(request, adapter)
            code = response.code()
            if (code != 200) {
                // A non-200 body is never read, so it is closed here to release the OkHttp
                // connection.
                response.body()?.close()
                when (code) {
                    204 -> {
                        // Records the request time without a Last-Modified value and reports the
                        // id as unregistered; the day key is not saved and no fallback is tried.
                        saveRequestState(null)
                        adapter.onRequestError("Not registered ID")
                    }
                    304 -> {
                        adapter.debug("Not modified and use local version", Log.DEBUG)
                        // A 304 counts as a successful contact, so the first-run flag is consumed;
                        // passing null tells the adapter to keep its local configuration.
                        saveTodayKey()
                        saveRequestState(null)
                        adapter.applyRemoteConfig(null)
                    }
                    400 -> {
                        adapter.debug(
                            "Server bad request. Current SDK version not supported: "
                                    + CAS.getSDKVersion(), Log.ERROR
                        )
                        // A 400 fails directly, without the simplified fallback.
                        adapter.onRequestError("Verification failed")
                    }
                    else -> {
                        handleRequestError(null, code)
                    }
                }
                return
            }
            // Saved before the body is read, so a 200 with an empty body still consumes the
            // first-run flag for today.
            saveTodayKey()
            val responseBody = HttpUtils.readBody(response)
            if (responseBody == null || responseBody.isEmpty()) {
                adapter.debug("Server response 200 but data is empty", Log.ERROR)
                handleRequestError(null, 200)
                return
            }
            applyResponse(response, responseBody)
            return
        } catch (t: Throwable) {
            exception = t
        }
        // Connectivity is checked only after a failure; when offline the result is "Bad internet"
        // and no fallback is attempted.
        if (!AppServices.network.isNetworkAvailable()) {
            adapter.onRequestError("Bad internet")
            return
        }
        // An unresolved host also skips the fallback; every other exception goes through
        // handleRequestError, which may retry.
        if (exception is UnknownHostException) {
            adapter.debug("Server connection failed: UnknownHostException", Log.ERROR)
            adapter.onRequestError("Connection failed")
            return
        }
        handleRequestError(exception, code)
    }

    /**
     * Parses the body, applies it and then persists it. A body that is valid JSON but not an
     * object fails the cast and ends as "Verification failed". If applyRemoteConfig throws,
     * Last-Modified is not stored and the body is not cached.
     */
    private fun applyResponse(response: Response, responseBody: String) {
        try {
            val json = JSONTokener(responseBody).nextValue() as JSONObject
            adapter.applyRemoteConfig(json)
            // A reply without Last-Modified passes null, which leaves the previously stored value
            // in place.
            saveRequestState(response.header("Last-Modified"))
            try {
                // A failed write is only logged, so the configuration is still applied for this
                // session.
                cacheFile.writeText(responseBody)
            } catch (t: AssertionError) {
                throw t
            } catch (t: Throwable) {
                adapter.debug("Save remote config failed ${Log.getStackTraceString(t)}", Log.ERROR)
            }
        } catch (t: Throwable) {
            adapter.debug("Failed on parse remote config ${Log.getStackTraceString(t)}", Log.ERROR)
            saveRequestState(null)
            adapter.onRequestError("Verification failed")
        }
    }

    /**
     * Builds a GET URL that carries its parameters in the query string: the percent-encoded casId,
     * a hash of it with the API level appended, and the waterfall name when settings hold one. If
     * encoding fails, the raw value is used.
     */
    fun requestSimplified() {
        adapter.debug("Switch to a simplified server request", Log.DEBUG)
        val url = StringBuilder("https://promo.adsconfig.example/Scr/cas.php?platform=0&bundle=")
        var bundle = adapter.config.casId
        try {
            // The Charset overload of URLEncoder.encode exists only from API 33; older releases
            // use the charset-name overload.
            bundle = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                URLEncoder.encode(bundle, Charsets.UTF_8)
            } else {
                URLEncoder.encode(bundle, "UTF-8")
            }
        } catch (t: Throwable) {
            ErrorLogger.log(t, StringBuilder("Adding Percent Encoding "), AppServices, Log.WARN)
        }
        url.append(bundle)
        val sdkStrHash = DeviceIdHasher.hash(adapter.config.casId, byteArrayOf())
        url.append("&hash=").append(sdkStrHash).append("").append(Build.VERSION.SDK_INT)
        val abTestName = adapter.initializer.settings.json
            ?.opt("waterfallName")?.toString()
        if (abTestName != null) {
            val encodedName = try {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    URLEncoder.encode(abTestName, Charsets.UTF_8)
                } else {
                    URLEncoder.encode(abTestName, "UTF-8")
                }
            } catch (t: Throwable) {
                ErrorLogger.log(t, StringBuilder("Adding Percent Encoding "), AppServices, Log.WARN)
                abTestName
            }
            url.append("&abTestName=").append(encodedName)
        }
        request.url(url.toString())
        // OkHttp's get() sets the method to GET and drops any body set earlier by
        // buildRequestParams; the headers on the builder are kept.
        request.get()
    }

    /**
     * Sets the primary URL and writes a JSON body in a fixed field order. Optional fields are
     * written only when a value is available. Must run before fetchRemoteConfig unless
     * requestSimplified is used instead.
     */
    fun buildRequestParams(application: Application) {
        val bundleId = adapter.config.casId
        val cachePrefs = application.getSharedPreferences(
            "com.cleversolutions.ads.file",
            Context.MODE_PRIVATE
        )
        val writer = JsonWriter()
            .open(3, "{")

        // Combined with the stored format mask, so formats used in earlier sessions are reported
        // even when now disabled, e.g. enabled 0b001 or stored 0b100 gives 0b101 = 5.
        val adTypes = adapter.contentLoader?.enabledFlags ?: 0
        request.url(
            "https://api.adsconfig.example/Scr/cas.php?id=a_" + URLEncoder.encode(bundleId)
        )

        val dInfo = AppServices.deviceInfo
        val settings = CAS.settings
        writer.name("platform").value(0)
            .name("bundle").value(bundleId)
            .name("hash").value(DeviceIdHasher.hash(bundleId, byteArrayOf()))
            .name("sdk").value(408221)
            .name("adTypes").value(
                adTypes or cachePrefs.getInt("using_ad_formats$prefSuffix", 0)
            )
            .name("appV").value(dInfo.appVersion)
            .name("appVC").value(dInfo.appVersionCode)
            .name("coppa").value(settings.taggedAudience)
            .name("").value(settings.userConsent)
            .name("ccpa").value(settings.ccpaStatus)
            .name("orient").value(
                try {
                    application.resources.configuration.orientation
                } catch (t: Throwable) {
                    adapter.debug("Detect device orientation failed ${Log.getStackTraceString(t)}", Log.VERBOSE)
                    0
                }
            )
            .name("bSize").value(cachePrefs.getInt("using_banner_size$prefSuffix", 0))
            .name("").value(if (dInfo.advertIdTracking == 5) 2 else 1)
            .name("sdkFile").value(
                if (run {
                        // Becomes 1 when a raw resource named cas_settings plus the suffix exists
                        // in the app package or in the package owning R.raw.cas_keep; a resource
                        // id of 0 is treated as absent in both lookups.
                        val settingsName = "cas_settings$prefSuffix"
                        val id = ConfigLoader.getRawResourceId(
                            application, settingsName, application.packageName
                        )
                        if (id == 0) {
                            val pkg = application.resources.getResourcePackageName(R.raw.cas_keep)
                            ConfigLoader.getRawResourceId(application, settingsName, pkg)
                        } else id
                    } == 0) 0 else 1
            )
            .name("gump")
            .value(if (CASUtils.findClass("com.google.android.ump.UserMessagingPlatform") != null) 1 else 0)
        writer.name("lang").value(
                try {
                    // The language name is written in English, e.g. "German"; if detection fails
                    // or returns null, "English" is written instead.
                    Locale.getDefault().getDisplayLanguage(Locale.ENGLISH)
                } catch (t: AssertionError) {
                    throw t
                } catch (t: Throwable) {
                    adapter.debug("Detect Language failed ${Log.getStackTraceString(t)}", Log.ERROR)
                    null
                } ?: "English"
            )
        if (hasModifiedHeader) {
            val storage = adapter.initializer.storage
            // Built from the same casId as prefSuffix, so this is the key that saveRequestState
            // clears.
            val issuesKey = "cas_issues${CASUtils.toSuffix(bundleId)}"

            if (!AppServices.isDebug() && !AppServices.isRestricted())
                cachePrefs.getStringSet(issuesKey, null)?.let {
                    storage.writeIssues(writer, it)
                }
            // The stored issues are removed even when they were not written because debug or
            // restricted mode is on.
            cachePrefs.edit().remove(issuesKey).apply()
        }

        // optional fields
        application.packageName?.let {
            // Written only when the package name differs from the casId.
            if (it != bundleId) writer.name("bundleName").value(it)
        }
        AppServices.framework?.let {
            writer.name("framework").value(it)
        }

        // Check IS Debug
        val isDebuggable = (application.applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE) != 0
                || dInfo.appStorePackage == "com.android.packageinstaller"
        // appDev takes precedence; testMode is sent only for a non-debuggable app in debug mode
        // whose debugMask has bit value 8 clear and whose store package is not "error".
        if (isDebuggable) {
            writer.name("appDev").value(1)
        } else if (AppServices.isDebug() && (AppServices.debugMask and 8) != 8
            && dInfo.appStorePackage != "error"
        ) {
            writer.name("testMode").value(1)
        }

        val firebaseID = AppServices.analytics?.getProjectId(application)
        if (firebaseID != null) {
            writer.name("firebase").value(firebaseID)
        }
        dInfo.appName?.let { writer.name("appName").value(it) }

        val platformId = AppServices.consentData.cmpSdkId
        writer.name("").value(platformId)

        // Declared outside the try so the later osmin and ostrg fields can use it; if reading
        // fails, those fields are left out.
        var appInfo: ApplicationInfo? = null
        try {
            appInfo = ManifestReader.readApplicationInfo(application)
            val metaData = appInfo.metaData
            val admobAppId = metaData?.getString("com.google.android.gms.ads.APPLICATION_ID")
            if (admobAppId != null)
            writer.name("").value(admobAppId)
            val casPrototype = metaData?.getString("com.psvgamestudio.prototype.VERSION")
            if (casPrototype != null) {
                writer.name("prot").value(casPrototype)
            }
        } catch (t: Throwable) {
            adapter.debug("Detect App metadata failed ${Log.getStackTraceString(t)}", Log.WARN)
        }

        writer.name("").value(Build.VERSION.SDK_INT)
            .name("dBrand").value(Build.BRAND)
            .name("dModel").value(Build.MODEL)
        writer.name("conn").value(AppServices.network.connectionType())
            .name("dType").value(dInfo.deviceType)
            .name("dRam").value(
                try {
                    // Total device memory in MiB, e.g. 4294967296 bytes / 1048576 = 4096; 0 is
                    // written if the lookup fails.
                    val activityManager = application.getSystemService(Context.ACTIVITY_SERVICE)
                            as ActivityManager
                    val memInfo = ActivityManager.MemoryInfo()
                    activityManager.getMemoryInfo(memInfo)
                    (memInfo.totalMem / (1024 * 1024)).toInt()
                } catch (t: Throwable) {
                    0
                }
            )
        writer.name("").value(if (AppServices.network.isBackgroundRestricted()) 1 else 0)
        writer.name("installFrom").value(dInfo.appStorePackage)

        if (dInfo.isEmulator()) {
            writer.name("emulator").value(1)
        }
        if (dInfo.isRooted()) {
            writer.name("rooted").value(1)
        }
        if (appInfo != null) {
            // ApplicationInfo.minSdkVersion exists only from API 24.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
                writer.name("osmin").value(appInfo.minSdkVersion)
            writer.name("ostrg").value(appInfo.targetSdkVersion)
        }

        // Report the adapters which versions differ from the expected ones
        writer.name("sources").open(1, "[")
        // Skips null entries, sources without an expected version, and sources whose adapter is
        // the InvalidAdapter instance. An entry is written when the adapter version differs, the
        // id is 73 or above, or the SDK version is not supported for the adapter's minimum.
        for (source in AdSource.sourceList) {
            if (source == null) continue
            val expected = source.version ?: continue

            val inAppSDK = source.getAdapter(false)
            if (inAppSDK === InvalidAdapter.instance) continue

            try {
                val version = inAppSDK.getAdapterVersion()
                val sdk = inAppSDK.getSDKVersion()
                val isNotSupported = version != expected ||
                        source.id >= 73 || !CASUtils.isVersionSupported(sdk, inAppSDK.getMinSDKVersion())

                if (isNotSupported) {
                    writer.open(3, "{")
                    writer.name("code").value(source.id)
                    if (version != null)
                        writer.name("").value(version)
                    if (sdk != null)
                        writer.name("sdk").value(sdk)
                    writer.close(3, 5, "}")
                }
            } catch (t: AssertionError) {
                throw t
            } catch (t: Throwable) {
                // A failure is logged on that adapter, and the loop moves on to the next source.
                inAppSDK.debug("Get version ${Log.getStackTraceString(t)}", Log.ERROR)
            }
        }
        writer.close(1, 2, "]")
        writer.name("nets").value(AdSourceRegistry.getAdaptersStatus())

        val tenjinKey = AppServices.tenjin?.let {
            // Sent only when the service exists; its own API key wins over the override.
            it.apiKey ?: AppServices.getOverride("tenjin_key")
        }
        if (tenjinKey != null) {
            writer.name("tenjin").value(tenjinKey)
        }
        val maker = Build.MANUFACTURER
        if (maker != null) {
            writer.name("dMaker").value(maker)
        }
        val kotlin = KotlinVersion.CURRENT.toString()
        if (kotlin != null) {
            writer.name("kotlin").value(kotlin)
        }
        // The override value takes precedence over the waterfall name from settings.
        val abtestName = AppServices.getOverride("override_abtest") ?: adapter.initializer
            .settings.json?.opt("waterfallName")?.toString()
        if (abtestName != null) {
            writer.name("abTestName").value(abtestName)
        }
        val hex = AdSourceRegistry.getAdapterMask()
        if (hex != null) writer.name("hex").value(hex)

        val tenjinSDK = if (AppServices.tenjin != null)
            TenjinService.getSdkVersion()
        else null

        if (tenjinSDK != null) {
            writer.name("tenjinV").value(tenjinSDK)
        }

        // Closing the outer object completes the buffer; the JSON is logged at verbose level and
        // then set as the request body.
        val jsonBody = writer.close(3, 5, "}").buffer.toString()
        adapter.debug(jsonBody, Log.VERBOSE)
        HttpUtils.jsonBody(request, jsonBody, true)
    }

    /**
     * Logs the failure, then either reports an error or falls back to the simplified request.
     * useFallback is set before the retry, so a failed second attempt ends here with an error
     * instead of retrying again.
     */
    fun handleRequestError(t: Throwable?, code: Int) {
        val message = "Server connection failed (code $code)"
        if (t != null) {
            adapter.debug(
                StringUtils.withSeparator(message, ' ').append(Log.getStackTraceString(t)).toString(),
                Log.ERROR
            )
        } else {
            adapter.debug(message, Log.ERROR)
        }
        if (adapter.useFallback) {
            // Only a network-type exception with code below 500 reports "Connection failed"; e.g.
            // an HTTP 503 with no exception reports "Server error".
            val action = if (t != null && (t is UnknownHostException
                        || t is ConnectException || t is InterruptedIOException
                        || t is TimeoutException) && code < 500
            ) {
                "Connection failed"
            } else {
                "Server error"
            }
            adapter.onRequestError(action)
        } else {
            adapter.useFallback = true
            requestSimplified()
            fetchRemoteConfig()
        }
    }

    /**
     * Runs once per instance. Removing the header keeps a later retry from sending it again; the
     * day key is written only when a context is available.
     */
    fun saveTodayKey() {
        if (firstRunToday) {
            firstRunToday = false
            request.removeHeader("CAS-First-Run")
            AppServices.contextHolder.context?.let { context ->
                try {
                    context.getSharedPreferences(
                        "com.cleversolutions.ads.file",
                        Context.MODE_PRIVATE
                    )
                        .edit()
                        .putInt(prefSuffix, todayKey)
                        .apply()
                } catch (t: AssertionError) {
                    throw t
                } catch (t: Throwable) {
                    ErrorLogger.log(t, StringBuilder("Edit CAS Prefs failed "), AppServices, Log.ERROR)
                }
            }
        }
    }

    /**
     * Always records the current time as the last request time. Only a non-null Last-Modified is
     * stored, and only then are the issues and issue-mark keys cleared. The block is Kotlin's
     * scope function on the editor, and the final apply() commits the edits asynchronously.
     */
    fun saveRequestState(newLastModified: String?) {
        AppServices.contextHolder.context?.let { context ->
            try {
                val prefs = context.getSharedPreferences(
                    "com.cleversolutions.ads.file",
                    Context.MODE_PRIVATE
                )
                prefs.edit()
                    .putString(
                        "adsremotelasttime$prefSuffix",
                        System.currentTimeMillis().toString()
                    )
                    .apply {
                        if (newLastModified != null) {
                            putString("CASmodified$prefSuffix", newLastModified)
                            remove("cas_issues$prefSuffix")
                            remove("cas_issues_mark$prefSuffix")
                        }
                        addActiveSuffix(prefs, prefSuffix)
                    }
                    .apply()
            } catch (t: AssertionError) {
                throw t
            } catch (t: Throwable) {
                ErrorLogger.log(t, StringBuilder("Edit CAS Prefs failed "), AppServices, Log.ERROR)
            }
        }
    }

    companion object {
        /**
         * Prefix of the cached response file in the app cache directory, completed by prefSuffix.
         */
        private const val CACHE_FILE = "CAStata"
    }
}
