/*
 * Adapts network adapters written against the deprecated hooks onto MediationAdapterBase: each
 * base override forwards to an open deprecated method, so a subclass that overrides only the older
 * method is still consulted. Initialization runs from initAds into initMain, whose default reports
 * success on initRequest at once. A subclass that overrides initMain reports the outcome through
 * onInitialized or onInitCompleted, which resolve the shared base config with onSuccess or
 * onFailure. Settings, privacy and test mode are read from CAS and AppServices on every access
 * rather than stored, and the per-format factories throw or return null unless a subclass
 * overrides them.
 */
package com.velvovik.mediation

import android.content.Context
import android.util.Log
import androidx.annotation.CallSuper
import androidx.annotation.EmptySuper
import androidx.annotation.WorkerThread
import com.velvovik.internal.main.AdapterRegistry
import com.velvovik.internal.mediation.AdSourceRegistry
import com.velvovik.internal.services.AppServices
import com.velvovik.mediation.bidding.BiddingUnit
import com.velvovik.mediation.core.MediationAdapterBase
import com.velvovik.mediation.core.MediationInitAdRequest
import com.cleversolutions.ads.AdError
import com.cleversolutions.ads.AdSize
import com.cleversolutions.ads.AdsSettings
import com.cleversolutions.ads.CASAppOpen
import com.cleversolutions.ads.android.CAS
import kotlin.reflect.KClass

@Suppress("DeprecatedCallableAddReplaceWith")
@Deprecated("Migrate to new MediationAdapterBase() implementation")
abstract class MediationAdapter() : MediationAdapterBase() {

    /**
     * The net argument is ignored; this only delegates to the no-argument constructor.
     */
    constructor(net: String) : this()

    /* Init State Control Block */

    var appID: String
        get() = super.config.appId
        @Deprecated("Use initRequest.appId instead.")
        set(value) {
            // Writes go straight to the base config, so appID and config.appId are always the same
            // value.
            super.config.appId = value
        }

    val settings: AdsSettings
        get() = CAS.settings

    val privacySettings: MediationPrivacy
        get() = AppServices.privacy

    val isDemoAdMode: Boolean
        get() = AppServices.isTestMode()

    @Deprecated("Renamed to getSDKVersion()")
    open fun getVersionAndVerify(): String {
        return ""
    }

    @Deprecated("Renamed to getMinSDKVersion()")
    open fun getRequiredVersion(): String {
        return ""
    }

    override fun getSDKVersion(): String {
        // The default getVersionAndVerify returns an empty string, so an adapter that overrides
        // neither method reports an empty SDK version.
        return getVersionAndVerify()
    }

    override fun getMinSDKVersion(): String? {
        val version = getRequiredVersion()
        // An empty required version means no minimum: "" becomes null, while "1.2" passes through
        // unchanged.
        return if (version.isEmpty()) null else version
    }

    override fun getActivityClass(): Class<*> {
        // By default getNetworkClass returns this::class, so the activity class is the adapter's
        // own runtime class.
        return getNetworkClass().java
    }

    @Deprecated("Use getActivityClass() instead")
    open fun getNetworkClass(): KClass<*> {
        return this::class
    }

    @Deprecated("This configuration migrated to server")
    open fun isEarlyInit(): Boolean {
        return false
    }

    override fun supportBidding(): Int {
        // Flags of ad formats that support bidding
        return 1063
    }

    @Deprecated("Please use new features with initAds() implementation")
    @EmptySuper
    open fun prepareSettings(info: MediationInfo) {
    }

    @Deprecated("Please verify configuration in initAds() and fire init error instead")
    @WorkerThread
    @EmptySuper
    open fun getVerifyError(): String? {
        return null
    }

    @Deprecated("No longer support")
    open fun initMainFromSecondProcess(context: Context) {
    }

    @EmptySuper
    @WorkerThread
    override fun initAds(request: MediationInitAdRequest) {
        // The request is not passed on; initMain must report through initRequest or
        // onInitCompleted, or initialization never completes.
        @Suppress("DEPRECATION")
        initMain()
    }

