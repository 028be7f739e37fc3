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

abstract class MediationAdapterBase : DebugUnit {

    internal val config = AdConfig()

    override val logTag: String
        get() = config.logTag

    /**
     * Current Adapter version.
     */
    abstract val adapterVersion: String

    /**
     * Minimum supported version of the network SDK, or null if not specified.
     */
    open val minSDKVersion: String?
        get() = null

    /**
     * A currently installed version of main Network SDK in this adapter.
     */
    abstract val SDKVersion: String

    /**
     * Check for pass an integration test for current Network SDK.
     * @param context Application context for access to resources.
     * @return Description of the error in the integration or null if no errors found.
     */
    @WorkerThread
    @EmptySuper
    open fun getIntegrationError(context: Context): String? = null

    /**
     * @return Ad activity class needed for network SDK to start and display ad.
     * @throws ClassNotFoundException if SDK cannot start without ad activity class.
     */
    @get:Throws(ClassNotFoundException::class)
    abstract val activityClass: Class<*>

    /**
     * Zero means no bidding support; MediationRtbAdapter overrides this with a nonzero value.
     */
    open fun supportBidding(): Int = 0

    @Deprecated(message = "Not longer used")
    open fun isWaterfallAllowedWithBidding(): Boolean = false

    /**
     * Unique request to Initialize network SDK.
     */
    val initRequest: MediationInitAdRequest
        get() = config

    /**
     * Call initialize network SDK with connect ad units.
     *
     * Use `request.context` to access App and Activity contexts.
     * @param request Unified request metadata of ad unit.
     */
    @AnyThread
    @EmptySuper
    abstract fun initAds(request: MediationInitAdRequest)

    /**
     * Indicates, is this network SDK initialized
     */
    open val isInitialized: Boolean
        get() = config.initState == 2

    /**
     * Collects bidding signals for the request.
     *
     * By default, responds with an empty signal.
     * @param request Unified request metadata of ad unit.
     */
    @AnyThread
    open fun collectSignals(request: MediationAdSignalRequest) {
        // An empty signal still completes the request, so callers never wait on adapters that do
        // not bid.
        request.onSuccess("")

        // Override this method when ad network needs Bid request here.
    }

    /**
     * Called when server request the network Adapter to load App Open ad immediately.
     *
     * Use `request.context` to access App and Activity contexts.
     * @param request Unified request metadata of ad unit.
     * @return Ad loader interface of this request or `null` if unavailable.
     */
    @AnyThread
    open fun loadAd(request: MediationAppOpenAdRequest): MediationAdLoader? {
        (request as AdLoadRequest).failNotImplemented()
        return null
    }

    /**
     * Called when server request the network Adapter to load Banner immediately.
     *
     * Use `request.context` to access App and Activity contexts.
     * @param request Unified request metadata of ad unit.
     * @return Ad loader interface of this request or `null` if unavailable.
     */
    @AnyThread
    open fun loadAd(request: MediationBannerAdRequest): MediationAdLoader? {
        // Only the BANNER format is reported as not implemented here; any other format, such as an
        // inline banner, fails with error code 2 naming the requested format.
        if (request.format != AdFormat.BANNER) {
            val loadRequest = request as AdLoadRequest
            loadRequest.onFailure(
                AdError(2, "Ad Unit is not intended for ${loadRequest.adFormat.label}")
            )
        } else {
            (request as AdLoadRequest).failNotImplemented()
        }
        return null
    }

    /**
     * Called when server request the network Adapter to load Interstitial ad immediately.
     *
     * Use `request.context` to access App and Activity contexts.
     * @param request Unified request metadata of ad unit.
     * @return Ad loader interface of this request or `null` if unavailable.
     */
    @AnyThread
    open fun loadAd(request: MediationInterstitialAdRequest): MediationAdLoader? {
        (request as AdLoadRequest).failNotImplemented()
        return null
    }

    /**
     * Called when server request the network Adapter to load Rewarded Video ad immediately.
     *
     * Use `request.context` to access App and Activity contexts.
     * @param request Unified request metadata of ad unit.
     * @return Ad loader interface of this request or `null` if unavailable.
     */
    @AnyThread
    open fun loadAd(request: MediationRewardedAdRequest): MediationAdLoader? {
        (request as AdLoadRequest).failNotImplemented()
        return null
    }

    /**
     * Called when server request the network Adapter to load Native ad immediately.
     *
     * Use `request.context` to access App and Activity contexts.
     * @param request Unified request metadata of ad unit.
     * @return Ad loader interface of this request or `null` if unavailable.
     */
    @AnyThread
    open fun loadAd(request: MediationNativeAdRequest): MediationAdLoader? {
        (request as AdLoadRequest).failNotImplemented()
        return null
    }

    /**
     * Called when Target user Privacy data is changed.
     * @param privacy current user privacy data.
     */
    @EmptySuper
    open fun onUserPrivacyChanged(privacy: MediationUserPrivacy) {}

    /**
     * Changing SDK debug logging is enabled in the Network SDK.
     * @param debug `true` if set enabled for debug otherwise `false` for disabled.
     */
    @Deprecated(message = "Not called from SDK. Check request.isDebugLogsEnabled in initAds to enable debug logs once.")
    open fun onDebugModeChanged(debug: Boolean) {}

    /**
     * Called when publisher will changed global media sound.
     * @param muted `true` if set all ad mediations within ads to mute.
     */
    @EmptySuper
    open fun onMuteAdSoundsChanged(muted: Boolean) {}

    /**
     * Connects the adapter to the network's own mediation described by [info].
     *
     * Does nothing by default.
     * @param info instance of network mediation could be used as connector.
     */
    open fun connectToOwnMediation(info: MediationInfo) {}

    /**
     * Called when the adapter is moved to another mediation source.
     *
     * By default re-applies the current user privacy settings.
     * @param sourceId Source id of the mediation.
     */
    open fun migrateToMediation(sourceId: Int) {
        // Re-apply the current user privacy settings
        onUserPrivacyChanged(AppServices.userPrivacy)
    }

    /**
     * Get application metadata value.
     * @param key Name of value in list of application meta data elements.
     * @return String representation of value for given [key] or null if not exists.
     */
    fun getMetaData(key: String): String? {
        // Delegates to AppServices, so the result is null when the key is absent from the
        // application metadata.
        return AppServices.getMetaData(key)
    }

    /**
     * Get static value from class with name.
     *
     * @param clazz class with const value
     * @param constName name of const value
     * @return string representation of value or empty string
     */
    fun getConstValue(clazz: Class<*>, constName: String): String {
        return try {
            // Reads a static field by reflection with a null receiver; a null value, missing
            // field, instance field or access failure all yield an empty string.
            clazz.getDeclaredField(constName).get(null)?.toString().orEmpty()
        } catch (_: Throwable) {
            ""
        }
    }

    @Deprecated(message = "Use request.context instead")
    val contextService: ContextService get() = AppServices.contextService
}
