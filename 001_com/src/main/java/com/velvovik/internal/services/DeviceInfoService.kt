/*
 * Collects device, app and network details and serves them through the provider and bid-targeting
 * properties, mostly as mutable fields that other code reads. `initialize` fills the fields it can
 * read synchronously, such as device type, installer, app name, version and the hashed Android ID.
 * It then posts `loadCarrierAndAdIds` to the IO handler, which fills the carrier, AppSet and
 * advertising ID later. `initServices` then lays server settings over these values and may
 * schedule a user-agent refresh and a public IP lookup. `advertIdTracking` is written by several
 * steps, and a value of 5 or more set earlier is kept by the later writers.
 */
package com.velvovik.internal.services

import android.annotation.SuppressLint
import android.app.Application
import android.content.Context
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.os.Build
import android.provider.Settings
import android.security.NetworkSecurityPolicy
import android.telephony.TelephonyManager
import android.util.DisplayMetrics
import android.util.Log
import android.webkit.WebSettings
import androidx.annotation.DoNotInline
import com.velvovik.internal.CASUtils
import com.velvovik.internal.DeviceIdHasher
import com.velvovik.internal.ManifestReader
import com.velvovik.internal.main.DeviceInfoProvider
import com.velvovik.internal.main.SettingsManager
import com.velvovik.mediation.DebugUnit
import com.velvovik.mediation.api.MediationAdFactory
import com.velvovik.mediation.bidding.BidTargeting
import com.velvovik.mediation.debug
import com.velvovik.sdk.base.CASHandler
import com.cleversolutions.ads.android.CAS
import com.google.android.gms.appset.AppSet
import com.google.android.gms.appset.AppSetIdInfo
import java.io.File
import java.io.IOException
import java.lang.reflect.InvocationTargetException
import java.net.URL
import java.net.URLEncoder
import java.util.Locale

/**
 * Fields are written from the caller's thread, the IO handler and async callbacks without
 * synchronization, so readers may see a value before the background loads finish.
 */
internal class DeviceInfoService : DeviceInfoProvider, BidTargeting, DebugUnit {
    override val logTag: String
        get() = "Device service"

    override var appName: String? = null
    override var appVersion: String = "0"
    override var appVersionCode: Long = 0
    override var appSetId: String? = null
    var appSetIdScope: Int = 0
    /**
     * Same default that `initialize` falls back to when the installer is unknown, so an
     * uninitialized instance and an unknown installer look alike.
     */
    override var appStorePackage: String = "com.android.packageinstaller"
    override var appStoreUrl: String? = null
    override var appStoreCategory: String? = null

    var appPublisherId: String? = null
    var appPublisherName: String? = null
    var appIABCategories: Array<String>? = null

    override var deviceType: Int = 0
    override var deviceUserAgent: String? = null
    override var deviceIdMD5: String? = null
    override var ipV4: String? = null
    override var ipV6: String? = null
    override var advertId: String? = null
    /**
     * Numeric code set by several paths with precedence: 5 (AD_ID permission not requested) is set
     * first in `initialize`. The reflective loader only rewrites values below 5, and the
     * settings-based and fallback paths only rewrite 0.
     */
    override var advertIdTracking: Int = 0
    /**
     * Stays "--" unless the phone type is GSM and the operator name is non-empty.
     */
    override var carrierName: String = "--"
    var carrierCode: String? = null
    /**
     * Starts as 1; `initialize` sets 0 only when the platform permits cleartext traffic or the API
     * level is below M.
     */
    override var secureRequest: Int = 1
    /**
     * Delegates on every read, so it reflects the location manager's current value rather than a
     * cached one.
     */
    override val countryIso3: String get() = AppServices.locationManager.countryIso3
    /**
     * Created lazily and only ever added to, so repeated `initServices` calls merge their lists
     * rather than replacing them.
     */
    override var blockedIABCategory: HashSet<String>? = null

    /**
     * Both sets stay null until the server settings list entries, then hold the union of every
     * list received.
     */
    private var blockedAdDomainSet: HashSet<String>? = null
    private var blockedAdAppSet: HashSet<String>? = null

    override val blockedAdDomain: Set<String>?
        get() = blockedAdDomainSet

    override val blockedAdApps: Set<String>?
        get() = blockedAdAppSet