    @Deprecated("Override migrateToMediation(@AdSourceId sourceId: Int) instead")
    @WorkerThread
    open fun migrateToMediation(network: String, adType: Int, info: MediationInfo) {
    }

    override fun migrateToMediation(sourceId: Int) {
        // The base step runs first; the deprecated overload then receives the adapter name,
        // falling back to name, with ad type 0 and the default config.
        super.migrateToMediation(sourceId)
        AdSourceRegistry.getAdapterById(sourceId).let {
            migrateToMediation(it.adapterName ?: it.name, 0, AdapterRegistry.defaultConfig)
        }
    }

    override fun onUserPrivacyChanged(privacy: MediationUserPrivacy) {
        // The cast requires the privacy object to also implement MediationPrivacy; any other
        // implementation throws ClassCastException here.
        onUserPrivacyChanged(privacy as MediationPrivacy)
    }

    open fun onUserPrivacyChanged(privacy: MediationPrivacy) {
    }

    @CallSuper
    @WorkerThread
    open fun onInitializeTimeout() {

    }

    /* Internal Utils Block */

    @Deprecated("Migrate to getConstValue with Class type argument")
    fun getConstValue(className: String, constName: String): String {
        return try {
            // Any failure, such as a class that cannot be found, yields an empty string instead of
            // an exception.
            getConstValue(Class.forName(className), constName)
        } catch (e: Throwable) {
            ""
        }
    }

    fun onInitCompleted(error: AdError?) {
        // A null error resolves the config as success, and any non-null error resolves it as
        // failure.
        error?.let { config.onFailure(it) } ?: config.onSuccess()
    }

    @Deprecated("Migrate to new initRequest?.onSuccess() implementation")
    fun onInitialized(error: String? = null, delay: Int = 0) {
        // A message becomes an AdError with code 7, null means success, and delay is ignored.
        onInitCompleted(error?.let { AdError(7, it) })
    }

    @Deprecated("Migrate to new initAds() implementation")
    @WorkerThread
    @EmptySuper
    open fun initMain() {
        @Suppress("DEPRECATION")
        initRequest.onSuccess()
    }

    @Deprecated(
        "Use CAS.targetingOptions.userID property instead",
        ReplaceWith("CAS.targetingOptions.userID.orEmpty()", "com.cleversolutions.ads.android.CAS")
    )
    val userID: String
        get() = CAS.targetingOptions.userID ?: ""

    @Deprecated("No longer support")
    @WorkerThread
    fun lockInitializeNetwork(network: String) {
    }

    @Deprecated("No longer support")
    @WorkerThread
    fun unlockInitializeNetwork(network: String) {
    }

    @Deprecated("No longer support")
    fun isAvoidAndroid8ANRAllowed(): Boolean {
        return false
    }

    /* Internal Debug Utils Block */

    @Deprecated(
        message = "Use inline log function with lambda parameter instead.",
        replaceWith = ReplaceWith(
            "debug { message }",
            imports = arrayOf("com.velvovik.mediation.log")
        ),
    )
    fun log(message: String) {
        // Logged at DEBUG with this adapter as the source; warning below uses WARN.
        debug(this, message, Log.DEBUG)
    }

    @Deprecated(
        message = "Use inline log function with lambda parameter instead.",
        replaceWith = ReplaceWith(
            "debug(Log.WARN, message)",
            imports = arrayOf("com.velvovik.mediation.log")
        ),
    )
    fun warning(message: String) {
        debug(this, message, Log.WARN)
    }

    /* Base Implementation Block */

    @WorkerThread
    open fun initBanner(info: MediationInfo, size: AdSize): MediationBannerAgent {
        // The banner, interstitial and rewarded factories throw by default, so a subclass must
        // override each format it serves.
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

    open fun initAppOpenAd(settings: String, manager: CASAppOpen): AppOpenAdAdapter? {
        // Null means this adapter offers no app-open ad; initBidding likewise returns null for no
        // bidding unit.
        return null
    }

    @WorkerThread
    @EmptySuper
    open fun initBidding(adType: Int, info: MediationInfo, adSize: AdSize?): BiddingUnit? {
        return null
    }
}
