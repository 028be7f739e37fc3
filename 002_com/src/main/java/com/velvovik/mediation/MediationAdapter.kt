/*
 * Bridges older adapter code onto MediationAdapterBase. New-style hooks such as getSDKVersion,
 * getMinSDKVersion, getActivityClass, initAds, onUserPrivacyChanged and migrateToMediation forward
 * to deprecated members that subclasses may still override, and the defaults of those members keep
 * the old behaviour. initAds calls initMain, whose default reports success on the init request at
 * once. The ad-format factories throw NotImplementedError or return null unless overridden, and
 * the remaining helpers expose the app ID, settings, test mode, privacy store and logging.
 */
package com.velvovik.mediation

import android.content.Context
import android.util.Log
import androidx.annotation.CallSuper
import androidx.annotation.EmptySuper
import androidx.annotation.WorkerThread
import com.velvovik.internal.main.MainRegistry
import com.velvovik.internal.mediation.AdNetworkInfo
import com.velvovik.internal.services.SdkService
import com.cleversolutions.ads.AdError
import com.cleversolutions.ads.AdSize
import com.cleversolutions.ads.AdsSettings
import com.cleversolutions.ads.CASAppOpen
import com.cleversolutions.ads.android.CAS
import com.velvovik.mediation.bidding.BiddingUnit
import com.velvovik.mediation.core.MediationAdapterBase
import com.velvovik.mediation.core.MediationInitAdRequest
import kotlin.reflect.KClass

/**
 * Abstract provider for use own mediation adapters. This class is an entry point for integration
 * third party mediation SDK in a VelvoVik unified SDK system.
 */
@Deprecated("Migrate to new MediationAdapterBase() implementation")
abstract class MediationAdapter : MediationAdapterBase {

    constructor(net: String) : this()

    constructor() : super()

    @Deprecated("Please verify configuration in initAds() and fire init error instead")
    @WorkerThread
    @EmptySuper
    open fun getVerifyError(): String? = null

    /**
     * Reads and writes appId on config, the same object that onInitCompleted reports success or
     * failure to.
     */
    var appID: String
        get() = config.appId
        @Deprecated("Use initRequest.appId instead.")
        set(value) {
            config.appId = value
        }

    @Deprecated("No longer support")
    open fun initMainFromSecondProcess(context: Context) {
    }

    @Deprecated("Renamed to getSDKVersion()")
    open val versionAndVerify: String
        get() = ""

    @Deprecated("Renamed to getMinSDKVersion()")
    open val requiredVersion: String
        get() = ""

    /**
     * Adapters that override only versionAndVerify still report their version here, and the
     * default is an empty string.
     */
    override fun getSDKVersion(): String {
        return versionAndVerify
    }

    /**
     * An empty requiredVersion, which is the default, is returned as null, while a value such as
     * "1.2" passes through unchanged.
     */
    override fun getMinSDKVersion(): String? {
        return requiredVersion.ifEmpty { null }
    }

    /**
     * Returns the Java class of networkClass, which by default is this adapter's own runtime
     * class.
     */
    override fun getActivityClass(): Class<*> {
        return networkClass.java
    }

    @Deprecated("Use getActivityClass() instead")
    open val networkClass: KClass<out Any>
        get() = this::class

    @Deprecated("This configuration migrated to server")
    open val isEarlyInit: Boolean
        get() = false

    override fun supportBidding(): Int {
        return 1063
    }

    @Deprecated("Migrate to new initAds() implementation")
    @WorkerThread
    @EmptySuper
    open fun initMain() {
        // Reports success immediately, so an override that skips super has to complete the init
        // request itself, for example through onInitCompleted.
        getInitRequest().onSuccess()
    }

    @EmptySuper
    @WorkerThread
    override fun initAds(request: MediationInitAdRequest) {
        // The request argument is not passed on to initMain.
        initMain()
    }

    @Deprecated("No longer support")
    @WorkerThread
    fun lockInitializeNetwork(network: String) {
    }

    @Deprecated("No longer support")
    @WorkerThread
    fun unlockInitializeNetwork(network: String) {
    }

