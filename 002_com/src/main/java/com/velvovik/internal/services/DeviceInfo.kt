/*
 * Gathers device and app facts for ad bid targeting: form factor, cleartext policy, installer and
 * store URL, app name and version, user agent, carrier, advertising and AppSet identifiers, a
 * hashed device id and the public IP. collectDeviceInfo does the synchronous collection on an
 * Application and returns early once deviceType is nonzero, which every completed run leaves it.
 * onConfigReady later layers the remote config's targeting JSON over those values, schedules a
 * delayed WebView user-agent refresh and, only when no IP is known, posts an IO lookup. The
 * properties are shared mutable state written from these calls, a delayed handler post, an IO task
 * and an AppSet success listener.
 */
package com.velvovik.internal.services

import android.annotation.SuppressLint
import android.app.Application
import android.content.Context
import android.os.Build
import android.provider.Settings
import android.security.NetworkSecurityPolicy
import android.telephony.TelephonyManager
import android.util.Log
import android.webkit.WebSettings
import androidx.annotation.DoNotInline
import com.velvovik.internal.CASUtils
import com.velvovik.internal.getPackageInfoCompat
import com.velvovik.internal.main.ConfigListener
import com.velvovik.internal.main.ServiceContainer
import com.velvovik.internal.md5
import com.velvovik.mediation.DebugUnit
import com.velvovik.mediation.api.MediationAdFactory
import com.velvovik.mediation.bidding.BidTargeting
import com.velvovik.mediation.log
import com.velvovik.sdk.base.CASHandler
import com.google.android.gms.appset.AppSet
import com.google.android.gms.appset.AppSetIdInfo
import java.io.File
import java.io.IOException
import java.lang.reflect.InvocationTargetException
import java.net.URL
import java.net.URLEncoder
import java.util.Locale

@SuppressLint("HardwareIds")
internal class DeviceInfo : ConfigListener, BidTargeting, DebugUnit {

    override var appName: String? = null
    /**
     * Stays "0" until collectDeviceInfo reads a non-null versionName, which is cut to at most 25
     * characters.
     */
    override var appVersion: String = "0"
    private set
    override var appVersionCode: Long = 0
    private set

    /**
     * Written later by the AppSet success listener, so it can still be null right after
     * collectDeviceInfo returns.
     */
    override var appSetId: String? = null
    private set
    var appSetIdScope: Int = 0
    private set

    /**
     * Replaced in collectDeviceInfo by the normalized installer package, or by "error" when the
     * lookup throws.
     */
    override var appStorePackage: String = "com.android.packageinstaller"
    private set
    override var appStoreUrl: String? = null
    private set
    override var appStoreCategory: String? = null
    private set
    var appPublisherId: String? = null
        private set
    var appPublisherName: String? = null
        private set
    var appIabCategories: Array<String>? = null
        private set
    /**
     * Zero means not yet collected and is the guard collectDeviceInfo checks; a run always sets it
     * to a value from 1 to 5.
     */
    override var deviceType: Int = 0
    /**
     * First a synthesized string from collectDeviceInfo, later possibly replaced by the WebView
     * default through scheduleUserAgentUpdate.
     */
    override var deviceUserAgent: String? = null
    private set
    override var deviceIdMD5: String? = null
    private set
    /**
     * Filled from the config's ip or from fetchGlobalIp; each source writes only one of ipV4 and
     * ipV6.
     */
    override var ipV4: String? = null
    private set
    override var ipV6: String? = null
    private set
    override var advertId: String? = null
        private set
    /**
     * Zero means undecided; the later writers in collectDeviceInfo and fetchAdvertisingId only
     * change it while it is 0 or below 5, so the 5 set for a missing AD_ID permission survives
     * them.
     */
    override var advertIdTracking: Int = 0
        private set
    override val advertLimitTracking: Int
        get() = advertIdTracking

    /**
     * Keeps "--" unless the phone type is GSM and the operator name is non-empty.
     */
    override var carrierName: String = "--"
    var carrierCode: String? = null
    override var secureRequest: Int = 1
    override val countryIso3: String
        get() = SdkService.locationManager.countryIso3

