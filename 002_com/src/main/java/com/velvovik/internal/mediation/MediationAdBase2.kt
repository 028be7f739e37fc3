/*
 * Tracks one mediation unit's ad through load, presentation and destruction, keeping a numeric
 * status, the last error and the loaded ad. Loader callbacks move the status and, through
 * applyError, set request.timestamp, a retry-not-before time that skipIfUnavailable checks.
 * Results go to the MediationUnit2 held in responseHandler, or a warning is logged when none is
 * linked. Single ads survive presentation with status 11; other ads are dropped once handed out.
 */
package com.velvovik.internal.mediation

import android.util.Log
import com.velvovik.internal.AdapterHolder
import com.velvovik.internal.content.AbstractMediationParameters
import com.velvovik.internal.content.AdContentRequest
import com.velvovik.internal.content.LoadError
import com.velvovik.internal.services.AdResultTask
import com.velvovik.internal.services.SdkService
import com.velvovik.mediation.DebugUnitLogger
import com.velvovik.mediation.MediationInfo
import com.velvovik.mediation.api.MediationAdLoadCallback
import com.velvovik.mediation.api.MediationInternalEventUnit
import com.velvovik.mediation.core.MediationAd
import com.velvovik.mediation.core.MediationAdBid
import com.velvovik.mediation.core.MediationAdLoader
import com.velvovik.mediation.core.MediationAdUnitRequest
import com.velvovik.mediation.core.MediationSingleAd
import com.velvovik.mediation.core.MediationSingleAdBase
import com.velvovik.sdk.base.CASHandler
import com.cleversolutions.ads.AdError
import kotlin.math.min

internal open class MediationAdBase2(val unit: MediationUnit, val request: AdContentRequest) : MediationInternalEventUnit, MediationAdLoadCallback {

    val responseHandler = AdapterHolder(null)
    private var ad: MediationAd? = null
    private var adLoader: MediationAdLoader? = null
    /**
     * Status codes: 2 idle, 10 requesting, 11 single ad handed out but kept, 16 ignore mode;
     * values of 10 and up count as in use.
     */
    private var status = 1
    private var error: AdError? = null
    /**
     * Current floor penalty in seconds; -1 means not yet set, so the next ordinary failure starts
     * from getFloorPenaltySec().
     */
    private var failCount = -1

    final override fun getStatus(): Int {
        return status
    }

    final override fun getError(): AdError? {
        return error
    }

    final override fun getCostPerMille(): Double {
        return request.floor
    }

    fun setCostPerMille(value: Double) {
        request.floor = value
    }

    final override fun getSourceName(): String {
        return ad?.sourceName ?: unit.network.name
    }

    /**
     * Ignored: the source name comes from the loaded ad or the parent network.
     */
    fun setSourceName(value: String) {
    }

    fun getSourceId(): Int {
        return ad?.getSourceId() ?: unit.network.networkId
    }

    fun setSourceId(value: Int) {
        ad?.setSourceId(value)
    }

    final override val networkInfo: MediationInfo
        get() = unit

    override fun getRevenuePrecision(): Int {
        return 2
    }

    final override fun getVersionInfo(): String {
        return unit.network.getAdapter(true).getAdapterVersion()
    }

    final override fun getLogTag(): String {
        val tag = responseHandler.getHandlerRef<MediationUnit2>()?.getLogTag() ?: "Unlinked"
        return "$tag > ${unit.getIdentifier()}"
    }

    fun isInUse(): Boolean {
        return status >= STATUS_IN_USE
    }

    /**
     * Returns true when this unit should be skipped. A held single ad whose instance is no longer
     * in use is destroyed so the unit can load again; other in-use states skip, and idle units
     * skip only while request.timestamp lies in the future.
     */
    fun skipIfUnavailable(): Boolean {
        if (status == 11) {
            val single = ad as? MediationSingleAd
            if (single == null || !single.isInstanceInUse()) {
                destroyAd()
                return false
            }
            if (DebugUnitLogger.isLoggable(this, Log.VERBOSE)) {
                DebugUnitLogger.log(this, "${single.sourceName}: Skipped as Single Ad in use", Log.VERBOSE)
            }
        } else if (isInUse()) {
            return true
        } else {
            val waitTime = request.timestamp
            // A timestamp of 0 means no penalty; e.g. a timestamp 4000 ms ahead skips and logs a
            // 4000 ms penalty.
            if (waitTime == 0L) return false
            val waitFor = waitTime - System.currentTimeMillis()
            if (waitFor <= 0) return false
            DebugUnitLogger.log(this, "Skipped with penalty $waitFor ms", Log.VERBOSE)
        }
        return true
    }

    override fun isAdCached(): Boolean {
        val ad = ad ?: return false
        // An ad counts as cached only while the unit is not in use and the ad itself has not
        // expired.
        return status < STATUS_IN_USE && !ad.isExpired()
    }

    open fun prepareToPresent(): MediationAd? {
        val ad = ad
        if (ad != null) {
            if (DebugUnitLogger.isLoggable(this, Log.VERBOSE)) {
                DebugUnitLogger.log(this, "${ad.sourceName}: Prepare Ad to present", Log.VERBOSE)
            }
        }
        // Single ads stay attached with status 11 so skipIfUnavailable can later check their
        // instance; other ads are detached and the unit returns to idle.
        if (ad is MediationSingleAd) {
            status = 11
        } else {
            status = STATUS_IDLE
            this.ad = null
        }
        error = null
        request.bidResponse = null
        return ad
    }