    override val advertLimitTracking: Int
        get() = advertIdTracking

    val userAgent: String?
        get() = deviceUserAgent

    val carrier: String
        get() = carrierName

    /**
     * Uses the targeting option's user ID when set, otherwise the install ID.
     */
    override val userId: String
        get() = CAS.targetingOptions.userID ?: AppServices.installId

    /**
     * Asynchronous: `appSetId` is filled later by the success listener, so it can still be null
     * right after this returns. A missing Play services AppSet class surfaces as a throw here,
     * which the caller handles.
     */
    @DoNotInline
    private fun loadAppSetId(context: Context) {
        val client = AppSet.getClient(context)
        client.appSetIdInfo.addOnSuccessListener(this::applyAppSetIdInfo)
    }

    @Suppress("DEPRECATION")
    @SuppressLint("HardwareIds")
    private fun loadCarrierAndAdIds(application: Application) {
        try {
            val telephoneManager = application.getSystemService(
                Context.TELEPHONY_SERVICE
            ) as TelephonyManager
            // The operator name is read only for GSM phones; other phone types keep the default
            // carrier name.
            if (telephoneManager.phoneType == TelephonyManager.PHONE_TYPE_GSM) {
                var carrierName = telephoneManager.networkOperatorName
                if (carrierName.isNotEmpty()) {
                    try {
                        // API 33 adds the Charset overload; older levels use the charset name. If
                        // encoding throws, the raw operator name is stored instead.
                        carrierName = if (Build.VERSION.SDK_INT >= 33) {
                            URLEncoder.encode(carrierName, Charsets.UTF_8)
                        } else {
                            URLEncoder.encode(carrierName, Charsets.UTF_8.name())
                        }
                    } catch (e: Throwable) {
                        AppServices.debug("Adding Percent Encoding ${Log.getStackTraceString(e)}", Log.WARN)
                    }
                    this.carrierName = carrierName
                }
            }
            // Splits the numeric operator after three characters, e.g. "310260" becomes "310-260".
            // Values of three characters or fewer leave `carrierCode` null.
            val networkOperator = telephoneManager.networkOperator
            if (networkOperator != null && networkOperator.length > 3) {
                carrierCode = networkOperator.substring(0, 3) + '-' + networkOperator.substring(3)
            }
        } catch (e: AssertionError) {
            throw e
        } catch (e: Throwable) {
            debug("Get carrier info ${Log.getStackTraceString(e)}", Log.ERROR)
        }

        try {
            loadAppSetId(application)
        } catch (e: Throwable) {
            val message = "AppSet ID is not available for this device"
            // A missing class means the AppSet library is absent from the build, so a targeted
            // warning replaces the stack trace.
            if (e is ClassNotFoundException || e is NoClassDefFoundError) {
                debug(
                    message +
                            ", please include `com.google.android.gms:play-services-appset` dependency to build.",
                    Log.WARN
                )
            } else debug("$message ${Log.getStackTraceString(e)}", Log.ERROR)
        }

        // For child-directed traffic no ID is read at all: tracking is forced to 1 and the ID
        // cleared, overriding even a 5.
        if (!AppServices.privacy.isChildDirected()) {
            // Devices that are neither the named manufacturer nor report the fire_tv feature use
            // the reflective clients: the Play services package first, then the hms package, each
            // allowed up to 3 attempts.
            if (!"amazon".equals(Build.MANUFACTURER, ignoreCase = true)
                && !try {
                    application.packageManager.hasSystemFeature("amazon.hardware.fire_tv")
                } catch (e: Throwable) {
                    false
                }
            ) {
                if (loadAdvertisingIdReflective(application, "com.google.android.gms", 3)) {
                    return
                }
                if (loadAdvertisingIdReflective(application, "com.huawei.hms", 3)) {
                    return
                }
                // Both clients failed, so the ID is cleared and tracking becomes 6 unless an
                // earlier step already set it.
                advertId = null
                if (advertIdTracking == 0) advertIdTracking = 6
                debug("Advertising ID is not available for this device", Log.ERROR)
                return
            }
            // Devices that fail the check above read the ID and limit-tracking flag from secure
            // settings instead.
            try {
                val resolver = application.contentResolver
                advertId = Settings.Secure.getString(
                    resolver,
                    "advertising_id"
                )
                try {
                    val tracking = Settings.Secure.getInt(
                        resolver,
                        "limit_ad_tracking"
                    )
                    // Only fills an unset code, so a 5 from the permission check survives; a
                    // missing setting leaves tracking unchanged.
                    if (advertIdTracking == 0)
                        advertIdTracking = if (tracking == 1)
                            2
                        else
                            3
                } catch (e: Throwable) {
                }
                // An empty setting is normalized to null so consumers only need a null check.
                if (advertId.isNullOrEmpty()) {
                    advertId = null
                    if (advertIdTracking == 0) advertIdTracking = 6
                }
            } catch (e: AssertionError) {
                throw e
            } catch (e: Throwable) {
                debug("Advertising ID is not available for Amazon device ${Log.getStackTraceString(e)}", Log.ERROR)
            }
        } else {
            advertIdTracking = 1
            advertId = null
        }
    }