    /**
     * Null until a config supplies entries; onConfigReady only adds to these sets, so entries from
     * repeated configs accumulate.
     */
    var blockedIabCategories: HashSet<String>? = null
    var blockedAdDomains: HashSet<String>? = null
    override val blockedIABCategory: MutableSet<String>?
        get() = blockedIabCategories

    override val blockedAdApps: MutableSet<String>? get() = blockedAdAppsSet

    /**
     * Filled only by onConfigReady and exposed read-only as blockedAdApps.
     */
    private var blockedAdAppsSet: HashSet<String>? = null

    override val blockedAdDomain: MutableSet<String>? get() = blockedAdDomains

    override fun getLogTag(): String = "Device service"

    @Throws(Throwable::class)
    @DoNotInline
    private fun fetchAppSetId(context: Context) {
        AppSet.getClient(context).appSetIdInfo.addOnSuccessListener { info: AppSetIdInfo? ->
            if (info != null) {
                appSetId = info.id
                appSetIdScope = info.scope
            }
        }
    }

    /**
     * "*" disables the refresh; otherwise the comma list is lowercased and compared exactly with
     * the lowercase manufacturer, and a null list defaults to one entry. For example "Samsung,LGE"
     * becomes ["samsung", "lge"], so a device made by LGE skips the refresh while others run
     * loadUserAgent after a 1000 ms delay.
     */
    fun scheduleUserAgentUpdate(asyncUIVendorsBlackList: String?) {
        if (asyncUIVendorsBlackList == "*") return
        val asyncUIVendorsWhiteList = asyncUIVendorsBlackList?.lowercase()?.split(',')
            ?: listOf("samsung")
        val devManufacturer = Build.MANUFACTURER.lowercase()
        if (devManufacturer in asyncUIVendorsWhiteList) return
        CASHandler.post(1000) {
            loadUserAgent()
        }
    }

    fun requestGlobalIp() {
        // Runs the network lookup on the IO handler so the caller never blocks on it.
        CASHandler.postIO(::fetchGlobalIp)
    }