    override fun onUserPrivacyChanged(privacy: MediationUserPrivacy) {
        // Forwards to the old overload, so the privacy object must also be a MediationPrivacy, or
        // the cast throws ClassCastException.
        onUserPrivacyChanged(privacy as MediationPrivacy)
    }

    open fun onUserPrivacyChanged(privacy: MediationPrivacy) {
    }

    override fun migrateToMediation(sourceId: Int) {
        // Runs the base behaviour first, then calls the deprecated overload with the source's
        // network name, ad type 0 and the registry's default info, so old overrides still see the
        // migration.
        super.migrateToMediation(sourceId)
        val info = MainRegistry.defaultInfo
        migrateToMediation(AdNetworkInfo.find(sourceId).networkName(), 0, info)
    }

    @Deprecated("No longer support")
    val isAvoidAndroid8ANRAllowed: Boolean
        get() = false

    @Deprecated("Please use new features with initAds() implementation")
    @EmptySuper
    open fun prepareSettings(info: MediationInfo) {
    }

    @CallSuper
    @WorkerThread
    open fun onInitializeTimeout() {
    }

    @Deprecated("Override migrateToMediation(@AdSourceId sourceId: Int) instead")
    @WorkerThread
    open fun migrateToMediation(network: String, adType: Int, info: MediationInfo) {
    }

    @Deprecated(
        "Use CAS.targetingOptions.userID property instead",
        ReplaceWith("CAS.targetingOptions.userID.orEmpty()", "com.cleversolutions.ads.android.CAS")
    )
    /**
     * A null user ID from the targeting options is returned as an empty string.
     */
    val userID: String
        get() = CAS.targetingOptions.userID ?: ""

    val settings: AdsSettings
        get() = CAS.settings

    @WorkerThread
    open fun initBanner(info: MediationInfo, size: AdSize): MediationBannerAgent {
        // Each of these factories throws unless a subclass overrides it, so a format is usable
        // only when the adapter implements its factory.
        throw NotImplementedError()
    }

    @WorkerThread
    open fun initInterstitial(info: MediationInfo): MediationAgent {
        throw NotImplementedError()
    }

    @WorkerThread
    open fun initRewarded(info: MediationInfo): MediationAgent {
        throw NotImplementedError()
    }

    open fun initAppOpenAd(
        settings: String,
        manager: CASAppOpen
    ): AppOpenAdAdapter? {
        return null
    }

    @WorkerThread
    @EmptySuper
    open fun initBidding(
        adType: Int,
        info: MediationInfo,
        adSize: AdSize?
    ): BiddingUnit? {
        return null
    }

    @Deprecated("Migrate to getConstValue with Class type argument")
    fun getConstValue(className: String, constName: String): String {
        // Any Throwable, for example ClassNotFoundException from Class.forName, is swallowed, and
        // the empty default is returned.
        var value = ""
        try {
            value = getConstValue(Class.forName(className), constName)
        } catch (ignored: Throwable) {
        }
        return value
    }

    fun onInitCompleted(error: AdError?) {
        // A null error counts as success, and any non-null error is passed to config.onFailure
        // unchanged.
        if (error == null) {
            config.onSuccess()
        } else {
            config.onFailure(error)
        }
    }

    @Deprecated("Migrate to new initRequest?.onSuccess() implementation")
    fun onInitialized(error: String? = null, delay: Int = 0) {
        // A non-null message becomes an AdError with code 7, while a null message reports success.
        val initErr = error?.let { AdError(7, it) }
        onInitCompleted(initErr)
    }

    val isDemoAdMode: Boolean
        get() = SdkService.instance.isTestMode()

    @Deprecated(
        "Use inline log function with lambda parameter instead.",
        ReplaceWith("debug { message }", "com.velvovik.mediation.log")
    )
    fun log(message: String) {
        DebugUnitLogger.log(this, message, Log.DEBUG)
    }

    @Deprecated(
        "Use inline log function with lambda parameter instead.",
        ReplaceWith("debug(Log.WARN, message)", "com.velvovik.mediation.log")
    )
    fun warning(message: String) {
        DebugUnitLogger.log(this, message, Log.WARN)
    }

    /**
     * Returns the SDK service's privacy store, typed as MediationPrivacy.
     */
    fun getPrivacySettings(): MediationPrivacy {
        return SdkService.instance.privacyStore
    }
}
