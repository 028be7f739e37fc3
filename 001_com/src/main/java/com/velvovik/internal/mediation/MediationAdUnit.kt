/*
 * Tracks one network's ad slot for a single load request: the loaded ad, a status code, the last
 * error and a penalty deadline kept in request.startTime. The loader callbacks onAdLoadBegin,
 * onAdLoadSuccess and onAdLoadFailure update that state and then report to the MediationAdRegistry
 * in handlerRef through setAdEnabled. shouldSkipLoad consults the status and the deadline before a
 * new load. takeAd hands the ad out, destroyAd releases it and returns the unit to idle, and
 * applyError chooses the penalty from the error code.
 */
package com.velvovik.internal.mediation

import android.util.Log
import com.velvovik.internal.CallbackRef
import com.velvovik.internal.content.AdErrorWithCause
import com.velvovik.internal.content.AdLoadRequest
import com.velvovik.internal.content.ConfigParams
import com.velvovik.internal.services.AdResultTask
import com.velvovik.internal.services.AppServices
import com.velvovik.mediation.MediationInfo
import com.velvovik.mediation.api.MediationAdLoadCallback
import com.velvovik.mediation.api.MediationInternalEventUnit
import com.velvovik.mediation.core.MediationAd
import com.velvovik.mediation.core.MediationAdBid
import com.velvovik.mediation.core.MediationAdLoader
import com.velvovik.mediation.core.MediationAdUnitRequest
import com.velvovik.mediation.core.MediationSingleAd
import com.velvovik.mediation.core.MediationSingleAdBase
import com.velvovik.mediation.debug
import com.velvovik.mediation.isDebugLogEnabled
import com.velvovik.sdk.base.CASHandler
import com.cleversolutions.ads.AdError
import kotlin.math.min

