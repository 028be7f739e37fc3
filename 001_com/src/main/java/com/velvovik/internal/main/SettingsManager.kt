/*
 * Holds the active remote configuration for one ad-SDK instance and routes its revenue events. The
 * constructor loads settings from a cache, then from a bundled raw JSON resource, and finally
 * falls back to an empty config. applyTestMode can later replace them with a test config that
 * keeps the runtime values of the current one. selectCoreAdapter and removeConfiguration share a
 * per-format list of candidate providers under one lock. onImpression updates global counters on
 * the caller's thread, then posts sendImpression, which saves the counters, logs the impression
 * and forwards it to Tenjin, Firebase and a collector task depending on bits of stats.flags;
 * reportPurchase does the same for purchases.
 */
package com.velvovik.internal.main

import android.app.Application
import android.content.res.Resources
import android.os.Build
import android.os.Bundle
import android.util.Log
import com.velvovik.internal.CASUtils
import com.velvovik.internal.ErrorLogger
import com.velvovik.internal.StringUtils
import com.velvovik.internal.content.AdConfig
import com.velvovik.internal.content.AdInfo
import com.velvovik.internal.mediation.AdSource
import com.velvovik.internal.mediation.MediationData
import com.velvovik.internal.services.AdsServices
import com.velvovik.internal.services.AnalyticsService
import com.velvovik.internal.services.AppServices
import com.velvovik.internal.services.TrackingService
import com.velvovik.mediation.debug
import com.velvovik.sdk.AdFormat
import com.velvovik.sdk.PurchaseInfo
import com.velvovik.sdk.android.R
import com.velvovik.sdk.base.CASAnalytics
import com.velvovik.sdk.base.CASHandler
import java.io.InputStreamReader
import java.util.Locale
import kotlin.math.roundToLong
import org.json.JSONArray
import org.json.JSONObject

/**
 * One instance per AdConfig. The Application is used only during construction to find settings and
 * is not kept as a field.
 */
