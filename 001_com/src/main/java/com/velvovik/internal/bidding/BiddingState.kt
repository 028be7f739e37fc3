/*
 * Runs one bidding round over a fixed set of units and decides when the waterfall may start. The
 * constructor points each unit's handler reference weakly back to this state. run checks the
 * callback, load parameters, unit list and priority, and may defer through
 * AppServices.runWhenReady. It then reuses each usable cached bid or requests a new one under a
 * shared random auction id. The waterfall starts once no unit is at status 10. Later load results
 * reach setAdEnabled, while replaceAd and removeAd send loss notices to the other units.
 */
package com.velvovik.internal.bidding

import android.util.Log
import com.velvovik.internal.mediation.FormatListeners
import com.velvovik.internal.mediation.MediationAdRegistry
import com.velvovik.internal.mediation.MediationAdUnit
import com.velvovik.internal.services.AppServices
import com.velvovik.mediation.debug
import com.velvovik.mediation.isDebugLogEnabled
import com.velvovik.mediation.core.MediationBannerAdRequest
import com.velvovik.sdk.AdFormat
import com.velvovik.sdk.base.CASHandler
import java.lang.ref.WeakReference
import java.util.UUID

internal class BiddingState(
    val units: Array<BidAdBase>,
    var priority: Int
) : MediationAdRegistry, Runnable {

    var callback: FormatListeners? = null
    /**
     * isIdle reports busy while this is true, and every completing exit of run sets it back to
     * false.
     */
    var running = false

    init {
        units.forEach {
            it.handlerRef.ref = WeakReference(this)
        }
    }

    private fun finishWithWinner(listeners: FormatListeners, winner: MediationAdUnit) {
        listeners.applyRequestFloor(winner.request.floor)
        listeners.startWaterfall()
    }

    fun isIdle(): Boolean {
        if (running) return false

        for (adUnit in units) {
            if (adUnit.status == 10) {
                return false
            }
        }
        return true
    }

    /**
     * Ties go to the later unit, because a unit replaces the winner unless the winner's floor is
     * strictly higher. With floors 1.0, 1.5 and 1.5, the third unit wins.
     */
    fun findBestCached(): MediationAdUnit? {
        var winner: MediationAdUnit? = null
        units.forEach {
            if (it.isAdCached() && (winner == null || !(winner!!.request.floor > it.request.floor)))
                winner = it
        }
        return winner
    }

    override val logTag: String
        get() = (callback?.logTag ?: "Unlinked") + " > Bidding"

    override fun getAdAt(index: Int): MediationAdUnit = units[index]

    override fun getAdCount(): Int = units.size

    override fun run() {
        val listeners = callback ?: return

        val params = listeners.loadRequest
        // Each skip path still starts the waterfall, so the format is never left waiting on
        // bidding.
        if (params == null) {
            debug(this, "Skip with no load params", Log.DEBUG)
            running = false
            listeners.startWaterfall()
            return
        }
        if (units.isEmpty()) {
            debug(this, "Skip empty request", Log.VERBOSE)
            running = false
            listeners.startWaterfall()
            return
        }
        if (priority != listeners.priority) {
            debug(this, "Skip low priority request", Log.VERBOSE)
            running = false
            listeners.startWaterfall()
            return
        }

        // When the run is deferred, running and the units are left untouched, and the deferred
        // call repeats every check.
        if (params.unitId != "Core" && AppServices.runWhenReady(this)) {
            debug(this, "Flow was postponed", Log.VERBOSE)
            return
        }

        // Thin banner size is served by native ads only
        val forThinBanner = params is MediationBannerAdRequest
                && params.adSizeId == 3

        val auctionId = UUID.randomUUID().toString()

        for (it in units) {
            if (it.shouldSkipLoad()) continue

            if (forThinBanner && it.request.format != AdFormat.NATIVE) {
                debug(it, "Skip as not intended for Thin banner size", Log.DEBUG)
                continue
            }
            // A cached bid that fits the request is reported and raises the floor instead of being
            // bid again. One that no longer fits is destroyed and re-bid.
            if (it.isAdCached()) {
                if (params.canLoad(it.request)) {
                    val cachedAd = it.ad
                    if (cachedAd != null && isDebugLogEnabled(it, Log.DEBUG)) {
                        debug(
                            it,
                            cachedAd.sourceName + ": Cached Bid \$" +
                                    AppServices.decimalFormat.format(it.request.floor),
                            Log.DEBUG
                        )
                    }
                    listeners.sendUnitEvent(it, this)
                    listeners.applyRequestFloor(it.request.floor)
                    continue
                }

                debug(it, "The ad will be destroyed due to a change in the requested ad size.", Log.DEBUG)
                it.destroyAd()
            }

            // listeners.requestFloor may already have been raised by cached units earlier in this
            // loop.
            it.requestBid(params, auctionId, listeners.requestFloor)
            listeners.sendUnitEvent(it, this)
        }
        running = false
        // If any unit is still loading, setAdEnabled starts the waterfall later.
        if (!isIdle()) return
        listeners.startWaterfall()
    }

    /**
     * The second price is the highest of the replaced ad's floor and the other cached units'
     * floors. For example, an old floor of 1.0 and cached floors of 1.4 and 0.9 give 1.4 from the
     * first of those units. Each other cached unit gets a loss notice with reason 102.
     */
    override fun replaceAd(winner: MediationAdUnit, oldAd: MediationAdUnit?) {
        winner as BidAdBase

        var secondPrice = oldAd?.request?.floor ?: 0.0
        var winnerSourceId = oldAd?.ad?.sourceId ?: 33

        units.forEach {
            if (it === winner || !it.isAdCached()) return@forEach

            if (secondPrice < it.request.floor) {
                secondPrice = it.request.floor
                winnerSourceId = it.sourceId
            }
            it.noticeLoss(102, winner.request.floor, winner.sourceId)
        }

        winner.clearingSourceId = winnerSourceId
        winner.clearingPrice = secondPrice
    }

    override fun removeAd(task: MediationAdUnit) {
        val clearingPrice = task.request.floor
        val winnerId = task.sourceId
        // Each unit gets reason 103, including the task itself; BidRequest ignores a notice unless
        // it holds a bid ad.
        units.forEach {
            it.noticeLoss(103, clearingPrice, winnerId)
        }
    }

    override fun setAdEnabled(task: MediationAdUnit, enabled: Boolean) {
        val listeners = callback ?: return
        listeners.sendUnitEvent(task, this)
        listeners.applyRequestFloor(task.request.floor)
        if (!isIdle()) return

        // Posting defers starting the waterfall to a later handler turn instead of running it
        // inside this callback.
        CASHandler.post { finishWithWinner(listeners, task) }
    }
}
