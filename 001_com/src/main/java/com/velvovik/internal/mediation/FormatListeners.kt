/*
 * Coordinates one ad format's load across a bidding state and a waterfall, then picks a winner
 * between them. loadAd stores the request and floor and calls startRequest, which posts the
 * waterfall and bidding runs on CASHandler. Each side calls completeLoad when it finishes, and
 * completeLoad does nothing until both sides are idle. It then compares the best bid against the
 * first cached waterfall unit by floor. If no ad is found, it lowers priority and restarts, or
 * fails with the highest error code. If an ad is found, it hands the ad to the request.
 * requestFloor is shared by both sides, only ever rises during a load, and is reset after each
 * completion.
 */
package com.velvovik.internal.mediation

import android.util.Log
import com.velvovik.internal.CallbackRef
import com.velvovik.internal.bidding.BiddingState
import com.velvovik.internal.content.AdLoadRequest
import com.velvovik.internal.services.AppServices
import com.velvovik.mediation.DebugUnit
import com.velvovik.mediation.debug
import com.velvovik.mediation.isDebugLogEnabled
import com.velvovik.mediation.api.MediationInternalEventHandler
import com.velvovik.mediation.core.MediationAdLoaderWork
import com.velvovik.mediation.core.MediationAdUnitRequest
import com.velvovik.sdk.AdFormat
import com.velvovik.sdk.base.CASHandler
import com.cleversolutions.ads.AdError