    fun collectDeviceInfo(application: Application) {
        if (deviceType != 0) return

        // 2 - desktop, 3 - television, 4 - phone, 5 - tablet, 1 - unknown
        deviceType = when {
            // Desktop and television checks win over the screen check, so a TV with an extra-large
            // screen still reports 3.
            isDesktop(application) -> 2
            isTelevision(application) -> 3
            else -> try {
                val densityDpi = application.resources.displayMetrics.densityDpi
                val screenLayout = application.resources.configuration.screenLayout
                // Extra large screen with a standard density is treated as a tablet
                if ((screenLayout and 0xf) == 4) {
                    // Only the listed densities make an extra-large layout a tablet; any other
                    // density reports a phone, and a thrown lookup reports 1.
                    when (densityDpi) {
                        160, 240, 213, 320, 480, 640 -> 5
                        else -> 4
                    }
                } else {
                    4
                }
            } catch (e: Throwable) {
                log("Display metrics unavailable " + Log.getStackTraceString(e), Log.WARN)
                1
            }
        }

        // 1 when the API level is 23 or higher and cleartext is not permitted, 0 below 23 or when
        // cleartext is allowed, and 1 if the policy call throws.
        secureRequest = try {
            if (Build.VERSION.SDK_INT >= 23
                && !NetworkSecurityPolicy.getInstance().isCleartextTrafficPermitted
            ) 1 else 0
        } catch (e: Throwable) {
            log("isCleartextTrafficPermitted " + Log.getStackTraceString(e), Log.WARN)
            1
        }

        val installer = try {
            // API 30 and later read the install source; older levels fall back to the deprecated
            // installer lookup.
            val installerName = if (Build.VERSION.SDK_INT >= 30) {
                application.packageManager
                    .getInstallSourceInfo(application.packageName).installingPackageName
            } else {
                @Suppress("DEPRECATION")
                application.packageManager.getInstallerPackageName(application.packageName)
            }
            // Null, empty and the Google package installer all normalize to the same default
            // package, which getStoreUrl maps to a Play Store link.
            if (installerName.isNullOrEmpty()
                || installerName == "com.google.android.packageinstaller"
            ) {
                "com.android.packageinstaller"
            } else {
                installerName
            }
        } catch (e: Throwable) {
            "error"
        }
        appStorePackage = installer
        appStoreUrl = getStoreUrl(installer, application)

        try {
            val applicationInfo = application.applicationInfo
            val labelRes = applicationInfo.labelRes
            // A label resource gives the localized name; otherwise the fixed label is used, and a
            // failure leaves appName unchanged.
            appName = if (labelRes != 0) {
                application.getString(labelRes)
            } else {
                applicationInfo.nonLocalizedLabel.toString()
            }
        } catch (e: Throwable) {
            log("App name not available " + Log.getStackTraceString(e), Log.ERROR)
        }

        try {
            // 4096 - PackageManager.GET_PERMISSIONS
            val info = getPackageInfoCompat(application, 4096)
            val versionName = info.versionName
            if (versionName != null) {
                appVersion = versionName.take(25)
            }
            appVersionCode = if (Build.VERSION.SDK_INT >= 28) {
                info.longVersionCode
            } else {
                @Suppress("DEPRECATION")
                info.versionCode.toLong()
            }
            val requestedPermissions = info.requestedPermissions
            // A declared permission list without AD_ID sets 5 before the advertising ID lookup; a
            // null list leaves advertIdTracking untouched.
            if (requestedPermissions != null
                && !requestedPermissions.contains("com.google.android.gms.permission.AD_ID")
            ) {
                advertIdTracking = 5
            }
        } catch (e: Throwable) {
            log("App version not available " + Log.getStackTraceString(e), Log.ERROR)
        }

        // Built only when no agent exists yet, using the installed Chrome version or the fixed
        // fallback when Chrome is missing.
        if (deviceUserAgent == null) {
            val chromeVersion = try {
                application.packageManager.getPackageInfo("com.android.chrome", 0).versionName
            } catch (e: Throwable) {
                null
            } ?: "110.0.5481.153"
            deviceUserAgent = "Mozilla/5.0 (Linux; Android ${Build.VERSION.RELEASE}; " +
                    "${Build.MODEL} Build/${Build.ID}) AppleWebKit/537.36 (KHTML, like Gecko) " +
                    "Chrome/$chromeVersion Mobile Safari/537.36"
        }

        try {
            val manager = application.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager
            // 1 - TelephonyManager.PHONE_TYPE_GSM
            if (manager.phoneType == 1) {
                // A null operator name throws here and jumps to the outer catch, which also skips
                // the carrier code below.
                var operatorName = manager.networkOperatorName!!
                if (operatorName.isNotEmpty()) {
                    // If encoding fails the raw operator name is still stored.
                    try {
                        operatorName = if (Build.VERSION.SDK_INT >= 33) {
                            URLEncoder.encode(operatorName, Charsets.UTF_8)
                        } else {
                            URLEncoder.encode(operatorName, Charsets.UTF_8.name())
                        }
                    } catch (e: Throwable) {
                        SdkService.log(
                            "Adding Percent Encoding " + Log.getStackTraceString(e),
                            Log.WARN
                        )
                    }
                    carrierName = operatorName
                }
            }
            val networkOperator = manager.networkOperator
            // The operator string is split after its first three characters, so "12345" becomes
            // "123-45"; three or fewer characters leave carrierCode unchanged.
            if (networkOperator != null && networkOperator.length > 3) {
                carrierCode = networkOperator.substring(0, 3) + '-' + networkOperator.substring(3)
            }
        } catch (e: Throwable) {
            log("Get carrier info " + Log.getStackTraceString(e), Log.ERROR)
        }

        // gdprState 1 forces tracking to 1 and clears the ID, overriding even the
        // missing-permission value.
        if (SdkService.privacyStore.gdprState == 1) {
            advertIdTracking = 1
            advertId = null
        } else if (!"amazon".equals(Build.MANUFACTURER, ignoreCase = true)
            && !isFireTV(application)
        ) {
            // The Google provider is tried first and the Huawei one only if it fails, each with up
            // to three attempts; if both fail, an undecided tracking value becomes 6.
            if (!fetchAdvertisingId(
                    application,
                    "com.google.android.gms",
                    3
                ) && !fetchAdvertisingId(
                    application,
                    "com.huawei.hms",
                    3
                )
            ) {
                advertId = null
                if (advertIdTracking == 0) {
                    advertIdTracking = 6
                }
                log("Advertising ID is not available for this device", Log.ERROR)
            }
        } else {
            // Taken when the manufacturer matches the string check or the device reports the
            // fire_tv feature: ID and limit flag come from secure settings instead of an SDK
            // client.
            try {
                val resolver = application.contentResolver.apply {
                    advertId = Settings.Secure.getString(this, "advertising_id")
                }
                // A missing limit_ad_tracking setting is swallowed, leaving tracking undecided so
                // the empty-ID check below can still set 6.
                runCatching {
                    val limitAdTracking = Settings.Secure.getInt(resolver, "limit_ad_tracking")
                    if (advertIdTracking == 0) {
                        advertIdTracking = if (limitAdTracking == 1) 2 else 3
                    }
                }
                if (advertId.isNullOrEmpty()) {
                    advertId = null
                    if (advertIdTracking == 0) {
                        advertIdTracking = 6
                    }
                }
            } catch (e: Throwable) {
                log(
                    "Advertising ID is not available for Amazon device "
                            + Log.getStackTraceString(e),
                    Log.ERROR
                )
            }
        }

        try {
            // A null android_id throws and is logged, leaving deviceIdMD5 null; the English locale
            // keeps the uppercase hash independent of the device language.
            val androidId = Settings.Secure.getString(application.contentResolver, "android_id")!!
            deviceIdMD5 = md5(androidId, null).uppercase(Locale.ENGLISH)
        } catch (e: Throwable) {
            log("Failed to get Device Id " + Log.getStackTraceString(e), Log.ERROR)
        }

        try {
            fetchAppSetId(application)
        } catch (e: Throwable) {
            // Class-loading errors mean the AppSet library is absent and get a dependency hint;
            // anything else is logged as an error. Failures after the listener is registered are
            // not seen here.
            if (e !is ClassNotFoundException && e !is NoClassDefFoundError) {
                log(
                    "AppSet ID is not available for this device " + Log.getStackTraceString(e),
                    Log.ERROR
                )
            } else {
                log(
                    "AppSet ID is not available for this device, please include `com.google.android.gms:play-services-appset` dependency to build.",
                    Log.WARN
                )
            }
        }
    }