    /**
     * Replaces the synthetic user agent built in `initialize` only with a non-empty WebView value
     * that does not contain "UNAVAILABLE"; otherwise the previous value stays.
     */
    private fun loadUserAgent() {
        try {
            val context = AppServices.appContext.application?.applicationContext
            if (context != null) {
                val userAgent = WebSettings.getDefaultUserAgent(context)
                debug("DefaultUserAgent: $userAgent", Log.VERBOSE)
                if (userAgent != null && userAgent.isNotEmpty() &&
                    !userAgent.contains("UNAVAILABLE")
                ) {
                    deviceUserAgent = userAgent
                }
            }
        } catch (e: AssertionError) {
            throw e
        } catch (e: Throwable) {
            debug("getDefaultUserAgent ${Log.getStackTraceString(e)}", Log.ERROR)
        }
    }

    /**
     * "*" blocks the refresh entirely, null uses a default list of one manufacturer, and any other
     * value is a comma list compared lowercase without trimming, so "a, b" yields " b", which
     * never matches "b". Allowed devices refresh one second later on the handler.
     */
    fun checkUserAgentUpdate(listBlocking: String?) {
        if (listBlocking == "*") return // Update forbidden by server configuration.
        val list = if (listBlocking != null) listBlocking
            .lowercase().split(',') else listOf("samsung")
        if (Build.MANUFACTURER.lowercase() !in list) {
            CASHandler.post(1_000) {
                loadUserAgent()
            }
        }
    }

    /**
     * A null result is ignored, keeping any previous AppSet ID and scope.
     */
    private fun applyAppSetIdInfo(info: AppSetIdInfo?) {
        if (info != null) {
            appSetId = info.id
            appSetIdScope = info.scope
        }
    }

    /**
     * Server values overwrite what `initialize` derived (such as `appName` and `appStoreUrl`) only
     * for keys present in the JSON; absent keys keep earlier values. A user IP containing ':' is
     * treated as IPv6.
     */
    override fun initServices(services: SettingsManager) {
        val settings = services.settings
        settings.userIp?.let {
            if (':' in it) ipV6 = it else ipV4 = it
        }
        var blockedAppUpdate: String? = null
        settings.json?.let { global ->
            global.opt("appName")?.toString()?.let {
                appName = it
            }
            global.opt("storeUrl")?.toString()?.let {
                appStoreUrl = it
            }
            global.opt("category")?.toString()?.let {
                appStoreCategory = it
            }
            global.opt("appPublisherId")?.toString()?.let {
                appPublisherId = it
            }
            global.opt("appPublisherName")?.toString()?.let {
                appPublisherName = it
            }
            // An array value is used directly; otherwise the value's string form is split on
            // commas, e.g. "IAB1,IAB2" gives two entries.
            CASUtils.optStringArray(global, "appIABCat")?.let {
                appIABCategories = it
            } ?: global.opt("appIABCat")?.toString()?.let {
                appIABCategories = it.split(',').toTypedArray()
            }
            CASUtils.optStringArray(global, "blockedIABCategory")?.let { blocked ->
                if (blockedIABCategory == null) blockedIABCategory = HashSet()
                blockedIABCategory?.addAll(blocked)
            }
            CASUtils.optStringArray(global, "blockedAdDomain")?.let { blocked ->
                if (blockedAdDomainSet == null) blockedAdDomainSet = HashSet()
                blockedAdDomainSet?.addAll(blocked)
            }
            CASUtils.optStringArray(global, "blockedAdApps")?.let { blocked ->
                if (blockedAdAppSet == null) blockedAdAppSet = HashSet()
                blockedAdAppSet?.addAll(blocked)
            }
            blockedAppUpdate = global.opt("blockedUAUpdate")?.toString()
        }
        // Runs even without JSON, in which case the null argument selects the default manufacturer
        // list.
        checkUserAgentUpdate(blockedAppUpdate)
        if (MediationAdFactory.isDevLogsEnabled) {
            debug("(D) Advertiser ID: $advertId\nAppSet ID: $appSetId", Log.INFO)
        }
        // The public lookup is only requested when the server supplied no IP of either family.
        if (ipV4 == null && ipV6 == null) {
            requestGlobalIp()
        }
    }

