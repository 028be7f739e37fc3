/*
 * Groups several bid units into one step of a format loader's flow, driven by `flowCallback`.
 * `run` checks the loader's state and either hands control straight back with `requestNext` or
 * runs one auction pass over the units. That pass reuses compatible cached bids and requests fresh
 * bids for the rest, all under one auction id. The `busy` flag and the per-unit status decide when
 * the loader may move on: `run` or `setAdActive` advances it once no unit has status 10.
 * `replaceAd` and `addAd` send loss notices to the other units when a winner is chosen.
 */
package com.velvovik.internal.bidding

import android.util.Log
import com.velvovik.internal.mediation.FormatLoader
import com.velvovik.internal.mediation.MediationAdBase2
import com.velvovik.internal.mediation.MediationUnit2
import com.velvovik.internal.services.SdkService
import com.velvovik.mediation.DebugUnitLogger
import com.velvovik.mediation.core.MediationBannerAdRequest
import com.velvovik.sdk.base.CASHandler
import java.lang.ref.WeakReference
import java.util.UUID

/**
 * `priority` is compared with the loader's priority in `run`; a mismatch skips the whole group.
 */
internal class BiddingAdUnit(@JvmField val units: Array<BidAdBase>,
                             @JvmField var priority: Int
) : MediationUnit2, Runnable {

    @JvmField
    var busy = false

    @JvmField
    var flowCallback: FormatLoader? = null

    /**
     * Each unit's response handler points back to this group through a weak reference, so the
     * units do not keep the group alive.
     */
    init {
        units.forEach {
            it.responseHandler.owner = WeakReference(this)
        }
    }

    override fun getAdCount() = units.size

    override fun getAd(i: Int) = units[i]

    /**
     * Returns the cached unit with the highest floor; on a tie the later unit wins because of the
     * negated comparison. Example: floors 1.0, 2.0, 2.0 give the third unit.
     */
    fun findBestCached(): MediationAdBase2? {
        var best: MediationAdBase2? = null
        for (task in units) {
            if (task.isAdCached && (best == null || !(best.request.floor > task.request.floor))) {
                best = task
            }
        }
        return best
    }

    /**
     * The group counts as ready only when it is not busy and no unit has status 10.
     */
    fun isReady(): Boolean {
        if (busy) return false
        for (ad in units) {
            if (ad.status == 10) {
                return false
            }
        }
        return true
    }

    override fun run() {
        // With no loader linked nothing happens, and `busy` is left unchanged.
        val loader = flowCallback ?: return
        val loadParams = loader.loadParams
        if (loadParams == null) {
            DebugUnitLogger.log(this, "Skipped with no load params", Log.DEBUG)
            busy = false
            loader.requestNext()
            return
        }
        if (units.isEmpty()) {
            DebugUnitLogger.log(this, "Skip empty request", Log.VERBOSE)
            busy = false
            loader.requestNext()
            return
        }
        if (priority != loader.priority) {
            DebugUnitLogger.log(this, "Skip low priority request", Log.VERBOSE)
            busy = false
            loader.requestNext()
            return
        }
        // Banner size id 3 is the THIN size
        if (loadParams is MediationBannerAdRequest
            && loadParams.adSizeId == 3
        ) {
            DebugUnitLogger.log(
                this,
                "Skipped with no support THIN size banner",
                Log.DEBUG
            )
            busy = false
            loader.requestNext()
            return
        }
        // For unit ids other than "Core", a true result from `runWhenReady` ends this pass without
        // clearing `busy` or calling `requestNext`.
        if (loadParams.unitId != "Core" && SdkService.runWhenReady(this)) {
            DebugUnitLogger.log(this, "Flow was postponed", Log.VERBOSE)
            return
        }

        // One random id is shared by every bid requested in this pass.
        val auctionId = UUID.randomUUID().toString()

        for (unit in units) {
            if (unit.skipIfUnavailable()) continue

            // A cached bid that still fits the request is reported to the loader and its floor
            // applied instead of requesting a new bid. A cached bid that no longer fits is reset
            // and then requested again below.
            if (unit.isAdCached) {
                if (loadParams.isRequestCompatible(unit.request)) {
                    unit.ad?.let {
                        if (DebugUnitLogger.isLoggable(unit, Log.DEBUG)) {
                            DebugUnitLogger.log(
                                unit, it.sourceName + ": Cached Bid $" +
                                        SdkService.revenueFormat.format(unit.request.floor),
                                Log.DEBUG
                            )
                        }
                    }
                    loader.notifyUnitEvent(unit, this)
                    loader.applyRequestFloor(unit.request.floor)
                    continue
                }
                DebugUnitLogger.log(
                    unit,
                    "The ad will be destroyed due to a change in the requested ad size.",
                    Log.DEBUG
                )
                unit.reset()
            }
            // `requestFloor` is read after any `applyRequestFloor` calls made for cached units
            // earlier in this loop.
            unit.requestBid(loadParams, auctionId, loader.requestFloor)
            loader.notifyUnitEvent(unit, this)
        }
        busy = false
        // If some unit still has status 10, the loader is not advanced here; `setAdActive` does
        // that later.
        if (isReady()) loader.requestNext()
    }

    /**
     * Finds the best losing price for the winner. It starts from the previous ad's floor and
     * source (0.0 and 33 when there is none) and raises it with any other cached unit's higher
     * floor. Each of those units is sent loss notice 102. Example: previous floor 1.2 and other
     * cached floors 1.5 and 0.9 give a clearing price of 1.5 with the 1.5 unit's source as
     * `lossReason`.
     */
    override fun replaceAd(winner: MediationAdBase2, previous: MediationAdBase2?) {
        winner as BidAdBase
        var price = previous?.request?.floor ?: 0.0
        var sourceId = previous?.ad?.sourceId ?: 33
        for (task in units) {
            if (task !== winner && task.isAdCached) {
                if (price < task.request.floor) {
                    sourceId = task.sourceId
                    price = task.request.floor
                }
                task.noticeLoss(
                    102,
                    winner.request.floor, winner.sourceId
                )
            }
        }
        winner.lossReason = sourceId
        winner.clearingPrice = price
    }

    /**
     * Sends loss notice 103 with the winner's price and source to every unit, without excluding
     * the winner itself.
     */
    override fun addAd(winner: MediationAdBase2) {
        val price = winner.request.floor
        val sourceId = winner.sourceId
        for (task in units) {
            task.noticeLoss(103, price, sourceId)
        }
    }

    override fun setAdActive(task: MediationAdBase2, active: Boolean) {
        val loader = flowCallback ?: return
        loader.notifyUnitEvent(task, this)
        loader.applyRequestFloor(task.request.floor)
        // `reportResult` is posted through `CASHandler` rather than called inline, and only once
        // the group is ready.
        if (isReady()) CASHandler.post(Runnable { reportResult(loader, task) })
    }

    /**
     * With no loader linked the tag reads "Unlinked > Bidding".
     */
    override val logTag: String
        get() = (flowCallback?.logTag ?: "Unlinked") + " > Bidding"

    companion object {
        @JvmStatic
        fun reportResult(loader: FormatLoader, task: MediationAdBase2) {
            loader.applyRequestFloor(task.request.floor)
            loader.requestNext()
        }
    }
}