    /**
     * Requires a QWERTY keyboard plus either desktop feature; any exception counts as not desktop.
     */
    private fun isDesktop(context: Context): Boolean {
        return try {
            // 2 - Configuration.KEYBOARD_QWERTY
            if (context.resources.configuration.keyboard != 2) return false
            val packageManager = context.packageManager
            packageManager.hasSystemFeature("com.google.android.play.feature.HPE_EXPERIENCE")
                    || packageManager.hasSystemFeature("android.hardware.type.pc")
        } catch (e: Throwable) {
            false
        }
    }

    private fun isTelevision(context: Context): Boolean {
        return try {
            // API 21 and later check the leanback feature, older levels the television feature; a
            // fire_tv device counts without either.
            isFireTV(context) || context.packageManager.hasSystemFeature(
                if (Build.VERSION.SDK_INT >= 21) "android.software.leanback"
                else "android.hardware.type.television"
            )
        } catch (e: Throwable) {
            false
        }
    }

    private fun isFireTV(context: Context): Boolean {
        return try {
            context.packageManager.hasSystemFeature("amazon.hardware.fire_tv")
        } catch (e: Throwable) {
            false
        }
    }

    /**
     * Keeps the synthesized agent unless WebView returns a non-empty value without "UNAVAILABLE";
     * a null context skips the update.
     */
    private fun loadUserAgent() {
        try {
            val context = SdkService.contextService.context?.applicationContext
            if (context != null) {
                val defaultUserAgent = WebSettings.getDefaultUserAgent(context)
                log("DefaultUserAgent: $defaultUserAgent", Log.VERBOSE)
                if (!defaultUserAgent.isNullOrEmpty() && !defaultUserAgent.contains("UNAVAILABLE")) {
                    deviceUserAgent = defaultUserAgent
                }
            }
        } catch (e: Throwable) {
            log("getDefaultUserAgent " + Log.getStackTraceString(e), Log.ERROR)
        }
    }