internal class FormatListeners(
    @JvmField val format: AdFormat,
    @JvmField val bidding: BiddingState,
    @JvmField val waterfall: BidAdapters,
    @JvmField var priority: Int,
    @JvmField val useWaterfall: Boolean
) : DebugUnit, MediationAdLoaderWork {

    /**
     * Raised only through applyRequestFloor and reset to 0 in completeLoad. The waterfall reads it
     * to cut off cheaper units.
     */
    @JvmField
    var requestFloor = 0.0

    override val logTag: String
        get() = loadRequest?.logTag ?: format.label

    @JvmField
    val handlerHolder = CallbackRef<MediationInternalEventHandler>(null)
    @JvmField
    var loadRequest: AdLoadRequest? = null
    @JvmField
    var biddingOnly = false

    fun sendUnitEvent(unit: MediationAdUnit, handler: MediationAdRegistry) {
        // If no handler is registered, the unit event is dropped.
        val event = handlerHolder.ref?.get() ?: return
        // Event source: 2 for the waterfall, 1 for bidding
        event.onEvent(
            unit,
            if (handler is BidAdapters) 2
            else 1
        )
    }

    fun applyRequestFloor(floor: Double) {
        // The floor only rises, e.g. floors of 1.2 and then 0.8 leave 1.2.
        if (requestFloor < floor) {
            requestFloor = floor
            debug("Apply request floor $floor", 2)
        }
    }

    override fun loadAd(request: MediationAdUnitRequest) {
        val adRequest = request as AdLoadRequest
        applyRequestFloor(adRequest.floor)
        // Bidding-only mode needs at least one bidding unit and the parameter to be present; its
        // value is not checked.
        biddingOnly =
            bidding.units.isNotEmpty()
                    && request.getParameter("cas_mediation_bid_only") != null
        if (biddingOnly) {
            debug("Request use Bidding Only mode", 3)
        }
        // The request must be stored first, because startRequest returns without it.
        loadRequest = adRequest
        startRequest()
    }

    fun startRequest() {
        if (loadRequest == null) return

        when {
            // In bidding-only mode both priorities drop to 0, so decreasePriority later returns
            // false and a failed load is not retried.
            priority <= 0 -> Unit
            biddingOnly -> {
                bidding.priority = 0
                priority = 0
            }

            else -> debug("Begin request with priority $priority", 2)
        }
        // Floors of ads already cached raise the request floor first, so new loads have to beat
        // them.
        bidding.findBestCached()?.let { applyRequestFloor(it.request.floor) }

        if (!biddingOnly) {
            waterfall.findCachedUnit()?.let { applyRequestFloor(it.request.floor) }

            if (useWaterfall) {
                val ws = waterfall
                ws.controller = this
                // The cursor is reset only when the waterfall is idle, and a running pass keeps
                // its position. A winIndex of -1 gives -1 / 2 = 0, the top of the array.
                if (ws.unitIndex >= ws.units.size) {
                    ws.unitIndex = ws.winIndex / 2
                    ws.debug("Begin request from place ${ws.unitIndex}", 2)
                }
                CASHandler.post(ws)
            }
        }

        bidding.callback = this
        // Bidding is posted only when idle. A bidding run already in progress keeps going and
        // reports to the new callback.
        if (bidding.isIdle()) {
            bidding.debug("Begin request", 2)
            bidding.running = true
            CASHandler.post(bidding)
        }
    }

    fun startWaterfall() {
        // In bidding-only mode, or when startRequest already posted the waterfall, this only tries
        // to complete. Otherwise it starts a pass the same way startRequest does.
        if (biddingOnly || useWaterfall) {
            completeLoad()
            return
        }
        val ws = waterfall
        ws.controller = this
        if (ws.unitIndex >= ws.units.size) {
            ws.unitIndex = ws.winIndex / 2
            ws.debug("Begin request from place ${ws.unitIndex}", 2)
        }
        CASHandler.post(ws)
    }

    fun completeLoad() {
        // Whichever side finishes last is the one that gets past these checks and produces the
        // result.
        if (!bidding.isIdle()) {
            bidding.debug("Waiting for completion", 3)
            return
        }
        if (!biddingOnly) {
            if (waterfall.unitIndex < waterfall.units.size) {
                waterfall.debug("Waiting for completion", 3)
                return
            }
        }
        val req = loadRequest
        // With no request or no load callback, the request is dropped and notified with a null
        // result.
        if (req == null || req.loadCallback == null) {
            debug("Ad Container is not exist", 3)
            loadRequest = null
            req?.notifyLoadResult(null, null)
            return
        }
        var ad: MediationAdUnit?
        var loseTask: MediationAdUnit?
        var resultStatus: MediationAdRegistry
        var loseStatus: MediationAdRegistry
        val bestBid = bidding.findBestCached()
        val wfd = if (biddingOnly) null else waterfall.findCachedUnit()
        // A tie goes to bidding, e.g. a bid at 1.0 beats a waterfall unit at 1.0.
        if (bestBid != null && (wfd == null || bestBid.request.floor >= wfd.request.floor)) {
            resultStatus = bidding
            loseStatus = waterfall
            loseTask = wfd
            ad = bestBid
        } else {
            resultStatus = waterfall
            loseStatus = bidding
            loseTask = bestBid
            ad = wfd
        }
        requestFloor = 0.0
        if (ad == null) {
            // Picks the highest error code across all units on both sides, starting from code 0.
            var bestError = AdError(0)
            for (unit in bidding.units) {
                val error = unit.error
                if (error != null && bestError.code < error.code) {
                    bestError = error
                }
            }
            for (unit in waterfall.units) {
                val error = unit.error
                if (error != null && bestError.code < error.code) {
                    bestError = error
                }
            }
            // While priority is above 0, it is lowered and the whole request is retried, e.g.
            // priority 3 fails and retries at 2.
            if (decreasePriority(false)) {
                startRequest()
                return
            }
            if (isDebugLogEnabled(3)) {
                debug("Ads status: $bestError", 3)
            }
            loadRequest = null
            req.onFailure(bestError)
        } else {
            debug("Ads status: Loaded", 3)
            // Any success drops priority to 0, so later loads start with every unit eligible.
            decreasePriority(true)
            val loadedAd = ad.takeAd()
            // If the winner gives back no ad, completeLoad runs again to choose from whatever is
            // still cached.
            if (loadedAd == null) {
                debug("Win unit return null from free ad", 6)
                completeLoad()
                return
            }

            if (loseTask != null) {
                val loseAd = loseTask.ad
                if (loseAd != null && loseStatus.isDebugLogEnabled(3)) {
                    loseStatus.debug(
                        "${loseAd.sourceName}: Loss with $${AppServices.decimalFormat.format(loseTask.request.floor)}",
                        3
                    )
                }
                // removeAd receives the winning unit, not the losing one.
                loseStatus.removeAd(ad)
            }
            if (resultStatus.isDebugLogEnabled(3)) {
                resultStatus.debug(
                    "${loadedAd.sourceName}: Won with $${AppServices.decimalFormat.format(loadedAd.costPerMille)}",
                    3
                )
            }
            resultStatus.replaceAd(ad, loseTask)
            // The request is cleared before the callback runs, so a load started inside the
            // callback sees no pending request.
            loadRequest = null
            try {
                req.onContentLoaded(loadedAd, ad.request)
            } catch (e: AssertionError) {
                throw e
            } catch (t: Throwable) {
                debug("On Load success callback failed ${Log.getStackTraceString(t)}", 6)
            }
        }
    }

    /**
     * Every unit from the given network is destroyed, given the error, and reported to the
     * handler.
     */
    fun penalizeUnits(registry: MediationAdRegistry, network: Int, e: AdError) {
        val count = registry.getAdCount()
        for (i in 0 until count) {
            val unit = registry.getAdAt(i)
            if (unit.networkData.source.id == network) {
                unit.destroyAd()
                unit.applyError(e, true)
                sendUnitEvent(unit, registry)
                unit.debug("Ad Unit get penalty with error: $e", 5)
            }
        }
    }

    /**
     * A reset or a priority of 100 goes straight to 0, and other values drop by 1, e.g. 3 becomes
     * 2. At 0 or below it returns false. Reaching 0 also restarts waterfall tracking from the top
     * and zeroes the bidding priority.
     */
    fun decreasePriority(reset: Boolean): Boolean {
        val current = priority
        return if (current > 0) {
            priority = if (reset || current == 100) 0 else current - 1
            if (priority == 0) {
                if (waterfall.winIndex >= 0) {
                    waterfall.winIndex = 0
                }
                bidding.priority = 0
            }
            true
        } else {
            false
        }
    }

}