internal open class MediationAdUnit(
    val networkData: MediationData,
    val request: AdLoadRequest
) : MediationInternalEventUnit, MediationAdLoadCallback {

    /**
     * Assigned only in onAdLoadBegin.
     */
    protected var adLoader: MediationAdLoader? = null
        private set
    /**
     * Null when nothing is loaded; onAdLoadSuccess stores null when the loaded ad is this unit
     * itself.
     */
    var ad: MediationAd? = null

    /**
     * When this yields no registry, load results are only logged at level 5, and logTag shows
     * "Unlinked".
     */
    val handlerRef = CallbackRef<MediationAdRegistry>(null)

    /**
     * -1 means no growing penalty has started; a success or applyError(null) resets it.
     */
    private var penaltySec = -1

    // 1 on creation, 2 idle, 10 and above busy (10 loading, 11 single ad prepared, 16 ignored)
    final override var status: Int = 1
    final override var error: AdError? = null

    // The source name follows the loaded ad, assignments are ignored
    final override var sourceName: String
        get() = ad?.sourceName ?: networkData.net
        set(value) {}

    /**
     * Backed by request.floor, so a change here is visible through the request as well.
     */
    final override var costPerMille: Double
        get() = request.floor
        set(value) {
            request.floor = value
        }

    final override val networkInfo: MediationInfo
        get() = networkData

    final override val versionInfo: String
        get() = networkData.source.getAdapter(true).getAdapterVersion()

    /**
     * Assignments are dropped while no ad is loaded.
     */
    var sourceId: Int
        get() {
            return ad?.sourceId ?: networkData.source.id
        }
        set(value) {
            ad?.sourceId = value
        }

    /**
     * Built as "<registry tag> > <identifier>", for example "Unlinked > id" when no registry is
     * linked.
     */
    final override val logTag: String
        get() {
            val handler = handlerRef.ref?.get()
            val id = networkData.identifier
            return StringBuilder()
                .append(handler?.logTag ?: "Unlinked")
                .append(" > ").append(id).toString()
        }

    override val revenuePrecision: Int
        get() = 2

    /**
     * Counts statuses 10, 11 and 16 as busy.
     */
    fun isBusy() = status >= 10

    fun shouldSkipLoad(): Boolean {
        // Status 11 is checked before isBusy because it would otherwise count as busy. A single ad
        // that is no longer in use is destroyed, which sets status 2 and allows the load.
        if (status == 11) {
            val singleAd = ad as? MediationSingleAd
            if (singleAd != null && singleAd.isInstanceInUse()) {
                if (isDebugLogEnabled(2)) {
                    debug(singleAd.sourceName + ": Skipped as Single Ad in use", 2)
                }
                return true
            }
            destroyAd()
            return false
        }
        if (isBusy()) return true
        // request.startTime holds the penalty deadline in epoch milliseconds, with 0 meaning no
        // penalty; a deadline 5000 ms ahead skips the load and logs "Skipped with penalty 5000
        // ms".
        val penaltyUntil = request.startTime
        if (penaltyUntil == 0L) return false

        val remainingPenaltyMs = penaltyUntil - System.currentTimeMillis()
        if (remainingPenaltyMs > 0) {
            val stringBuilder = StringBuilder()
            stringBuilder.append("Skipped with penalty ")
            stringBuilder.append(remainingPenaltyMs)
            stringBuilder.append(" ms")
            debug(stringBuilder.toString(), 2)
            return true
        }

        return false
    }

    override fun isAdCached(): Boolean {
        // Also false for a single ad that has been handed out, since status 11 counts as busy.
        if (isBusy()) return false
        val adResponse = ad ?: return false
        if (adResponse.isExpired) {
            return false
        }
        return true
    }

    open fun takeAd(): MediationAd? {
        val ad = ad
        ad?.let {
            if (isDebugLogEnabled(2)) {
                debug(it.sourceName + ": Prepare Ad to present", 2)
            }
        }
        // Single ads stay referenced under status 11 so that shouldSkipLoad can check whether they
        // are still in use. Other ads are released and the unit goes idle; with no ad loaded it
        // returns null and still resets the status to 2.
        if (ad is MediationSingleAd) {
            status = 11
        } else {
            this.ad = null
            status = 2
        }
        error = null
        request.bidResponse = null
        return ad
    }

    open fun destroyAd() {
        val adResponse = ad
        adResponse?.let {
            val type = if (it is MediationAdBid) "Bid" else "Ad"
            if (isDebugLogEnabled(2)) {
                debug(it.sourceName + ": Destroy $type", 2)
            }
            // The reference is cleared before destroy is called, so the unit is left empty even if
            // destroy throws. AssertionError is rethrown, and other failures are only logged at
            // level 6.
            ad = null
            try {
                it.destroy()
            } catch (e: AssertionError) {
                throw e
            } catch (e: Throwable) {
                debug("On Destroy ad " + Log.getStackTraceString(e), 6)
            }
        }
        // These resets run even when no ad was loaded.
        status = 2
        error = null
        request.cancelJob()
    }

    final override fun onAdLoadBegin(request: MediationAdUnitRequest, adLoader: MediationAdLoader?) {
        this.adLoader = adLoader
        // Clears the expired flag for single-ad loaders before the new load.
        if (adLoader is MediationSingleAdBase) {
            adLoader.internalAdExpired = false
        }

        // A timeout is armed only for status 10, after floor_timeout seconds (default 10, so 10000
        // ms). The previous job is cancelled first so that only one timeout is pending.
        if (status == 10) {
            val timeoutMillis = networkData.source.config
                .getIntParameter("floor_timeout", 10) * 1000
            this.request.cancelJob()
            CASHandler.post(timeoutMillis, this.request)
        }
    }

    override fun onAdLoadSuccess(
        request: MediationAdUnitRequest,
        ad: MediationAd
    ) {
        // Clears the error and the penalty, and makes the unit idle unless it is ignored.
        applyError(null, false)
        this.ad = if (ad !== this) ad else null
        penaltySec = -1

        val handler = handlerRef.ref?.get()
        if (handler == null) {
            debug("Response Handler not set", 5)
            return
        }
        handler.setAdEnabled(this, true)
    }

    final override fun onAdLoadFailure(request: MediationAdUnitRequest, adError: AdError) {
        // Error code 8 keeps the current ad; any other code destroys it before the penalty is
        // applied.
        if (adError.code != 8) {
            destroyAd()
        }
        applyError(adError, false)

        val handler = handlerRef.ref?.get()
        if (handler == null) {
            debug("Response Handler not set", 5)
            return
        }
        handler.setAdEnabled(this, false)
    }

    final override fun toggleIgnoreMode() {
        if (status == 16) {
            status = 2
            // Leaving ignore mode clears the penalty deadline, but entering it leaves the deadline
            // as it is.
            request.startTime = 0
        } else {
            status = 16
        }
    }

    /**
     * Reads floor_penalty_sec from the source config, defaulting to 30.
     */
    open fun getFloorPenaltySec(): Int = networkData.source.config
        .getIntParameter("floor_penalty_sec", 30)

    fun applyError(adError: AdError?, immediate: Boolean) {
        val agentStatus = request

        error = adError
        // Ignore mode (16) survives an error; every other status becomes idle.
        if (status != 16) {
            status = 2
        }
        if (adError == null) {
            agentStatus.startTime = 0
            penaltySec = -1
            return
        }
        // Code 1 sets no deadline. Codes 2, 6 and 10 wait 10 minutes, and code 10 also posts an
        // AdResultTask. Code 9 waits 10 seconds, and code 8 waits 10 seconds, or 10 minutes in
        // debug mode.
        val abnormalLimitTimestamp = when (adError.code) {
            1 -> 0L

            2,
            6 -> System.currentTimeMillis() + 10 * 60_000

            8 -> System.currentTimeMillis() + if (AppServices.isDebugMode()) {
                10 * 60_000
            } else {
                10_000
            }

            9 -> System.currentTimeMillis() + 10_000

            10 -> {
                val notify = AdResultTask(4,
                    agentStatus.casId, agentStatus.format,
                    networkData, adError)
                CASHandler.work(notify)
                System.currentTimeMillis() + 10 * 60_000
            }

            else -> {
                // Immediate errors and AdErrorWithCause get the flat 10 minutes instead of the
                // growing penalty.
                if (immediate || adError is AdErrorWithCause) {
                    System.currentTimeMillis() + 10 * 60_000
                } else {
                    // Increase the penalty by a third after every failed attempt, up to 500 seconds
                    if (penaltySec == -1) {
                        penaltySec = getFloorPenaltySec()
                    }
                    if (penaltySec == 0) {
                        0L
                    } else {
                        // The first failure already applies the increase: with the default of 30
                        // the waits are 40, 53, 70 and so on seconds, capped at 500. A configured
                        // 0 never penalizes, and a base of 2 stays at 2 because 2 / 3 is 0 in
                        // integer division.
                        penaltySec = min(penaltySec + penaltySec / 3, 500)
                        System.currentTimeMillis() + penaltySec * 1000L
                    }
                }
            }
        }

        agentStatus.startTime = abnormalLimitTimestamp
    }

    /**
     * Same as destroyAd here; subclasses can extend it.
     */
    open fun destroy() {
        destroyAd()
    }
}
