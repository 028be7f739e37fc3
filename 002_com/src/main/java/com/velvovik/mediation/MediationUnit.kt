package com.velvovik.mediation

import android.util.Log
import androidx.annotation.AnyThread
import androidx.annotation.CallSuper
import androidx.annotation.WorkerThread
import com.velvovik.internal.ListenerHolder
import com.velvovik.internal.content.AdContentRequest
import com.velvovik.internal.services.SdkService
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
 * Legacy adapter base that bridges the old unit API onto MediationAd. A unit gets its request,
 * network info and ad type only when loadAd runs, so callbacks before that just log a warning.
 */
@Deprecated("Migrate to new mediation")
abstract class MediationUnit(
    val placementId: String,
    networkInfo: MediationInfo,
) : MediationAd, MediationAdLoaderWork, DebugUnit {

    /**
     * Request to load ad unit information.
     */
    internal var loadAdRequest: AdContentRequest? = null

    /**
     * The listener is held only through a weak reference, so the unit never keeps a listener alive
     * on its own.
     */
    private val listenerHolder = ListenerHolder<MediationAdListener>(null)

    /**
     * Network information for this response.
     */
    var networkInfo = networkInfo

    /**
     * Creative identifier for ad mediation (Optional)
     */
    final override var creativeId: String? = null

    /**
     * Reset to 0 by disposeAd. The legacy priceAccuracy maps to and from this value.
     */
    final override var revenuePrecision: Int = 0

    final override var extras: MediationParameters? = null

    /**
     * The setter ignores writes. The value always follows identifier, which defaults to
     * placementId.
     */
    final override var unitId: String
        get() = identifier
        set(value) {}

    /**
     * Derived on every read from isAdCached, so an expired unit is simply one that no longer
     * reports a cached ad.
     */
    override val isExpired: Boolean
        get() = !isAdCached()

    /**
     * Prefers the request tag once loadAd has run, otherwise the ad type name, for example "Banner
     * > " followed by the network identifier.
     */
    override val logTag: String
        get() = (loadAdRequest?.logTag ?: adType.name) + " > " + networkInfo.identifier

    /**
     * Network ID in the Internet
     */
    final override var sourceId: Int
        get() = networkInfo.sourceId
        set(value) {}

    /**
     * Network name in the Internet
     */
    open val network: String
        get() = networkInfo.net

    /**
     * The setter ignores writes. The value always follows the overridable network name.
     */
    final override var sourceName: String?
        get() = network
        set(value) {}

    /**
     * The ad format of this Unit
     */
    var adType = AdType.None

    /**
     * Network Ad identifier (Ad Unit ID) in the Internet (for example: `ca-app-pub-[publisher ID]/[ad unit ID]`)
     */
    @Deprecated("Use unitId instead")
    open val identifier: String
        get() = placementId

    /**
     * CPM price of this unit.
     */
    open var cpm = 0.0

    /**
     * Backed by cpm, so subclasses overriding cpm also change the reported price.
     */
    override var costPerMille: Double
        get() = cpm
        set(cpm) {
            this.cpm = cpm
        }

    /**
     * Returns null once the listener has been collected, even though no one cleared it.
     */
    final override var listener: MediationAdListener?
        get() = listenerHolder.listenerRef?.get()
        set(value) {
            listenerHolder.listenerRef = value?.let { WeakReference(it) }
        }

    @Deprecated("Use creativeId instead", ReplaceWith("creativeId"))
    var creativeIdentifier: String?
        get() = creativeId
        set(value) {
            creativeId = value
        }

    /**
     * Legacy price accuracy mapped to and from [revenuePrecision].
     */
    @Deprecated("Use revenuePrecision with AdRevenuePrecision instead")
    var priceAccuracy: Int
        get() = when (revenuePrecision) {
            // Mapping between revenuePrecision and priceAccuracy: 0 gives 2, 1 gives 1, and any
            // other value gives 0. The setter inverts it, so an unknown accuracy becomes precision
            // 2.
            0 -> 2
            1 -> 1
            else -> 0
        }
        set(value) {
            // The inverse mapping is not a round trip for every value. Setting 3 stores precision
            // 2, and reading it back returns 0.
            revenuePrecision =
                when (value) {
                    1 -> 1
                    2 -> 0
                    else -> 2
                }
        }

    val isDemo: Boolean
        get() = SdkService.isTestMode()

    @Deprecated("Use CAS.settings instead", ReplaceWith("CAS.settings", "com.cleversolutions.ads.android.CAS"))
    val adSettings: AdsSettings
        get() = CAS.settings

    val contextService: ContextService
        get() = SdkService.appContext

    val privacySettings: MediationPrivacy
        get() = SdkService.privacyStore

    /**
     * User ID from the targeting options, or an empty string.
     */
    @Deprecated(
        "Use CAS.targetingOptions.userID instead",
        ReplaceWith("CAS.targetingOptions.userID.orEmpty()")
    )
    /**
     * Null user ID is reported as an empty string.
     */
    val userID: String
        get() = CAS.targetingOptions.userID ?: ""

    /**
     * Determine if an Ad is ready to show.
     */
    @AnyThread
    abstract fun isAdCached(): Boolean


    /**
     * Subclasses must call super so that disposeAd runs and the state is reset.
     */
    @WorkerThread
    @CallSuper
    override fun destroy() {
        @Suppress("DEPRECATION")
        disposeAd()
    }

    /**
     * Releases the ad unit state: resets the listener, creative id,
     * revenue precision and load request.
     *
     * @see destroy
     */
    @Deprecated("Use destroy instead")
    @WorkerThread
    @CallSuper
    open fun disposeAd() {
        // Clearing the request makes later success or failure reports log a warning instead of
        // reaching the request.
        listener = null
        creativeId = null
        revenuePrecision = 0
        loadAdRequest = null
    }

    /**
     * Informs the ad unit that we can start the request.
     */
    @WorkerThread
    @CallSuper
    open override fun loadAd(request: MediationAdUnitRequest) {
        // Throws ClassCastException for any request type other than AdContentRequest.
        request as AdContentRequest
        loadAdRequest = request

        // Network info is replaced only when the request carries its own; otherwise the
        // constructor value stays.
        request.mediationUnit?.let {
            networkInfo = it
        }

        // Format values 0, 5 and 6 all map to Banner. Any unknown value gives None.
        adType = when (request.format.value) {
            0, 5, 6 -> AdType.Banner
            1 -> AdType.Interstitial
            2 -> AdType.Rewarded
            3 -> AdType.AppOpen
            4 -> AdType.Native
            else -> AdType.None
        }
    }

    /**
     * Begin to request and load ad at the network side.
     *
     * **Work on demand thread**
     *
     * @see loadAd
     */
    @WorkerThread
    @Deprecated("Use loadAd(request) instead")
    fun beginRequest() {
        // Re-runs loadAd with the stored request. Without an earlier loadAd it only logs.
        loadAdRequest?.let(::loadAd)
            ?: log("Request listener not set", Log.WARN)
    }

    /**
     * Reports that the ad was loaded successfully.
     */
    fun onRequestSuccess() {
        // Passes null as the second argument to onAdLoaded.
        loadAdRequest?.onAdLoaded(this, null)
            ?: log("Response Listener not set", Log.WARN)
    }

    /**
     * Reports a request to load an ad to the external network has failed.
     *
     * @param message The human-readable error message associated with the failure.
     * @param errorCode A unique identifier for the error.
     * @param delay Not used.
     *
     * @see onRequestFailed
     */
    @Deprecated(
        "Use onRequestFailed(AdEroor) instead",
        ReplaceWith("onRequestFailed(AdError(errorCode, message))", "com.cleversolutions.ads.AdError")
    )
    /**
     * The delay argument is ignored.
     */
    fun onRequestFailed(message: String?, errorCode: Int, delay: Int) {
        @Suppress("DEPRECATION")
        onRequestFailed(AdError(errorCode, message))
    }

    fun onRequestFailed(error: AdError) {
        loadAdRequest?.onFailure(error)
            ?: log("Response Listener not set", Log.WARN)
    }
}
