package com.velvovik.mediation.core

import android.content.Context
import androidx.annotation.AnyThread
import androidx.annotation.EmptySuper
import androidx.annotation.WorkerThread
import com.velvovik.internal.content.AdConfig
import com.velvovik.internal.content.AdLoadRequest
import com.velvovik.internal.services.AppServices
import com.velvovik.mediation.ContextService
import com.velvovik.mediation.DebugUnit
import com.velvovik.mediation.MediationInfo
import com.velvovik.mediation.MediationUserPrivacy
import com.velvovik.sdk.AdFormat
import com.cleversolutions.ads.AdError

/**
 * The base class of the ad source mediation adapter.
 *
 * Each network has its own adaptation class.
 * In the absence of adaptation of the networks to be used is not possible.
 * To create an adapter, it is necessary to inherit from this class.
 * To override which interface and implement, see the description for the child interfaces of this class.
 */
abstract class MediationAdapterBase : DebugUnit {

    /**
     * Network name, creating an adapter class identifier
     *
     * @see [DebugUnit.logTag]
     */
    final override val logTag: String
        get() = config.logTag

    /**
     * Adapter state is held in this init request object, which initRequest exposes through its
     * read-only interface.
     */
    internal val config = AdConfig()

    val initRequest: MediationInitAdRequest
        get() = config

    /**
     * A status of 2 is the only value treated as initialized.
     */
    open fun isInitialized(): Boolean {
        return config.initState == 2
    }

    /**
     * The version of the installed ad source adapter.
     * It is used to collect statistics to assist your SDK in receiving and adapting updates.
     *
     * The version is represented by four numbers and looks like '5.200.1.20002'
     * The principle of filling in the numbers is as follows.
     *
     * 1. Depends on whether the adapter is compatible with other adapters and SDK of this network
     * 2. Depends on whether the adapter has the full functionality of the original SDK
     * 3. Depends on the set of formats and supported by the methods of the adapter.
     * Increased when added / removed the implementation for adding methods.
     * 4. Additional information (the build version, the updated capabilities).
     */
    abstract fun getAdapterVersion(): String

    /**
     * The version of ad source SDK
     */
    abstract fun getSDKVersion(): String

    /**
     * The minimum version of the native SDK
     * that is compatible with the current version of the SDK.
     *
     * Override this property only if the current adapter
     * should be used with a higher version of the original SDK than usual.
     *
     * You can leave the null value if you are using the latest version of SDK, if compatible.
     */
    open fun getMinSDKVersion(): String? {
        // Null means no minimum version is enforced.
        return null
    }

    // **************
    // Lifecycle Methods
    // **************

    /**
     * Prepares the ad source for the source use.
     *
     * If the value is not null, it indicates the causes of incorrect configuration.
     * For example, a missing meta tag, ads.txt file, ProGuardRules
     */
    @WorkerThread
    @EmptySuper
    open fun getIntegrationError(context: Context): String? {
        return null
    }

    /**
     * Get the flags of the ad formats
     * on which the Adapter supports bidding.
     *
     * - 0 - The bidding method is not supported and will not be called
     *
     * In order to support the bidding method,
     * the adapter needs to suppliment the functionality with the class [MediationRtbAdapter]
     */
    open fun supportBidding(): Int {
        // Returns a bit set of formats, and 0 means bidding is never called. MediationRtbAdapter
        // overrides this.
        return 0
    }

    /**
     * Get availability of using Waterfall and Bidding simultaneously
     */
    @Deprecated("Not longer used")
    open fun isWaterfallAllowedWithBidding(): Boolean {
        return false
    }

    /**
     * Initialize ads provider or Mediation network for all future loads of ads
     * and selected format
     */
    @AnyThread
    @EmptySuper
    abstract fun initAds(request: MediationInitAdRequest)

    /**
     * Collect bidding signals from network.
     *
     * More available in
     * @see [MediationAdSignalRequest]
     */
    @AnyThread
    open fun collectSignals(request: MediationAdSignalRequest) {
        // The default reports success with an empty signal string, so the signal request still
        // completes for adapters without bidding.
        request.onSuccess("")
    }

