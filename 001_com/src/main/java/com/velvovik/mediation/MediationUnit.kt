package com.velvovik.mediation

import androidx.annotation.AnyThread
import androidx.annotation.CallSuper
import androidx.annotation.WorkerThread

import com.velvovik.internal.CallbackRef
import com.velvovik.internal.content.AdLoadRequest
import com.velvovik.internal.services.AppServices
import com.velvovik.mediation.api.MediationAdListener
import com.velvovik.mediation.core.MediationAd
import com.velvovik.mediation.core.MediationAdLoaderWork
import com.velvovik.mediation.core.MediationAdUnitRequest
import com.velvovik.mediation.core.MediationParameters
import com.cleversolutions.ads.AdError
import com.cleversolutions.ads.AdType
import com.cleversolutions.ads.AdsSettings
import com.cleversolutions.ads.android.CAS

import java.lang.ref.WeakReference

/**
 * Abstract class that represent Ad instance of Mediation network.
 * @param placementId Key that used to find ID of this mediation ad.
 * @param networkInfo Network information.
 */
@Deprecated("Migrate to new mediation")
abstract class MediationUnit(
    val placementId: String,
    networkInfo: MediationInfo
) : MediationAd, MediationAdLoaderWork, DebugUnit {

    /**
     * Replaced by the request's mediation data in loadAd, so it can differ from the constructor
     * value after loading.
     */
    var networkInfo = networkInfo

    internal var loadAdRequest: AdLoadRequest? = null

    final override var listener: MediationAdListener?
        get() = listenerHolder.reference?.get()
        set(value) {
            // Held weakly, so the getter returns null once the listener is garbage collected;
            // assigning null clears the reference.
            listenerHolder.reference = if (value != null) WeakReference(value) else null
        }

    /**
     * Always reads identifier; assignments are ignored.
     */
    final override var unitId: String
        get() = identifier
        set(value) {}

    final override var extras: MediationParameters? = null

    /**
     * Get is current ad type.
     */
    var adType: AdType = AdType.None

    private val listenerHolder: CallbackRef<MediationAdListener> = CallbackRef(null)

    /**
     * Expired exactly when no ad is cached.
     */
    override val isExpired: Boolean
        get() = !isAdCached()

    /**
     * Falls back to the ad type name while no load request is attached, for example "Banner > "
     * followed by the network identifier.
     */
    override val logTag: String
        get() = "${loadAdRequest?.logTag ?: adType.name} > ${networkInfo.identifier}"

    /**
     * Backed by cpm, so a subclass override of cpm also changes this value.
     */
    override var costPerMille: Double
        get() = cpm
        set(value) {
            cpm = value
        }

    final override var creativeId: String? = null

    /**
     * Cost per mille of the ad.
     */
    open var cpm = 0.0

    /**
     * Get price accuracy CPM of ad unit from 0 to 2.
     */
    @Deprecated("Use revenuePrecision with AdRevenuePrecision instead")
    var priceAccuracy: Int
        get() = when (revenuePrecision) {
            // Maps revenuePrecision 0 to 2 and 1 to 1; any other precision reads as 0.
            1 -> 1
            0 -> 2
            else -> 0
        }
        set(value) {
            // Reverse mapping: 2 sets precision 0, 1 sets 1, and 0 or out-of-range values set 2,
            // so 0 reads back as 0.
            revenuePrecision = when (value) {
                1 -> 1
                2 -> 0
                else -> 2
            }
        }

    final override var revenuePrecision = 0

    final override var sourceId: Int
        get() = networkInfo.sourceId
        set(value) {
            // Ignored: the value always comes from networkInfo
        }

    fun isDemo(): Boolean {
        return AppServices.isTestMode()
    }

    @Deprecated("Use CAS.settings instead", ReplaceWith("CAS.settings", "com.cleversolutions.ads.android.CAS"))
    val adSettings: AdsSettings
        get() = CAS.settings

    val contextService: ContextService
        get() = AppServices.appContext

    val privacySettings: MediationPrivacy
        get() = AppServices.privacy

    @Deprecated("Use CAS.targetingOptions.userID instead", ReplaceWith("CAS.targetingOptions.userID.orEmpty()"))
    val userID: String
        get() = CAS.targetingOptions.userID ?: ""

    /**
     * Identifier of the Ad network.
     */
    open val network: String
        get() = networkInfo.net

    final override var sourceName: String?
        get() = network
        set(value) {
            // Ignored: the value always comes from network
        }

    /**
     * Check is ad instance is cached.
     * @return `true` if this Ad ready to show else `false` if need to request else.
     */
    @AnyThread
    abstract fun isAdCached(): Boolean

    /**
     * Return identifier of this ad by which it can be found.
     */
    @Deprecated("Use unitId instead")
    open val identifier: String
        get() = placementId

    @Deprecated("Use creativeId instead", ReplaceWith("creativeId"))
    var creativeIdentifier: String?
        get() = creativeId
        set(value) {
            creativeId = value
        }

    /**
     * Routes through disposeAd so subclasses that still override the deprecated method clear their
     * state on destroy.
     */
    @WorkerThread
    @CallSuper
    override fun destroy() {
        disposeAd()
    }

    /**
     * Method will be called when ad instance is no longer needed.
     *
     * Clears the listener, creative ID, revenue precision and load request.
     */
    @WorkerThread
    @Deprecated("Use destroy instead")
    @CallSuper
    open fun disposeAd() {
        listener = null
        creativeId = null
        revenuePrecision = 0
        loadAdRequest = null
    }

    /**
     * Request new Ad instance.
     */
    @WorkerThread
    @CallSuper
    override fun loadAd(request: MediationAdUnitRequest) {
        // Throws ClassCastException if the request is not an AdLoadRequest.
        val adapterRequest = request as AdLoadRequest
        loadAdRequest = adapterRequest
        // Keeps the previous network info when the request carries no mediation data.
        networkInfo = adapterRequest.mediationData ?: networkInfo
        // Format values 0, 5 and 6 all map to Banner; unknown values map to None.
        adType = when (request.format.value) {
            1 -> AdType.Interstitial
            2 -> AdType.Rewarded
            3 -> AdType.AppOpen
            4 -> AdType.Native
            0,
            5,
            6 -> AdType.Banner
            else -> AdType.None
        }
    }

    /**
     * For start load request immediately.
     */
    @WorkerThread
    @Deprecated("Use loadAd(request) instead")
    fun beginRequest() {
        // Requires a request stored by an earlier loadAd call; without one this only logs a debug
        // message.
        val request = loadAdRequest
        if (request != null)
            loadAd(request)
        else debug("Request listener not set", 5)
    }

    /**
     * Call this when request has been successful and ad unit is ready to show.
     */
    fun onRequestSuccess() {
        // Without an attached request the result is dropped and only a debug message is logged.
        loadAdRequest?.onContentLoaded(this, null)
            ?: debug("Response Listener not set", 5)
    }

    /**
     * Call when ad request failed and show remove object.
     * @param message Provide message that describes the error.
     * @param errorCode Error code of the failed request.
     */
    @Deprecated(
        "Use onRequestFailed(AdEroor) instead",
        ReplaceWith("onRequestFailed(AdError(errorCode, message))", "com.cleversolutions.ads.AdError")
    )
    /**
     * The delay argument is ignored.
     */
    fun onRequestFailed(message: String?, errorCode: Int, delay: Int) {
        onRequestFailed(AdError(errorCode, message))
    }

    /**
     * Call when ad request failed and show remove object.
     * @param error Error with code for failed Ad loading.
     */
    fun onRequestFailed(error: AdError) {
        // Without an attached request the error is dropped and only a debug message is logged.
        loadAdRequest?.onFailure(error)
            ?: debug("Response Listener not set", 5)
    }

}
