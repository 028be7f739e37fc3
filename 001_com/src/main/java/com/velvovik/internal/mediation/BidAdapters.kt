/*
 * Runs a waterfall over a fixed array of ad units, one step per run() posted on CASHandler.
 * unitIndex is the cursor, and a value of units.size means no pass is running. run() skips
 * ineligible units, stops at a cached unit that fits the request, or starts one unit loading and
 * returns until setAdEnabled reports the result and posts run() again. The controller supplies the
 * request, priority and floor and receives unit events. When a pass ends, startLoad parks the
 * cursor and calls controller.completeLoad.
 */
package com.velvovik.internal.mediation

import com.velvovik.internal.services.AppServices
import com.velvovik.mediation.debug
import com.velvovik.mediation.isDebugLogEnabled
import com.velvovik.mediation.core.MediationAdBid
import com.velvovik.sdk.base.CASHandler
import com.cleversolutions.ads.AdError
import java.lang.ref.WeakReference

internal class BidAdapters(
    @JvmField val units: Array<MediationAdUnit>,
    useWinIndex: Boolean
) : Runnable, MediationAdRegistry {

    override val logTag: String
        get() = "${controller?.logTag ?: "Unlinked"} > Waterfall"

    /**
     * Starting at units.size makes a new waterfall count as idle. FormatListeners checks this
     * before choosing a start position.
     */
    @JvmField var unitIndex = units.size
    /**
     * A value of -1 turns tracking off. Otherwise this holds the index of the last cached unit
     * chosen, and FormatListeners resumes at winIndex / 2, e.g. a winner at 5 gives a start at 2.
     */
    @JvmField var winIndex = if (useWinIndex) 0 else -1
    @JvmField var controller: FormatListeners? = null

    init {
        for (unit in units) {
            // Each unit gets a weak back-reference, so the units do not keep this waterfall
            // reachable.
            unit.handlerRef.ref = WeakReference(this)
        }
    }

    override fun getAdCount(): Int = units.size
    /**
     * replaceAd and removeAd do nothing, so the units stay in place after a win or loss.
     */
    override fun replaceAd(winner: MediationAdUnit, ad: MediationAdUnit?) = Unit
    override fun removeAd(winner: MediationAdUnit) = Unit
    override fun getAdAt(index: Int): MediationAdUnit = units[index]

    override fun run() {
        val controller = controller ?: return
        val loadRequest = controller.loadRequest
        // With no request, nothing is loaded and the pass ends at once, which lets the controller
        // finish.
        if (loadRequest == null) {
            debug("Skipped with no load params", 3)
            startLoad(controller)
            return
        }
        // Requests with unit ID "Core" skip the readiness wait. When runWhenReady returns true,
        // this run is deferred and the cursor stays where it is.
        if (loadRequest.unitId != "Core") {
            if (AppServices.runWhenReady(this)) {
                debug("Request was postponed", 2)
                return
            }
        }
        while (unitIndex < units.size) {
            val task = units[unitIndex]
            // Units below the controller's current priority are skipped. Lowering the priority on
            // a retry makes more units eligible.
            if (task.networkData.priority < controller.priority) {
                unitIndex++
                continue
            }

            val floor = controller.requestFloor
            // Once a floor is set, the first unit priced under it ends the pass, e.g. a floor of
            // 2.0 against a unit floor of 1.5 stops here even if later units are higher.
            if (floor > 0.0 && task.request.floor < floor) {
                debug("Skipped with floor $floor", 3)
                break
            }

            // Status 10 marks a unit that is currently loading
            if (task.status == 10) {
                // Returning leaves the cursor on the loading unit; setAdEnabled moves it on when
                // that load ends.
                return
            }
            if (task.shouldSkipLoad()) {
                unitIndex++
                continue
            }
            if (task.isAdCached()) {
                // A cached ad that fits the request ends the pass and raises the floor to its
                // price. One that no longer fits is destroyed and reloaded below.
                if (loadRequest.canLoad(task.request)) {
                    controller.sendUnitEvent(task, this)
                    controller.applyRequestFloor(task.request.floor)
                    if (winIndex >= 0) winIndex = unitIndex
                    break
                }
                task.debug("The ad will be destroyed due to a change in the requested ad size.", 3)
                task.destroyAd()
            }
            // The unit's old error and ad are cleared and it is marked as loading. Its request
            // then takes the current load parameters and the unit itself is registered as the load
            // callback before the adapter starts.
            if (task.status != 10) {
                task.error = null
                task.ad = null
                task.status = 10
                task.request.prepareRequest(loadRequest)
                task.request.setLoadCallback(task)
                task.request.initAdapter()
            }
            controller.sendUnitEvent(task, this)
            return
        }
        // Running off the end without a cached winner resets winIndex, so the next pass starts
        // from the top. A break leaves the cursor in range and keeps winIndex.
        if (winIndex >= 0 && unitIndex >= units.size) {
            winIndex = 0
        }
        startLoad(controller)
    }

    override fun setAdEnabled(task: MediationAdUnit, loaded: Boolean) {
        val controller = controller ?: return
        val index = unitIndex
        // A loaded bid-type ad is rejected: it is destroyed, given error code 10 and reported. Any
        // other loaded ad raises the floor, so cheaper units later in the array end the pass.
        if (loaded) {
            val loadedAd = task.ad
            if (loadedAd is MediationAdBid) {
                val error = AdError(10, "Bid Ad not supported in the processing")
                if (task.isDebugLogEnabled(6)) {
                    task.debug("${loadedAd.sourceName}: $error", 6)
                }
                task.destroyAd()
                task.applyError(error, true)
                controller.sendUnitEvent(task, this)
            } else {
                controller.applyRequestFloor(task.request.floor)
            }
        } else if (index < units.size && units[index] === task) {
            unitIndex = index + 1
            controller.sendUnitEvent(task, this)
        }
        // A successful load does not move the cursor, so the posted run finds that unit cached and
        // stops there.
        if (index < units.size) {
            CASHandler.post(this)
        }
    }

    fun startLoad(controller: FormatListeners) {
        // Setting the cursor to units.size marks this side finished, which completeLoad checks.
        unitIndex = units.size
        if (isDebugLogEnabled(2) && units.isNotEmpty()) {
            // One character per unit, e.g. "~+-" means loading, cached, failed. '*' marks a unit
            // with no cached ad and no error.
            val statusLine = buildString {
                for (unit in units) {
                    append(
                        when (unit.status) {
                            1, 15 -> '_'
                            10 -> '~'
                            16 -> '>'
                            else -> if (unit.isAdCached()) '+' else if (unit.error == null) '*' else '-'
                        }
                    )
                }
            }
            debug(statusLine, 2)
        }
        controller.completeLoad()
    }

    /**
     * Returns the first cached unit in array order, not the one with the highest floor.
     */
    fun findCachedUnit(): MediationAdUnit? {
        for (unit in units) {
            if (unit.isAdCached()) {
                return unit
            }
        }
        return null
    }
}