    /**
     * Network access is moved to the IO handler so callers on the main thread do not block.
     */
    fun requestGlobalIp() {
        CASHandler.postIO {
            loadGlobalIp()
        }
    }

    private fun loadGlobalIp() {
        try {
            val response: String = URL("https://icanhazip.com/").readBytes().decodeToString()
                .trim()
            if (':' in response) {
                ipV6 = response
            } else if (response.matches("^([0-9]+?\\.){3}([0-9]+)$".toRegex())) {
                ipV4 = response
            } else {
                debug("Invalid ip: '$response'", Log.WARN)
            }
        } catch (e: AssertionError) {
            throw e
        } catch (e: Throwable) {
            debug("Call public API to find global IP ${Log.getStackTraceString(e)}", Log.ERROR)
        }
    }

    /**
     * Maps an installer package to a store page for this app. Both the vending package and the
     * default installer map to the same store, and unknown values, including "error", give null.
     */
    fun buildStoreUrl(packageInstaller: String, application: Application): String? {
        return when (packageInstaller) {
            "com.android.vending", "com.android.packageinstaller" ->
                "https://play.google.com/store/apps/details?id=" + application.packageName
            "com.sec.android.app.samsungapps" ->
                "https://galaxystore.samsung.com/detail/" + application.packageName
            "com.amazon.venezia" ->
                "http://www.amazon.com/gp/mas/dl/android?p=" + application.packageName
            else -> null
        }
    }

    /**
     * `deviceType` doubles as the "already initialized" flag: `resolveDeviceType` only returns 1
     * to 5, so any later call returns here. The order matters: the AD_ID permission check must run
     * before the background ID load is posted.
     */
    fun initialize(application: Application) {
        if (deviceType != 0) {
            return
        }

        deviceType = resolveDeviceType(application)
        // If the policy lookup throws, the result falls back to 1.
        secureRequest = try {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M ||
                NetworkSecurityPolicy.getInstance().isCleartextTrafficPermitted
            ) 0 else 1
        } catch (e: Throwable) {
            debug("isCleartextTrafficPermitted ${Log.getStackTraceString(e)}", Log.WARN)
            1
        }

        // A null or empty installer and the alternate package-installer name both map to the
        // default. A thrown lookup yields "error", which `buildStoreUrl` turns into a null URL.
        appStorePackage = try {
            val packageManager = application.packageManager
            val packageInstaller = if (Build.VERSION.SDK_INT >= 30) {
                packageManager.getInstallSourceInfo(application.packageName)
                    .installingPackageName
            } else {
                packageManager.getInstallerPackageName(application.packageName)
            }
            if (packageInstaller.isNullOrEmpty()) {
                "com.android.packageinstaller"
            } else if (packageInstaller == "com.google.android.packageinstaller") {
                "com.android.packageinstaller"
            } else packageInstaller
        } catch (e: Throwable) {
            "error"
        }

        appStoreUrl = buildStoreUrl(appStorePackage, application)

        try {
            val info = application.applicationInfo
            // A non-zero label resource is resolved through resources; otherwise the non-localized
            // label is used.
            appName = if (info.labelRes != 0)
                application.getString(info.labelRes)
            else
                info.nonLocalizedLabel.toString()
        } catch (e: AssertionError) {
            throw e
        } catch (e: Throwable) {
            debug("App name not available ${Log.getStackTraceString(e)}", Log.ERROR)
        }