    private fun fetchGlobalIp() {
        try {
            val url = URL("https://icanhazip.com/")
            val response = String(url.readBytes(), Charsets.UTF_8).trim()
            if (response.contains(':')) {
                ipV6 = response
            } else if (Regex("^([0-9]+?\\.){3}([0-9]+)$").matches(response)) {
                ipV4 = response
            } else {
                log("Invalid ip: '$response'", Log.WARN)
            }
        } catch (e: Throwable) {
            log("Call public API to find global IP " + Log.getStackTraceString(e), Log.ERROR)
        }
    }

    override fun onConfigReady(services: ServiceContainer) {
        val config = services.config
        // The config's IP uses the same colon rule as fetchGlobalIp and can overwrite a value that
        // lookup already stored.
        val ip = config.ip
        if (ip != null) {
            if (ip.contains(':')) {
                ipV6 = ip
            } else {
                ipV4 = ip
            }
        }
        val json = config.targeting
        var blockedUAUpdate: String? = null
        if (json != null) {
            // Each targeting key present in the JSON overrides the value collected from the
            // device, including the store URL derived from the installer.
            json.opt("appName")?.toString()?.let { appName = it }
            json.opt("storeUrl")?.toString()?.let { appStoreUrl = it }
            json.opt("category")?.toString()?.let { appStoreCategory = it }
            json.opt("appPublisherId")?.toString()?.let { appPublisherId = it }
            json.opt("appPublisherName")?.toString()?.let { appPublisherName = it }

            // A JSON array is used as given; otherwise a scalar value is split on commas, so
            // "IAB1,IAB2" becomes two categories.
            val iabCategories = CASUtils.optStringArray(json, "appIABCat")
            if (iabCategories != null) {
                appIabCategories = iabCategories
            } else {
                json.opt("appIABCat")?.toString()?.let {
                    appIabCategories = it.split(',').toTypedArray()
                }
            }

            CASUtils.optStringArray(json, "blockedIABCategory")?.let {
                if (blockedIabCategories == null) {
                    blockedIabCategories = HashSet()
                }
                blockedIabCategories?.addAll(it)
            }
            CASUtils.optStringArray(json, "blockedAdDomain")?.let {
                if (blockedAdDomains == null) {
                    blockedAdDomains = HashSet()
                }
                blockedAdDomains?.addAll(it)
            }
            CASUtils.optStringArray(json, "blockedAdApps")?.let {
                if (blockedAdAppsSet == null) {
                    blockedAdAppsSet = HashSet()
                }
                blockedAdAppsSet?.addAll(it)
            }
            blockedUAUpdate = json.opt("blockedUAUpdate")?.toString()
        }
        // Runs on every config, even without targeting, so a null blockedUAUpdate applies the
        // default vendor list.
        scheduleUserAgentUpdate(blockedUAUpdate)
        if (MediationAdFactory.isDevLogsEnabled) {
            log("(D) Advertiser ID: $advertId\nAppSet ID: $appSetId", Log.INFO)
        }
        // A public lookup is started only when neither the config nor an earlier lookup produced
        // an address.
        if (ipV4 == null && ipV6 == null) {
            requestGlobalIp()
        }
    }

