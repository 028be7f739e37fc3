/*
 * Runs one ad load for a format across a bidding unit and a Waterfall, and picks the better
 * result. loadAd stores the request and calls startRequest, which sets itself as controller on
 * both units and posts them to CASHandler. Those units call back into completeRequest, either
 * directly or through requestNext, and it waits until both have finished. It then compares floors
 * and hands the winner to the request's callback, or lowers priority and retries. requestFloor
 * only rises during a round and is reset when the round ends. priority limits which network tiers
 * the Waterfall may try.
 */
package com.velvovik.internal.mediation

import android.util.Log
import com.velvovik.internal.AdapterHolder
import com.velvovik.internal.bidding.BiddingAdUnit
import com.velvovik.internal.content.AdContentRequest
import com.velvovik.internal.services.SdkService
import com.velvovik.mediation.DebugUnit
import com.velvovik.mediation.isLoggable
import com.velvovik.mediation.log
import com.velvovik.mediation.api.MediationInternalEventHandler
import com.velvovik.mediation.core.MediationAdLoaderWork
import com.velvovik.mediation.core.MediationAdUnitRequest
import com.velvovik.sdk.AdFormat
import com.velvovik.sdk.base.CASHandler
import com.cleversolutions.ads.AdError

@Suppress("PropertyName")
internal class FormatLoader(
    @JvmField val format: AdFormat,
    @JvmField val bidding: BiddingAdUnit,
    @JvmField val waterfall: Waterfall,
    @JvmField var priority: Int,
    @JvmField val hasWaterfallFallback: Boolean
) : DebugUnit, MediationAdLoaderWork {

    /**
     * The event handler is looked up on each notification, and events are dropped when none is
     * set.
     */
    @JvmField
    val eventRef = AdapterHolder(null)
    @JvmField
    var requestFloor = 0.0

    @JvmField
    var loadParams: AdContentRequest? = null
    @JvmField
    var biddingOnly = false

    override val logTag: String
        get() = loadParams?.logTag ?: format.label

    fun notifyUnitEvent(unit: MediationAdBase, handler: MediationUnit) {
        // With no handler set, nothing is reported and the method returns.
        val eventHandler = (eventRef.handler?.get() as MediationInternalEventHandler?)
            ?: return

        // Waterfall units report event 2, other units report event 1
        val eventID = if (handler is Waterfall) 2
            else 1

        eventHandler.onEvent(unit, eventID)
    }

    fun applyRequestFloor(floor: Double) {
        // The floor only ever rises, e.g. a current 1.5 with an incoming 1.2 stays 1.5.
        if (requestFloor < floor) {
            requestFloor = floor
            log("Apply request floor $floor", Log.VERBOSE)
        }
    }

    override fun loadAd(request: MediationAdUnitRequest) {
        // Any other request type throws ClassCastException here.
        request as AdContentRequest
        applyRequestFloor(request.floor)

        // Bidding-only mode needs at least one bidding unit and the parameter to be present. Its
        // value is not checked.
        biddingOnly = bidding.units.isNotEmpty() && request.getParameter("cas_mediation_bid_only") != null
        if (biddingOnly) {
            log("Request use Bidding Only mode", Log.DEBUG)
        }

        // Set only after the floor and mode are applied. startRequest does nothing while this is
        // null.
        loadParams = request

        startRequest()
    }

    fun startRequest() {
        if (loadParams == null) return

        if (priority > 0) {
            // In bidding-only mode the priority tiers are dropped to 0 on both this loader and the
            // bidding unit.
            if (biddingOnly) {
                bidding.priority = 0
                priority = 0
            } else {
                log("Begin request with priority $priority", Log.VERBOSE)
            }
        }

        // A cached bid raises requestFloor, so Waterfall.run stops at units whose floor is below
        // it.
        bidding.findBestCached()?.let { applyRequestFloor(it.request.floor) }

        if (!biddingOnly) {
            waterfall.findCachedUnit()?.let {
                applyRequestFloor(it.request.floor)
            }
            // With a fallback, the waterfall runs alongside bidding. Without one, requestNext
            // starts it later.
            if (hasWaterfallFallback) {
                waterfall.controller = this
                // A finished waterfall resumes from half of the last winner position
                if (waterfall.currentIndex >= waterfall.units.size) {
                    // Resume point example: winnerIndex 5 gives 2, and a disabled winnerIndex of
                    // -1 gives -1 / 2 = 0.
                    waterfall.currentIndex = waterfall.winnerIndex / 2
                    waterfall.log("Begin request from place ${waterfall.currentIndex}", Log.VERBOSE)
                }
                CASHandler.post(waterfall)
            }
        }

        bidding.controller = this
        // Bidding is posted only when isReady, and isLoading is set before the post.
        if (bidding.isReady()) {
            bidding.log("Begin request", Log.VERBOSE)
            bidding.isLoading = true
            CASHandler.post(bidding)
        }
    }

    fun requestNext() {
        // Here the waterfall is either already running or not used, so the round can finish.
        // Otherwise the waterfall is started only now, after bidding.
        if (biddingOnly || hasWaterfallFallback) {
            completeRequest()
        } else {
            waterfall.controller = this
            // A finished waterfall resumes from half of the last winner position
            if (waterfall.currentIndex >= waterfall.units.size) {
                waterfall.currentIndex = waterfall.winnerIndex / 2
                waterfall.log("Begin request from place ${waterfall.currentIndex}", Log.VERBOSE)
            }
            CASHandler.post(waterfall)
        }
    }

    fun completeRequest() {
        // Both guards return early. Whichever unit finishes last calls this again and gets past
        // them.
        if (!bidding.isReady()) {
            bidding.log("Waiting for completion", Log.DEBUG)
            return
        }

        if (!biddingOnly && waterfall.currentIndex < waterfall.units.size) {
            waterfall.log("Waiting for completion", Log.DEBUG)
            return
        }

        val params = loadParams
        // With no callback to deliver to, the request is dropped and reportError(null) is called
        // on it.
        if (params?.loadCallback == null) {
            log("Ad Container is not exist", Log.DEBUG)
            loadParams = null
            params?.reportError(null)
            return
        }

        val biddingUnit = bidding.findBestCached()
        val waterfallUnit = if (biddingOnly) null else waterfall.findCachedUnit()

        // The waterfall wins when there is no bid, or when both exist and the bid floor is
        // strictly lower. Equal floors (2.0 vs 2.0) go to bidding. With neither present, wonUnit
        // is null.
        val waterfallWins =
            biddingUnit == null || waterfallUnit != null && biddingUnit.request.floor < waterfallUnit.request.floor

        // These pairs are the containers that lost and won. wonUnit and lostUnit below are the ad
        // units inside them.
        val (justLostUnit: MediationUnit, justWonUnit: MediationUnit) =
            if (waterfallWins)
                bidding to waterfall
            else waterfall to bidding

        val (wonUnit, lostUnit) =
            if (waterfallWins)
                waterfallUnit to biddingUnit
            else biddingUnit to waterfallUnit

        // Reset before a possible restart, so a retry does not inherit this round's floor.
        requestFloor = 0.0

        if (wonUnit == null) {
            // The reported error is the one with the highest code among all units of both
            // containers.
            var error = AdError(0)
            for (unit in bidding.units) {
                unit.error?.let {
                    if (error.code < it.code) {
                        error = it
                    }
                }
            }
            for (unit in waterfall.units) {
                unit.error?.let {
                    if (error.code < it.code) {
                        error = it
                    }
                }
            }
            // While priority is positive, a failed round retries the next tier instead of failing.
            if (decrementPriority(false)) {
                startRequest()
            } else {
                if (isLoggable(Log.DEBUG)) {
                    log("Ads status: $error", Log.DEBUG)
                }
                loadParams?.let {
                    loadParams = null
                    it.onFailure(error)
                }
            }
            return
        }

        log("Ads status: Loaded", Log.DEBUG)
        // A success drops priority to 0.
        decrementPriority(true)

        val winAd = wonUnit.prepareToPresent()
        // Calls itself again so the next best cached unit can be tried.
        if (winAd == null) {
            log("Win unit return null from free ad", Log.ERROR)
            completeRequest()
            return
        }
        if (lostUnit != null) {
            lostUnit.ad?.let {
                if (justLostUnit.isLoggable(Log.DEBUG)) {
                    justLostUnit.log(
                        it.getSourceName() + ": Loss with \$" + SdkService.revenueFormat.format(lostUnit.request.floor),
                        Log.DEBUG
                    )
                }
            }
            // The losing container gets the winner through addAd. Waterfall.addAd does nothing, so
            // only a losing bidding container records it.
            justLostUnit.addAd(wonUnit)
        }

        if (justWonUnit.isLoggable(Log.DEBUG)) {
            justWonUnit.log(
                winAd.getSourceName() + ": Won with \$" + SdkService.revenueFormat.format(winAd.getCostPerMille()),
                Log.DEBUG
            )
        }

        justWonUnit.replaceAd(wonUnit, lostUnit)

        // Cleared before the callback, so a load started from inside it keeps its own params.
        // Exceptions thrown by the callback are logged and not rethrown.
        loadParams = null
        try {
            params.onAdLoaded(winAd, wonUnit.request)
        } catch (e: Throwable) {
            log("On Load success callback failed " + Log.getStackTraceString(e), Log.ERROR)
        }
    }

    fun penalizeUnits(unit: MediationUnit, priority: Int, error: AdError?) {
        // Every ad whose loader has exactly this priority is destroyed, marked with the error and
        // reported as an event.
        for (index in 0 until unit.getAdCount()) {
            val mx = unit.getAd(index)
            val adLoader = mx.networkData.adLoader
            if (adLoader.priority == priority) {
                mx.destroyAd()
                mx.applyError(error, true)
                notifyUnitEvent(mx, unit)
                mx.log("Ad Unit get penalty with error: $error", Log.WARN)
            }
        }
    }

    fun decrementPriority(lastPriority: Boolean): Boolean {
        if (priority <= 0) return false

        // Failure example: priority 3 becomes 2, while 100 goes straight to 0. Any success goes to
        // 0.
        priority = if (lastPriority || priority == 100) 0 else priority - 1

        if (priority == 0) {
            // A winnerIndex of -1 stays -1, so winner tracking remains off.
            if (waterfall.winnerIndex >= 0) {
                waterfall.winnerIndex = 0
            }
            bidding.priority = 0
        }

        // True means priority was positive and has been lowered.
        return true
    }
}
