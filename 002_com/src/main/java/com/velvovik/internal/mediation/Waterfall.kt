/*
 * Walks an ordered array of ad units one at a time on CASHandler, keeping its position in
 * currentIndex. A currentIndex equal to units.size means the walk is idle or finished. Each unit's
 * responseHandler points back to this object, so a unit's load outcome arrives in setAdActive,
 * which advances the position and reposts run. run skips units by priority, stops at the request
 * floor, takes a compatible cached ad or starts one load and returns until its callback. At the
 * end, start resets the position and calls controller.completeRequest.
 */
package com.velvovik.internal.mediation

import android.util.Log
import com.velvovik.internal.services.SdkService
import com.velvovik.mediation.isLoggable
import com.velvovik.mediation.log
import com.velvovik.mediation.core.MediationAdBid
import com.velvovik.sdk.base.CASHandler
import com.cleversolutions.ads.AdError
import java.lang.ref.WeakReference

@Suppress("PrivatePropertyName", "ArrayInDataClass")
internal class Waterfall(
    @JvmField val units: Array<MediationAdBase>,
    hasRequestCallback: Boolean
) : Runnable, MediationUnit {

    /**
     * Starts idle. FormatLoader moves it back into range before posting.
     */
    @JvmField
    var currentIndex = units.size

    /**
     * -1 turns winner tracking off. Otherwise it holds the position of the last cached winner,
     * which FormatLoader halves to choose where to resume.
     */
    @JvmField
    var winnerIndex = if (hasRequestCallback) 0 else -1

    @JvmField
    var controller: FormatLoader? = null

    override fun replaceAd(winner: MediationAdBase, lost: MediationAdBase?) = Unit
    override fun addAd(winner: MediationAdBase) = Unit
    override fun getAdCount(): Int = units.size
    override fun getAd(index: Int): MediationAdBase = units[index]
    override val logTag: String
        get() = "${controller?.logTag ?: "Unlinked"} > Waterfall"

    init {
        for (i in units.indices) {
            // Units hold this waterfall only through a WeakReference.
            units[i].responseHandler.handler = WeakReference(this)
        }
    }

    override fun setAdActive(task: MediationAdBase, active: Boolean) {
        val controller = controller ?: return
        // A snapshot taken before the increment below. The repost check uses this old value.
        val currentIndex = currentIndex

        if (active) {
            val ad = task.ad
            // Bid ads arriving here are destroyed, marked with error code 10 and reported, instead
            // of being accepted.
            if (ad is MediationAdBid) {
                val error = AdError(10, "Bid Ad not supported in the processing")
                if (task.isLoggable(Log.ERROR)) {
                    task.log(ad.getSourceName() + ": " + error, Log.ERROR)
                }
                task.destroyAd()
                task.applyError(error, true)
                controller.notifyUnitEvent(task, this)
            } else {
                controller.applyRequestFloor(task.request.floor)
            }
        } else {
            // The position advances only when the finished unit is the current one. Callbacks from
            // other units do not move it.
            if (currentIndex < units.size && units[currentIndex] === task) {
                this.currentIndex += 1
                controller.notifyUnitEvent(task, this)
            }
        }
        // Uses the snapshot. For example, unit 2 of 3 finishing reposts, and run then sees index 3
        // and finishes the walk.
        if (currentIndex < units.size) {
            CASHandler.post(this)
        }
    }

    override fun run() {
        val controller = controller ?: return

        val loadParams = controller.loadParams
        if (loadParams == null) {
            log("Skipped with no load params", Log.DEBUG)
            start(controller)
            return
        }

        // Only non-Core requests can be postponed. A true result means runWhenReady took this
        // runnable, so this pass stops.
        val updatePosted =
            loadParams.unitId != "Core" &&
                SdkService.runWhenReady(this)

        if (updatePosted) {
            log("Request was postponed", Log.VERBOSE)
            return
        }

        while (this.currentIndex < units.size) {
            val mx = units[currentIndex]
            val priority = mx.networkData.priority
            // Units of a lower priority tier than the controller's are skipped.
            if (priority < controller.priority) {
                currentIndex += 1
                continue
            }

            val requestFloor = controller.requestFloor
            // The break keeps currentIndex and drops to start, ending the walk at this floor.
            if (requestFloor > 0.0 && mx.request.floor < requestFloor) {
                log("Skipped with floor $requestFloor", Log.DEBUG)
                break
            }

            // Status 10: the unit is loading
            if (mx.status == 10) return

            if (mx.skipIfUnavailable()) {
                currentIndex += 1
                continue
            }

            if (mx.isAdCached()) {
                // A cached ad for an incompatible request is destroyed, and the unit then loads
                // again below.
                if (loadParams.isRequestCompatible(mx.request)) {
                    controller.notifyUnitEvent(mx, this)
                    controller.applyRequestFloor(mx.request.floor)
                    if (winnerIndex >= 0) {
                        // Records the position of the cached winner when tracking is on.
                        winnerIndex = currentIndex
                    }
                    break
                } else {
                    mx.log("The ad will be destroyed due to a change in the requested ad size.", Log.DEBUG)
                    mx.destroyAd()
                }
            }

            if (mx.status != 10) {
                mx.error = null
                mx.ad = null
                mx.status = 10
                val request = mx.request
                request.loadAdFor(loadParams)
                request.loadAgent(mx)
                request.initAdapter()
            }
            // run returns here and continues only after setAdActive reports this unit.
            controller.notifyUnitEvent(mx, this)
            return
        }

        if (winnerIndex >= 0 && currentIndex >= units.size) {
            // Running past the last unit resets a tracked winner to 0, so the next resume starts
            // at the top.
            winnerIndex = 0
        }
        start(controller)
    }

    fun findCachedUnit(): MediationAdBase? {
        return units.find { it.isAdCached() }
    }

    fun start(controller: FormatLoader) {
        // Marks the walk finished. completeRequest treats currentIndex >= units.size as done.
        currentIndex = units.size

        // One status character per unit
        if (isLoggable(Log.VERBOSE) && units.isNotEmpty()) {
            val logEnd = StringBuilder()
            for (i in units.indices) {
                val mx = units[i]
                val logChar = when (mx.status) {
                    // Each unit's status becomes one character, e.g. "+~-" for cached, loading and
                    // failed.
                    1, 15 -> '_'
                    10 -> '~'
                    16 -> '>'
                    else -> if (mx.isAdCached()) '+' else if (mx.error == null) '*' else '-'
                }
                logEnd.append(logChar)
            }
            log(logEnd.toString(), Log.VERBOSE)
        }

        controller.completeRequest()
    }
}