        try {
            val info = ManifestReader.getPackageInfo(application, PackageManager.GET_PERMISSIONS)
            info.versionName?.let {
                // Long version names are cut to their first 25 characters.
                appVersion = it.take(25)
            }
            // P and above expose the long version code; older levels widen the int code.
            appVersionCode = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                info.longVersionCode
            } else {
                @Suppress("DEPRECATION")
                info.versionCode.toLong()
            }
            // When the manifest lists permissions but not AD_ID, tracking becomes 5, which the
            // later ad ID paths do not overwrite. A null permission array leaves tracking
            // unchanged.
            @Suppress("DEPRECATION")
            if (info.requestedPermissions != null &&
                "com.google.android.gms.permission.AD_ID" !in info.requestedPermissions!!) {
                advertIdTracking = 5
            }
        } catch (e: AssertionError) {
            throw e
        } catch (e: Throwable) {
            debug("App version not available ${Log.getStackTraceString(e)}", Log.ERROR)
        }

        // Builds a Chrome-style user agent from build properties, using the installed Chrome
        // version or a fixed fallback. `checkUserAgentUpdate` may later replace it with the
        // WebView value.
        if (deviceUserAgent == null) {
            val version = try {
                application.packageManager.getPackageInfo("com.android.chrome", 0).versionName
            } catch (e: Throwable) {
                null
            } ?: "110.0.5481.153"
            deviceUserAgent = "Mozilla/5.0 (Linux; Android ${Build.VERSION.RELEASE}; " +
                    Build.MODEL + " Build/" + Build.ID + ") AppleWebKit/537.36 " +
                    "(KHTML, like Gecko) Chrome/$version Mobile Safari/537.36"
        }

        // A null Android ID makes `!!` throw into the catch, leaving `deviceIdMD5` null. The hash
        // is uppercased with an English locale so locale-specific casing rules cannot alter the
        // letters.
        try {
            val androidId = Settings.Secure.getString(
                application.contentResolver, Settings.Secure.ANDROID_ID
            )
            deviceIdMD5 = DeviceIdHasher.hash(androidId!!, null)
                .uppercase(Locale.ENGLISH)
        } catch (e: AssertionError) {
            throw e
        } catch (e: Throwable) {
            debug("Failed to get Device Id ${Log.getStackTraceString(e)}", Log.ERROR)
        }

        // Posted last so the fields set above are already assigned when the background work reads
        // `advertIdTracking`.
        CASHandler.postIO { loadCarrierAndAdIds(application) }
    }

    @SuppressLint("ObsoleteSdkInt", "InlinedApi")
    private fun resolveDeviceType(application: Application): Int {
        val isPC = try {
            application.resources.configuration.keyboard ==
                    Configuration.KEYBOARD_QWERTY && (
                            application.packageManager.hasSystemFeature(
                                "com.google.android.play.feature.HPE_EXPERIENCE"
                            ) || application.packageManager.hasSystemFeature(
                                "android.hardware.type.pc"
                            )
                            )
        } catch (e: Throwable) {
            false
        }
        if (isPC) return 2

        val isFireTV = try {
            application.packageManager.hasSystemFeature("amazon.hardware.fire_tv")
        } catch (e: Throwable) {
            false
        }
        if (isFireTV) return 3

        val isAndroidTV = try {
            // Support AOSP LeanBack (TV) Device
            application.packageManager.hasSystemFeature(
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                    "android.software.leanback"
                else "android.hardware.type.television"
            )
        } catch (e: Throwable) {
            false
        }
        if (isAndroidTV) return 3

        try {
            val dpi = application.resources.displayMetrics.densityDpi
            val layout = application.resources.configuration.screenLayout
            val tablet =
                (layout and Configuration.SCREENLAYOUT_SIZE_MASK) ==
                        Configuration.SCREENLAYOUT_SIZE_XLARGE &&
                        (dpi == DisplayMetrics.DENSITY_MEDIUM ||
                                dpi == DisplayMetrics.DENSITY_HIGH ||
                                dpi == DisplayMetrics.DENSITY_TV ||
                                dpi == DisplayMetrics.DENSITY_XHIGH ||
                                dpi == DisplayMetrics.DENSITY_XXHIGH ||
                                dpi == DisplayMetrics.DENSITY_XXXHIGH)
            return if (tablet) 5 else 4
        } catch (e: Throwable) {
            debug("Display metrics unavailable ${Log.getStackTraceString(e)}", Log.WARN)
        }
        return 1
    }

    /**
     * Returns true only when a usable ID was stored. A client class missing from the classpath
     * returns false without logging. Each IOException, and for the Play services package a
     * repairable-exception match, retries with one fewer attempt until `retries` reaches 0.
     */
    internal fun loadAdvertisingIdReflective(
        application: Application,
        packageName: String,
        retries: Int
    ): Boolean {
        if (retries <= 0) {
            debug("Failed to retrieve $packageName AdvertisingIdClient", Log.WARN)
            return false
        }
        val clientClass = CASUtils.loadClassOrNull(
            packageName + ".ads.identifier.AdvertisingIdClient"
        ) ?: return false
        try {
            val runMethod = clientClass.getMethod(
                "getAdvertisingIdInfo", android.content.Context::class.java
            )
            val info = runMethod.invoke(null, application)
            val infoClass = info.javaClass
            advertId = infoClass.getMethod(
                "getId"
            ).invoke(info) as? String
            // Only a non-empty ID that differs from the fixed comparison string is kept; anything
            // else is cleared below.
            if (advertId != null && advertId!!.isNotEmpty() &&
                advertId != "00000000-0000-0000-0000-000000000000"
            ) {
                val isLAT = infoClass.getMethod(
                    "isLimitAdTrackingEnabled"
                ).invoke(info) as Boolean
                // The `< 5` guard keeps the permission-based 5 and any higher code already set.
                if (advertIdTracking < 5) {
                    advertIdTracking = if (isLAT) {
                        2
                    } else {
                        3
                    }
                }
            } else {
                // A rejected ID sets tracking to 1 when below 5, and the method then returns
                // false.
                advertId = null
                if (advertIdTracking < 5) {
                    advertIdTracking = 1
                }
            }
            return advertId != null
        } catch (e: InvocationTargetException) {
            val cause = e.targetException!!
            debug("Ad id retrieval failed ${Log.getStackTraceString(cause)}", Log.WARN)
            if (cause is IOException) {
                return loadAdvertisingIdReflective(application, packageName, retries - 1)
            }
            // The prefix test is true only when `packageName` is the start of that class name, so
            // the hms package never takes this branch.
            if ("com.google.android.gms.common.GooglePlayServicesRepairableException"
                    .startsWith(packageName)
            ) {
                val exception = CASUtils.loadClassOrNull("com.google.android.gms.common" +
                        ".GooglePlayServicesRepairableException")
                if (exception != null && cause.javaClass.isAssignableFrom(exception)) {
                    return loadAdvertisingIdReflective(application, packageName, retries - 1)
                }
            }
        } catch (e: Throwable) {
            debug("Failed to retrieve $packageName AdvertisingIdClient ${Log.getStackTraceString(e)}", Log.WARN)
        }
        return false
    }

    /**
     * Returns true on the first build property matching a known emulator prefix or value; if
     * reading the properties throws, it returns false.
     */
    fun isEmulator(): Boolean {
        try {
            if ("google_sdk" == Build.PRODUCT) return true
            if (Build.FINGERPRINT.startsWith("unknown")) return true
            if (Build.DEVICE.startsWith("goldfish")) return true
            if (Build.DEVICE.startsWith("vbox")) return true
            if (Build.HARDWARE.startsWith("ranchu")) return true
            if (Build.HARDWARE.startsWith("generic")) return true
            if (Build.HARDWARE.startsWith("vbox")) return true
            if (Build.MODEL.startsWith("Android SDK built for x86")) return true
            if (Build.MANUFACTURER.startsWith("Genymotion")) return true
        } catch (e: Throwable) {
        }
        return false
    }

    /**
     * Only checks for an `su` binary at two fixed paths; any exception while checking counts as
     * not rooted.
     */
    fun isRooted(): Boolean {
        try {
            if (File("/system/bin/su").exists()) return true
            if (File("/system/xbin/su").exists()) return true
        } catch (e: Throwable) {
        }
        return false
    }
}