    open fun destroyAd() {
        ad?.let { ad ->
            val typeName = if (ad is MediationAdBid) "Bid" else "Ad"
            val message = "Destroy $typeName"
            if (DebugUnitLogger.isLoggable(this, Log.VERBOSE)) {
                DebugUnitLogger.log(this, "${ad.sourceName}: $message", Log.VERBOSE)
            }
            // The field is cleared before destroy() so that even a throwing destroy leaves no
            // reference to the old ad; the exception is only logged.
            this.ad = null
            try {
                ad.destroy()
            } catch (t: Throwable) {
                DebugUnitLogger.log(this, "On Destroy ad ${Log.getStackTraceString(t)}", Log.ERROR)
            }
        }
        status = STATUS_IDLE
        error = null
        // Resetting to idle and cancelling the request's pending job happen even when no ad was
        // held.
        request.cancelJob()
    }

    final override fun onAdLoadBegin(request: MediationAdUnitRequest, loader: MediationAdLoader?) {
        adLoader = loader
        if (loader is MediationSingleAdBase) {
            loader.internalAdExpired = false
        }
        // Status only rises here, so ignore mode (16) and a held single ad (11) are kept; only a
        // fresh request at exactly 10 cancels the request's previous job and reposts it through
        // CASHandler with 10000.
        if (status < STATUS_REQUEST) status = STATUS_REQUEST
        if (status == STATUS_REQUEST) {
            this.request.cancelJob()
            CASHandler.post(10000, this.request)
        }
    }

    override fun onAdLoadSuccess(request: MediationAdUnitRequest, ad: MediationAd) {
        applyError(null, false)
        // When the loader reports this object itself as the ad, no separate ad is stored.
        this.ad = if (ad === this) null else ad
        failCount = -1
        responseHandler.getHandlerRef<MediationUnit2>()?.setAdActive(this, true)
            ?: DebugUnitLogger.log(this, "Response Handler not set", Log.WARN)
    }

    final override fun onAdLoadFailure(request: MediationAdUnitRequest, adError: AdError) {
        // Error code 8 leaves the current ad in place; every other failure destroys it before the
        // error is recorded.
        if (adError.code != 8) {
            destroyAd()
        }
        applyError(adError, false)
        responseHandler.getHandlerRef<MediationUnit2>()?.setAdActive(this, false)
            ?: DebugUnitLogger.log(this, "Response Handler not set", Log.WARN)
    }

    final override fun toggleIgnoreMode() {
        // Leaving ignore mode also clears the retry timestamp, so the unit is eligible at once.
        if (status == 16) {
            status = STATUS_IDLE
            request.timestamp = 0
        } else {
            status = 16
        }
    }

    open fun getFloorPenaltySec(): Int {
        return (unit.network.getParameters() as AbstractMediationParameters)
            .getIntParameter("floor_penalty_sec", 30)
    }

    /**
     * Records the error and sets request.timestamp to the earliest retry time: 0 retries at once,
     * fixed codes get 10 s or 10 min, code 8 depends on connectivity, code 10 also queues an
     * AdResultTask, and immediate or LoadError failures wait 10 min.
     */
    fun applyError(adError: AdError?, immediate: Boolean) {
        error = adError
        // Ignore mode survives errors; any other status drops back to idle.
        if (status != 16) {
            status = STATUS_IDLE
        }
        request.timestamp = when {
            adError == null -> {
                failCount = -1
                0L
            }
            adError.code == 1 -> 0L
            adError.code == 2
                    || adError.code == 6 -> {
                System.currentTimeMillis() + 600000L
            }
            adError.code == 8 -> {
                System.currentTimeMillis() + if (SdkService.networkManager.isNetworkConnected)
                    600000L else 10000L
            }
            adError.code == 9 -> {
                System.currentTimeMillis() + 10000L
            }
            adError.code == 10 -> {
                CASHandler.work(
                    AdResultTask(
                        4,
                        request.casId,
                        request.format,
                        unit,
                        adError
                    )
                )
                System.currentTimeMillis() + 600000L
            }
            immediate || adError is LoadError -> {
                System.currentTimeMillis() + 600000L
            }
            else -> {
                // Other errors use a growing penalty: with the default 30 s, the first failure
                // sets 30 + 10 = 40 s, the next 40 + 13 = 53 s, up to 500 s; a configured 0
                // disables the penalty until a success resets it.
                if (failCount == -1) failCount = getFloorPenaltySec()
                if (failCount == 0) {
                    0L
                } else {
                    // Penalty grows by a third on each failure, capped at 500 seconds
                    failCount = min(failCount + failCount / 3, 500)
                    System.currentTimeMillis() + failCount * 1000L
                }
            }
        }
    }

    open fun destroy() {
        destroyAd()
    }

    companion object {
        private const val STATUS_IDLE = 2
        private const val STATUS_REQUEST = 10
        private const val STATUS_IN_USE = 10
    }

}