internal class SettingsManager(
    val config: AdConfig,
    context: Application
) {
    /**
     * Supplies the flags bitmask, the running bundled revenue and the waterfallName read by
     * sendImpression and reportPurchase.
     */
    val stats = AnalyticsService()
    val storage = AdsServices()
    /**
     * Creates the event tasks for impressions and purchases. A null task means no collector is
     * available for that event.
     */
    val collectors = TrackingService()

    /**
     * Indexed by AdFormat.value, so every format value must be below 7. A null slot means that
     * format's list has not been built from the current settings yet.
     */
    val pendingByFormat = arrayOfNulls<ArrayList<MediationData>>(7)
    /**
     * Guards pendingByFormat in selectCoreAdapter and removeConfiguration.
     */
    val lock = Any()

    /**
     * Never null after construction. applyTestMode replaces it as a whole, and selectCoreAdapter
     * reads it when a format's list is first built.
     */
    var settings: RemoteConfig

    init {
        // Read cached settings, otherwise
        // read last saved settings from apk resource.
        val suffix = CASUtils.toPrefSuffix(config.casId)
        // Falls back to the given Application when applicationContext is null, so the resource and
        // package lookups below always have a context.
        val appContext = context.applicationContext ?: context

        // A cached config is used as is; the raw resource below is read only when this returns
        // null.
        val settings = ConfigLoader.readCachedConfig(appContext, suffix, config.casId)

        // Three-level fallback: cache, then res/raw/cas_settings plus the suffix, then an empty
        // RemoteConfig with an empty casId. As a result, settings is never null even when both
        // reads fail.
        this.settings = settings ?: try {
            // Read settings from res/raw
            var resourceId = ConfigLoader.getRawResourceId(
                appContext,
                "cas_settings" + suffix,
                appContext.packageName
            )
            // A resource id of zero is treated as not found in the app's own package. The second
            // lookup searches the package that declares R.raw.cas_keep, for a settings file
            // bundled alongside it.
            if (resourceId == 0) {
                resourceId = ConfigLoader.getRawResourceId(
                    appContext,
                    "cas_settings" + suffix,
                    appContext.resources.getResourcePackageName(R.raw.cas_keep)
                )
            }
            // Thrown here so that a missing file takes the verbose log branch below, rather than
            // the warning branch used for read or parse failures.
            if (resourceId == 0) {
                throw Resources.NotFoundException()
            }
            val stream = appContext.resources.openRawResource(resourceId)
            // use closes the reader and the underlying resource stream even when reading throws.
            val text = InputStreamReader(stream, Charsets.UTF_8).use { it.readText() }
            // The bundled file is a saved snapshot, so per-device and per-session values are
            // cleared before use: the user's IP and location, several JSON keys and the debug
            // bridge.
            RemoteConfig(text, config.casId).apply {
                userIp = null
                location = null
                // Remove uneven data from remote config
                json?.run {
                    remove("waterfallName")
                    remove("privacy")
                    remove("collectIssues")
                    remove("userCountry")
                    remove("userGeo")
                }
                debugBridge = null
            }
        } catch (e: Resources.NotFoundException) {
            debug(
                AppServices,
                "Settings res/raw/cas_settings$suffix.json not found! In package ${appContext.packageName}",
                Log.VERBOSE
            )
            // Returning null here lets the trailing elvis supply the empty config.
            null
        } catch (e: Throwable) {
            ErrorLogger.log(
                e,
                StringUtils.toBuilder("Failed to read res/raw/cas_settings$suffix.json", ' '),
                AppServices,
                Log.WARN
            )
            null
        } ?: RemoteConfig(JSONObject(), "")
    }

    /**
     * Must run after construction, because it copies runtime values from the current settings. The
     * current providers and floors are dropped in favour of the test ones.
     */
    fun applyTestMode() {
        debug(config, "Apply test ads mode configuration", Log.DEBUG)
        val casId = config.casId
        val remoteTestData = AppServices.getMetadata("testMediationData")
        val testData: RemoteConfig
        // Metadata under testMediationData can supply a full JSON config; a null or empty value
        // selects the built-in one.
        if (remoteTestData == null || remoteTestData.isEmpty()) {
            // Built-in test config: an oEcpm list holding 1.0 and a single ADMOB provider labelled
            // Direct. That provider's settings value is itself a JSON string naming an app-open
            // unit id.
            testData = RemoteConfig(
                JSONObject() // Test eCPM 1.0
                    .put("oEcpm", JSONArray().put(1.0))
                    // Providers list, Direct network id with custom label
                    .put(
                        "providers",
                        JSONArray()
                            .put(
                                JSONObject()
                                    .put("id", AdSource.ADMOB.id)
                                    .put("label", "Direct")
                                    .put(
                                        "settings",
                                        "{\"" + AdFormat.APP_OPEN.field + "_id\":\"ca-app-pub-3940256099942544/9257395921\"}"
                                    )
                            )
                    ),
                casId
            )
        } else {
            debug(AppServices, "Apply test config: $remoteTestData", Log.VERBOSE)
            // A malformed metadata string makes JSONObject throw, and nothing here catches it.
            // applyTestMode then stops before the final assignment, so settings stays unchanged.
            testData = RemoteConfig(JSONObject(remoteTestData), casId)
        }

        // The built-in app id is used only when the test config carries no admobAppId of its own.
        if (testData.admobAppId == null)
            testData.admobAppId = "ca-app-pub-3940256099942544~3347511713"
        // Cache status, delays, the refresh interval, location and IP are carried over from the
        // active settings, so switching to test mode does not reset them.
        testData.cacheStatus = settings.cacheStatus
        testData.interDelay = settings.interDelay
        testData.bannerRefreshSeconds = settings.bannerRefreshSeconds
        testData.json?.remove("config")
        testData.location = settings.location
        testData.userIp = settings.userIp
        // After this assignment, testData and the old settings refer to the same JSON object. The
        // pausedNets removal on the next line therefore applies to that shared object.
        testData.json = settings.json
        testData.json?.remove("pausedNets")
        settings = testData
    }

    /**
     * The first "Core" unit configured for the format, that is a provider with a positive floor
     * at its position in the format's eCPM list, or null when none is left. The list of a format
     * is built once from [settings] and shrinks through [removeConfiguration] until a new remote
     * configuration clears [pendingByFormat].
     */
    fun selectCoreAdapter(format: AdFormat): MediationData? {
        synchronized(lock) {
            var list = pendingByFormat[format.value]
            if (list == null) {
                list = ArrayList()
                // A missing floor list, or one shorter than the provider list, gives floor 0,
                // which excludes those providers.
                val floors = settings.ecpmByType[format.value]
                // Example: floors [0.5, 0, 2.0] with providers A labelled Core1, B labelled Core2
                // and C labelled Direct yields [A]. B has no positive floor, and C's label does
                // not start with Core.
                settings.providers.forEachIndexed { index, data ->
                    val floor = floors?.getOrNull(index) ?: 0f
                    if (floor > 0f && data.unitLabel.startsWith("Core")) list.add(data)
                }
                pendingByFormat[format.value] = list
            }
            // The head is not removed here, so repeated calls return the same entry until
            // removeConfiguration drops it.
            return list.firstOrNull()
        }
    }

    fun removeConfiguration(format: AdFormat, data: MediationData) {
        synchronized(lock) {
            // Does nothing for a format whose list was never built or for data not in the list;
            // the warning below is logged either way.
            pendingByFormat[format.value]?.remove(data)
        }
        debug(config, "${data.identifier} configuration disabled as invalid", Log.WARN)
    }

    /**
     * Both counters live on AppServices and are updated on the calling thread. Saving them and
     * forwarding the event happen later on CASHandler.
     */
    fun onImpression(data: AdInfo, crossPromoImpression: Double) {
        // Increase General impressions count
        AppServices.impressionDepth++
        if (data.cpm > 0f) {
            // Revenue is kept as a whole number in millionths. For example, cpm 2.5 means 0.0025
            // per impression and adds 2500; a cpm of 0 or below adds nothing.
            AppServices.totalImpressionRevenue += (data.cpm * 1000.0).roundToLong()
        }
        CASHandler.post {
            // The posted job keeps a reference to data, and sendImpression reads its fields only
            // when the job runs.
            sendImpression(this, data, crossPromoImpression)
        }
    }

    /**
     * Works in three steps. First it fills subscription validation data when subscriptionTime is
     * 0. Then it reports to the Tenjin SDK by reflection unless flag bit 16384 is set. Finally it
     * sends a collector task. An error is logged only if neither reporting path was taken.
     */
    fun reportPurchase(purchase: PurchaseInfo) {
        debug(config, "Report purchase id ${purchase.productId}", Log.DEBUG)
        var useFirebase = false
        if (purchase.subscriptionTime == 0L) {
            var subscriptionToken: String? = null
            var subscriptionExpiry: Long = 0
            try {
                purchase.json?.let { json ->
                    JSONObject(json).run {
                        // Token precedence: purchaseToken from the receipt JSON, then token, then
                        // the token already on the purchase.
                        subscriptionToken =
                            opt("purchaseToken")?.toString()
                                ?: opt("token")?.toString()
                                ?: purchase.subscriptionToken
                        // The receipt's purchaseTime, or 0 when it is absent, is what gets passed
                        // as the expiry argument.
                        subscriptionExpiry =
                            optLong("purchaseTime", 0)
                    }
                }
            } catch (e: AssertionError) {
                // AssertionError is rethrown throughout this class, so assertion failures are not
                // swallowed by the catch-all that follows.
                throw e
            } catch (e: Throwable) {
                debug(
                    config,
                    "Get subscription validation data ${Log.getStackTraceString(e)}",
                    Log.ERROR
                )
            }
            // Called even when the receipt is null or failed to parse; in that case the token and
            // expiry stay null and 0.
            purchase.setSubsValidation(
                purchase.json,
                purchase.signature,
                subscriptionToken,
                subscriptionExpiry
            )
        }

        // The Tenjin path runs whenever bit 16384 is clear. If AppServices.tenjin is null, the let
        // block is skipped, but the purchase still counts as handled below.
        if ((stats.flags and 16384) != 16384) {
            AppServices.tenjin?.let { tenjin ->
                var sdk = tenjin.sdk
                // The SDK handle is connected lazily on first use. When connectSdk returns null,
                // return@let skips the rest of the Tenjin block.
                if (sdk == null) {
                    val tenjinClass = CASUtils.findClass("com.tenjin.android.TenjinSDK")
                    if (tenjinClass == null) {
                        debug(tenjin, "SDK Not included", Log.DEBUG)
                        // Clearing AppServices.tenjin makes later purchases and impressions skip
                        // the Tenjin path entirely.
                        AppServices.tenjin = null
                    }
                    sdk = tenjin.connectSdk(tenjinClass) ?: return@let
                }

                // Initialize Amazon iAp store
                if (purchase.provider == "amazon") {
                    // The provider string is compared exactly with the AppStoreType constant
                    // names, so only a constant named amazon is selected. With no match,
                    // setAppStore is skipped without an error.
                    val providerName = purchase.provider
                    try {
                        var setAppStoreMethod = tenjin.setAppStoreMethod
                        var appStoreType = tenjin.appStoreTypeClass
                        // The enum class and the setAppStore method are looked up once and cached
                        // on the tenjin object.
                        if (setAppStoreMethod == null || appStoreType == null) {
                            appStoreType = Class
                                .forName("com.tenjin.android.TenjinSDK\$AppStoreType")
                            setAppStoreMethod = sdk::class.java.getMethod(
                                "setAppStore",
                                appStoreType
                            )
                            tenjin.setAppStoreMethod = setAppStoreMethod
                            tenjin.appStoreTypeClass = appStoreType
                        }
                        appStoreType.enumConstants?.firstNotNullOfOrNull {
                            if (it is Enum<*> && it.name == providerName) {
                                it
                            } else null
                        }?.let {
                            setAppStoreMethod.invoke(sdk, it)
                            debug(tenjin, "Set app store: $providerName", Log.DEBUG)
                        }
                    } catch (e: AssertionError) {
                        throw e
                    } catch (e: Throwable) {
                        debug(
                            tenjin,
                            "Set app store failed ${Log.getStackTraceString(e)}",
                            Log.ERROR
                        )
                    }

                    // The Amazon transaction is attempted even if setting the app store failed,
                    // because the two steps use separate try blocks.
                    try {
                        var transactionAmazon = tenjin.transactionAmazonMethod
                        if (transactionAmazon == null) {
                            transactionAmazon = sdk::class.java.getMethod(
                                "transactionAmazon",
                                String::class.java,     // productId
                                String::class.java,     // currency
                                Integer.TYPE,           // quantity
                                java.lang.Double.TYPE,  // price
                                String::class.java,     // signature
                                String::class.java,     // user id
                                String::class.java      // receipt json
                            )
                        }
                        transactionAmazon.invoke(
                            sdk,                       // Tenjin
                            purchase.productId,        // productId
                            purchase.currency,         // currencyCode
                            purchase.quantity,         // quantity
                            purchase.price,            // Price
                            purchase.signature,        // Signature
                            purchase.userId,
                            purchase.json              // Receipt
                        )
                        // The method is cached only after a successful invoke, so a failed lookup
                        // or call is retried on the next purchase.
                        tenjin.transactionAmazonMethod = transactionAmazon
                    } catch (e: AssertionError) {
                        throw e
                    } catch (e: Throwable) {
                        debug(
                            tenjin,
                            "Amazon purchase event failed ${Log.getStackTraceString(e)}",
                            Log.ERROR
                        )
                    }
                } else {
                    // Send Purchase event
                    if (purchase.subscriptionToken.isNullOrEmpty()) {
                        // When both a receipt and a signature are present, the six-argument signed
                        // transaction is used; otherwise the four-argument form without receipt
                        // data is used.
                        if (purchase.json != null && purchase.signature != null) {
                            // Purchase with signature
                            // (String sku, String currencyCode, int quantity, double price, String purchaseData, String dataSignature)
                            try {
                                var transactionWithSignature =
                                    tenjin.transactionWithSignatureMethod
                                if (transactionWithSignature == null) {
                                    transactionWithSignature = sdk::class.java.getMethod(
                                        "transaction",
                                        String::class.java,     // productId
                                        String::class.java,     // currency
                                        Integer.TYPE,           // quantity
                                        java.lang.Double.TYPE,  // price
                                        String::class.java,     // Receipt
                                        String::class.java      // Signature
                                    )
                                }
                                transactionWithSignature.invoke(
                                    sdk,                       // Tenjin
                                    purchase.productId,        // productId
                                    purchase.currency,         // currencyCode
                                    purchase.quantity,         // quantity
                                    purchase.price,            // Price
                                    purchase.json,             // Receipt
                                    purchase.signature         // Signature
                                )
                                tenjin.transactionWithSignatureMethod =
                                    transactionWithSignature
                            } catch (e: AssertionError) {
                                throw e
                            } catch (e: Throwable) {
                                debug(
                                    tenjin,
                                    "Purchase event failed ${Log.getStackTraceString(e)}",
                                    Log.ERROR
                                )
                            }
                        } else {
                            // To process Purchases (without signature)
                            // void transaction(String productId, String currency, int quantity, double price);
                            try {
                                var transaction = tenjin.transactionMethod
                                if (transaction == null) {
                                    transaction = sdk::class.java.getMethod(
                                        "transaction",
                                        String::class.java,
                                        String::class.java,
                                        Integer.TYPE,
                                        java.lang.Double.TYPE
                                    )
                                }
                                transaction.invoke(
                                    sdk,
                                    purchase.productId,
                                    purchase.currency,
                                    purchase.quantity,
                                    purchase.price
                                )
                                tenjin.transactionMethod = transaction
                            } catch (e: AssertionError) {
                                throw e
                            } catch (e: Throwable) {
                                debug(
                                    tenjin,
                                    "Transaction event failed ${Log.getStackTraceString(e)}",
                                    Log.ERROR
                                )
                            }
                        }
                    } else {
                        // Subscription with token
                        // void subscription(String sku, String subscriptionToken, double price, String currencyCode, long transactionDate, String purchaseData, String dataSignature);
                        try {
                            // Chosen whenever subscriptionToken is non-empty. subscriptionTime is
                            // passed in the transaction date slot.
                            var subscription = tenjin.subscriptionMethod
                            if (subscription == null) {
                                subscription = sdk::class.java.getMethod(
                                    "subscription",
                                    String::class.java,    // productId
                                    String::class.java,    // subscriptionToken
                                    java.lang.Double.TYPE, // price
                                    String::class.java,    // currency
                                    java.lang.Long.TYPE,   // trDate
                                    String::class.java,    // json
                                    String::class.java     // signature
                                )
                            }
                            subscription.invoke(
                                sdk,                               // Tenjin
                                purchase.productId,                // Product Id
                                purchase.subscriptionToken,        // SubscriptionToken
                                purchase.price,                    // Price
                                purchase.currency,                 // CurrencyCode
                                purchase.subscriptionTime,         // Subscription time
                                purchase.json,                     // Receipt
                                purchase.signature                 // Signature
                            )
                            tenjin.subscriptionMethod = subscription
                        } catch (e: AssertionError) {
                            throw e
                        } catch (e: Throwable) {
                            debug(
                                tenjin,
                                "Subscription event failed ${Log.getStackTraceString(e)}",
                                Log.ERROR
                            )
                        }
                    }
                }
            }
            // Set whenever the flag check passes, whether or not any Tenjin call was made or
            // succeeded.
            useFirebase = true
        }
        // The fields below are written only when a collector task exists.
        val task = collectors.createTask(10)
        if (task != null) {
            task.builder.run {
                // Optional fields are written only when non-null, so absent keys are left out
                // rather than written as null. Quantity and price are always written.
                val productId = purchase.productId
                if (productId != null) {
                    writeName("product_id")
                    writeString(productId)
                }
                val quantity = purchase.quantity
                writeName("quantity")
                writeValue(quantity)
                val price = purchase.price
                writeName("price")
                writeValue(price)
                val currency = purchase.currency
                if (currency != null) {
                    writeName("currency")
                    writeString(currency)
                }
                val provider = purchase.provider
                if (provider != null) {
                    writeName("iap_provider")
                    writeString(provider)
                }
                val receipt = purchase.json
                if (receipt != null) {
                    writeName("receipt")
                    writeString(receipt)
                }
                val signature = purchase.signature
                if (signature != null) {
                    // The signature is sent under the receipt_id key.
                    writeName("receipt_id")
                    writeString(signature)
                }
                val userId = purchase.userId
                if (userId != null) {
                    writeName("iap_user_id")
                    writeString(userId)
                }
                // Subscription fields are added only when a token is present, and a negative
                // subscriptionTime is left out.
                if (purchase.subscriptionToken != null) {
                    val subscriptionToken = purchase.subscriptionToken
                    if (subscriptionToken != null) {
                        writeName("subscription_token")
                        writeString(subscriptionToken)
                    }
                    val subscriptionTime = purchase.subscriptionTime
                    if (subscriptionTime >= 0) {
                        writeName("subscription_time")
                        writeValue(subscriptionTime)
                    }
                }
            }
            // Handed to CASHandler to run, unlike the impression task, which runs directly inside
            // the job that onImpression already posted.
            CASHandler.work(task)
            useFirebase = true
        }
        if (!useFirebase) {
            debug(
                this.config,
                "Configuration error: no event collector for purchase",
                Log.ERROR
            )
        }
    }

    private companion object {
        /**
         * Runs on CASHandler after onImpression. It reads the AppServices counters at run time, so
         * several quick impressions may each save the same latest totals.
         */
        fun sendImpression(
            manager: SettingsManager,
            impression: AdInfo,
            crossPromoImpression: Double
        ) {
            AppServices.contextService.context?.let { context ->
                try {
                    // Mode 0 is Context.MODE_PRIVATE. apply writes in the background, and a
                    // failure here is only logged.
                    val prefs =
                        context.getSharedPreferences("com.cleversolutions.ads.file", 0)
                    val editor = prefs.edit()
                    editor.putInt("prefs_impression_depth", AppServices.impressionDepth)
                    editor.putLong("prefs_impression_revenue", AppServices.totalImpressionRevenue)
                    editor.apply()
                } catch (e: AssertionError) {
                    throw e
                } catch (e: Throwable) {
                    ErrorLogger.log(e, StringBuilder("Edit CAS Prefs failed "), AppServices, Log.ERROR)
                }
            }

            val stats = manager.stats
            // Log impression details
            val message = StringBuilder(impression.format.label)
            message.append(" Ad Impression ").append(impression.networkName)
            // Precision codes map to log symbols: 1 is =, 2 is >, 3 is ~ and anything else is ?.
            // For cpm 2.5, the value shows 0.0025 formatted by AppServices.revenueFormat.
            if (impression.cpm > 0.0) {
                message.append(" | Value ")
                message.append(
                    when (impression.revenuePrecision) {
                        1 -> "="
                        2 -> ">"
                        3 -> "~"
                        else -> "?"
                    }
                )
                message.append(" ")
                message.append("\$" + AppServices.revenueFormat.format(impression.cpm / 1000.0))
            }
            val creativeId = impression.creativeId
            if (!creativeId.isNullOrEmpty()) {
                message.append(" | CreativeId: ").append(creativeId)
            }
            message.append(" | UnitId: ").append(impression.sourceUnitId)
            val country = AppServices.userInfo.country
            if (country != null) {
                message.append(" | Country: ").append(country)
            }
            message.append(" | CAS: 4.8.2-beta1 | API: ")
            message.append(Build.VERSION.SDK_INT)
            message.append(" | Device: ").append(Build.MANUFACTURER).append(" ").append(Build.MODEL)
            AppServices.log(4, impression, message.toString())

            // Tenjin impression reporting needs bit 4096, a connected SDK and a cached
            // adImpressionMethod. That method is never looked up here, so without it nothing is
            // sent.
            if ((stats.flags and 4096) == 4096) {
                AppServices.tenjin?.let { tenjin ->
                    var sdk = tenjin.sdk
                    if (sdk == null) {
                        val tenjinClass = CASUtils.findClass("com.tenjin.android.TenjinSDK")
                        if (tenjinClass == null) {
                            debug(tenjin, "SDK Not included", Log.DEBUG)
                            AppServices.tenjin = null
                        }
                        sdk = tenjin.connectSdk(tenjinClass) ?: return@let
                    }
                    val adImpression = tenjin.adImpressionMethod
                    if (adImpression != null) {
                        // This mapping differs from the log symbols above: 0 is undisclosed, 1 is
                        // bid, and every other code, including 2 and 3, is floor.
                        val revenuePrecision = when (impression.revenuePrecision) {
                            0 -> "undisclosed"
                            1 -> "bid"
                            else -> "floor"
                        }
                        try {
                            val adImpressionData = JSONObject()
                                .put("ad_unit_id", impression.sourceUnitId)
                                .put("creative_id", impression.creativeId ?: JSONObject.NULL)
                                .put("network_name", impression.networkName)
                                .put("revenue", impression.cpm / 1000.0)
                                .put("revenue_precision", revenuePrecision)
                                .put(
                                    "format",
                                    impression.format.label.lowercase(Locale.ROOT)
                                )
                                .put("ad_revenue_currency", "USD")

                            // placement is added only when present, whereas creative_id is sent as
                            // JSON null when missing.
                            impression.placement?.let {
                                adImpressionData.put("placement", it)
                            }
                            // void adImpression(JSONObject eventData)
                            adImpression.invoke(sdk, adImpressionData)
                            // The full payload is logged only in debug mode.
                            if (AppServices.isDebugMode()) {
                                debug(tenjin, "Event Impression: $adImpressionData", Log.VERBOSE)
                            } else {
                                debug(tenjin, "Event Impression", Log.VERBOSE)
                            }
                        } catch (e: AssertionError) {
                            throw e
                        } catch (e: Throwable) {
                            debug(
                                tenjin,
                                "Impression event failed ${Log.getStackTraceString(e)}",
                                Log.ERROR
                            )
                        }
                    }
                }
            }

            // Add cpm to impression sum and save to prefs
            if (((stats.flags and 1024) == 1024 || (stats.flags and 64) == 64)
                && impression.cpm > 0f
            ) {
                // Bundled revenue accumulates in the same millionths unit as the global total. It
                // is saved after every addition, which happens when bit 1024 or bit 64 is set and
                // cpm is positive.
                stats.impressionRevenue += (impression.cpm * 1000.0).roundToLong()
                AppServices.contextService.context?.let { context ->
                    try {
                        val prefs = context.getSharedPreferences("com.cleversolutions.ads.file", 0)
                        val editor = prefs.edit()
                        editor.putLong(
                            "impression_revenue_bundle",
                            stats.impressionRevenue
                        )
                        editor.apply()
                    } catch (e: AssertionError) {
                        throw e
                    } catch (e: Throwable) {
                        ErrorLogger.log(e, StringBuilder("Edit CAS Prefs failed "), AppServices, Log.ERROR)
                    }
                }
                debug(stats, "Impression added to bundle", Log.VERBOSE)
            }

            val flags = stats.flags
            // Each Firebase event is suppressed when its paired bundling bit is set. Bit 256
            // enables ad_impression unless bit 1024 is set, and bit 128 enables the impression
            // event unless bit 64 is set. Example: flags 256 plus 1024 send no ad_impression but
            // still add revenue to the bundle above.
            val sendFirebase = (flags and 256) == 256 && (flags and 1024) != 1024
            val sendFirebaseImpression = (flags and 128) == 128 && (flags and 64) != 64
            val firebase = AppServices.firebase
            if ((sendFirebase || sendFirebaseImpression) && firebase != null) {
                // A missing waterfallName falls back to CAS.
                val platform = stats.waterfallName ?: "CAS"
                val bundle = Bundle()

                bundle.putString("ad_platform", platform)
                bundle.putString("ad_source", impression.networkName)
                bundle.putString("ad_format", impression.format.label)
                bundle.putString("ad_unit_name", impression.sourceUnitId)
                bundle.putString("currency", "USD")
                bundle.putDouble("value", impression.cpm / 1000.0)

                impression.placement?.let {
                    // Placements of 100 characters or more are left out of the bundle and trigger
                    // an assert instead.
                    if (it.length < 100) {
                        bundle.putString("ad_placement", it)
                    } else {
                        assert(false) {
                            "Placement name exceeds the maximum allowed length of 100 characters: $it"
                        }
                    }
                }

                if (sendFirebase) {
                    // Both events share one Bundle, so they carry identical parameters.
                    firebase.logEvent("ad_impression", bundle)
                }
                if (sendFirebaseImpression) {
                    firebase.logEvent(CASAnalytics.eventNameForImpressions, bundle)
                }
            }

            // A null task skips collection. Otherwise the impression is appended and the task runs
            // directly on this thread.
            manager.collectors
                .createTask(3)
                ?.run {
                    appendImpression(impression, crossPromoImpression)
                    run()
                }
        }
    }
}