    // ******
    // Load Methods
    // ******

    @AnyThread
    open fun loadAd(request: MediationBannerAdRequest): MediationAdLoader? {
        // A banner request whose format is not BANNER fails with code 2, meaning the unit is not
        // meant for that format. A real banner request is reported as a format the adapter does
        // not implement.
        if (request.format != AdFormat.BANNER) {
            (request as AdLoadRequest).onFailure(
                AdError(
                    2,
                    "Ad Unit is not intended for ${request.adFormat.label}"
                )
            )
        } else (request as AdLoadRequest).failNotImplemented()
        // Every default loadAd reports its result on the request itself and returns no loader, so
        // callers must accept null.
        return null
    }

    @AnyThread
    open fun loadAd(request: MediationInterstitialAdRequest): MediationAdLoader? {
        (request as AdLoadRequest).failNotImplemented()
        return null
    }

    @AnyThread
    open fun loadAd(request: MediationRewardedAdRequest): MediationAdLoader? {
        (request as AdLoadRequest).failNotImplemented()
        return null
    }

    @AnyThread
    open fun loadAd(request: MediationNativeAdRequest): MediationAdLoader? {
        (request as AdLoadRequest).failNotImplemented()
        return null
    }

    @AnyThread
    open fun loadAd(request: MediationAppOpenAdRequest): MediationAdLoader? {
        (request as AdLoadRequest).failNotImplemented()
        return null
    }

    // **************
    // Methods Actions with SDK
    // **************

    /**
     * Notify the adapter for changes in user privacy.
     */
    @EmptySuper
    open fun onUserPrivacyChanged(privacy: MediationUserPrivacy) {
    }

    /**
     * Notify the adapter for changes in Debug Mode.
     *
     * @param debug `true` after enable `setDebugMode` before initAds
     * and `false` after the `setDebugMode(false)` is executed
     */
    @Suppress("DeprecatedCallableAddReplaceWith")
    @Deprecated("Not called from SDK. Check request.isDebugLogsEnabled in initAds to enable debug logs once.")
    open fun onDebugModeChanged(debug: Boolean) {
    }

    /**
     * Called when the Sdk is disable sound for all Ads including external SDK like
     * AdMob, IronSource.
     */
    @EmptySuper
    open fun onMuteAdSoundsChanged(muted: Boolean) {
    }

    /**
     * Called in the host mode to identify it among all other mobile services.
     *
     * @param info Helper report provider that helps you send ad insights
     * without using internal SDK code.
     */
    open fun connectToOwnMediation(info: MediationInfo) {
    }

    /**
     * Notifies the adapter of the current user privacy for the migrated source.
     */
    open fun migrateToMediation(sourceId: Int) {
        // The default only sends the current privacy state to the adapter, and sourceId is not
        // used.
        onUserPrivacyChanged(AppServices.privacy)
    }

    // **************
    // Methods to help adapter
    // **************

    /**
     * Get the value of the ads manager's metadata.
     */
    fun getMetaData(key: String): String? {
        return AppServices.getMetadata(key)
    }

    /**
     * Get value for the network SDK class constant.
     *
     * @param clazz class with the required constant
     * @param constName name of the constant to search
     * @return return empty String if catch an exception while getting value
     */
    fun getConstValue(clazz: Class<*>, constName: String): String {
        // Any failure, including a missing field or a non-static field, gives an empty string, as
        // does a null constant. A missing field and an empty value look the same to the caller.
        return try {
            val value = clazz.getDeclaredField(constName).get(null)
            value?.toString() ?: ""
        } catch (e: Throwable) {
            ""
        }
    }

    /**
     * The shared instance of the context service.
     *
     * Available to get current user interface context
     */
    val contextService: ContextService
        get() {
            // Returns the shared SDK instance, not one per adapter.
            return AppServices.appContext
        }

    @Throws(ClassNotFoundException::class)
    abstract fun getActivityClass(): Class<*>
}