    /**
     * Loads the provider's AdvertisingIdClient by reflection and returns true only when a
     * non-empty ID was stored. A missing client class returns false without logging.
     */
    fun fetchAdvertisingId(application: Application, packageName: String, attempts: Int): Boolean {
        if (attempts <= 0) {
            log("Failed to retrieve $packageName AdvertisingIdClient", Log.WARN)
            return false
        }
        val clientClass = CASUtils.findClass("$packageName.ads.identifier.AdvertisingIdClient")
            ?: return false
        val resultId: String?
        try {
            val info = clientClass.getMethod("getAdvertisingIdInfo", Context::class.java)
                .invoke(null, application)
            val infoClass = info.javaClass
            val id = infoClass.getMethod("getId").invoke(info) as? String
            // advertId is written before validation, so an empty or zero ID is stored briefly and
            // then cleared in the else branch.
            advertId = id
            if (!id.isNullOrEmpty() && advertId != "00000000-0000-0000-0000-000000000000") {
                val isLimitAdTracking =
                    infoClass.getMethod("isLimitAdTrackingEnabled").invoke(info) as Boolean
                // Tracking is updated only while below 5, so the missing-permission value is never
                // overwritten here.
                if (advertIdTracking < 5) {
                    advertIdTracking = if (isLimitAdTracking) 2 else 3
                }
            } else {
                advertId = null
                if (advertIdTracking < 5) {
                    advertIdTracking = 1
                }
            }
            resultId = advertId
        } catch (e: InvocationTargetException) {
            val targetException = e.targetException!!
            log("Ad id retrieval failed " + Log.getStackTraceString(targetException), Log.WARN)
            // An IOException retries with one attempt fewer: starting at 3, failures at 3, 2 and 1
            // reach 0, which logs and returns false after three real tries.
            if (targetException is IOException) {
                return fetchAdvertisingId(application, packageName, attempts - 1)
            }
            // The string starts with the gms package argument but not with the other provider's,
            // so only the Google path can retry on this exception.
            if ("com.google.android.gms.common.GooglePlayServicesRepairableException".startsWith(packageName)) {
                val repairableClass =
                    CASUtils.findClass("com.google.android.gms.common.GooglePlayServicesRepairableException")
                if (repairableClass != null
                    && targetException.javaClass.isAssignableFrom(repairableClass)
                ) {
                    return fetchAdvertisingId(application, packageName, attempts - 1)
                }
            }
            // Any other failure inside the client gives up at once without retrying.
            return false
        } catch (e: Throwable) {
            log(
                "Failed to retrieve $packageName AdvertisingIdClient " + Log.getStackTraceString(e),
                Log.WARN
            )
            return false
        }
        // Null after the branches above means the ID was empty or zero, so the caller moves on to
        // the next provider.
        return resultId != null
    }

    companion object {
        @JvmStatic
        fun getStoreUrl(installer: String, context: Application): String? {
            return when (installer) {
                "com.android.vending", "com.android.packageinstaller" ->
                    "https://play.google.com/store/apps/details?id=" + context.packageName
                "com.sec.android.app.samsungapps" ->
                    "https://galaxystore.samsung.com/detail/" + context.packageName
                "com.amazon.venezia" ->
                    "http://www.amazon.com/gp/mas/dl/android?p=" + context.packageName
                else -> null
            }
        }

        @JvmStatic
        fun isEmulator(): Boolean {
            // Any single matching build property marks an emulator; an exception while reading
            // Build fields yields false.
            return try {
                "google_sdk" == Build.PRODUCT
                        || Build.FINGERPRINT.startsWith("unknown")
                        || Build.DEVICE.startsWith("goldfish")
                        || Build.DEVICE.startsWith("vbox")
                        || Build.HARDWARE.startsWith("ranchu")
                        || Build.HARDWARE.startsWith("generic")
                        || Build.HARDWARE.startsWith("vbox")
                        || Build.MODEL.startsWith("Android SDK built for x86")
                        || Build.MANUFACTURER.startsWith("Genymotion")
            } catch (e: Throwable) {
                false
            }
        }

        @JvmStatic
        fun isRootedDevice(): Boolean {
            return try {
                // Only these two su paths are checked, so other root methods are not detected.
                File("/system/bin/su").exists() || File("/system/xbin/su").exists()
            } catch (e: Throwable) {
                false
            }
        }
    }
}
