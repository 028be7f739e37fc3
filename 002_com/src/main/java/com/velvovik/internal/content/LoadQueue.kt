/*
 * Serializes ad loads so that only one request initializes its adapter at a time. load either
 * starts a request or queues it, and onRequestCompleted then advances the queue by posting
 * continueLoad, which calls load again for the next request. On error, failAll empties the queue
 * and fails every waiting request.
 */
package com.velvovik.internal.content

import com.velvovik.internal.content.screen.RewardedAd
import com.velvovik.internal.main.MainAdAdapter
import com.velvovik.internal.main.MainRegistry
import com.velvovik.mediation.DebugUnitLogger
import com.velvovik.mediation.api.MediationAdLoadCallback
import com.velvovik.sdk.AdFormat
import com.velvovik.sdk.base.CASHandler
import com.cleversolutions.ads.AdError

class LoadQueue {

    val lock = Any()
    /**
     * The request whose adapter is being initialized; null means the queue is idle.
     */
    var activeRequest: AdContentRequest? = null
    var pendingRequests = ArrayDeque<AdContentRequest>()
    /**
     * Loaders of native requests, kept from the moment they are queued until the request finishes
     * or the queue is cleared.
     */
    var nativeLoaders = ArrayList<MediationAdLoadCallback>()

    fun load(loader: AdLoadHandler, mainAd: MainAdAdapter) {
        val request = loader.request
        val isNative = request.format == AdFormat.NATIVE
        request.setLoadCallback(loader)
        synchronized(lock) {
            val self = activeRequest
            // When the same request is already active, neither branch runs, so it falls through to
            // load. continueLoad depends on this, because onRequestCompleted makes the next
            // request active before load is called for it.
            if (self == null) {
                activeRequest = request
                if (isNative) nativeLoaders.add(loader)
            } else if (self != request) {
                // The contains check stops a repeated load call from queuing the same request
                // twice.
                if (!pendingRequests.contains(request)) {
                    pendingRequests.add(request)
                    if (isNative) nativeLoaders.add(loader)
                }
                DebugUnitLogger.log(
                    request,
                    "Another ad is already in the process of loading. The next loading will continue after the current one is completed.",
                    3
                )
                return
            }
        }

        try {
            request.setLoadCallback(loader)
            request.initAdapter()
        } catch (e: Throwable) {
            loader.onAdLoadFailure(request, AdErrorWithCause("Load ad content", e))
            return
        }

        // A RewardedAd loader is reported as REWARDED whatever format its request has.
        val format = if (loader is RewardedAd) AdFormat.REWARDED else request.format

        mainAd.services.analytics.createEvent(0)?.let {
            it.writeFormat(format)
            // Modes 0 to 3 map to M, A, R and I; any other mode writes no load_mode key.
            when (loader.loadMode) {
                0 -> { it.writer.putKey("load_mode"); it.writer.putValue("M") }
                1 -> { it.writer.putKey("load_mode"); it.writer.putValue("A") }
                2 -> { it.writer.putKey("load_mode"); it.writer.putValue("R") }
                3 -> { it.writer.putKey("load_mode"); it.writer.putValue("I") }
            }
            it.run()
        }

    }

    fun onRequestCompleted(completedRequest: AdContentRequest, e: AdError?) {
        if (e != null) {
            // Only the pending requests receive onFailure; the active request is simply cleared.
            failAll(e)
            return
        }
        synchronized(lock) {
            val self = activeRequest
            // When a request that is not the active one completes while the active one still has a
            // callback, only its native loader is dropped and the queue does not advance.
            if (self != null && completedRequest != self && self.getLoadCallback() != null) {
                DebugUnitLogger.log(
                    completedRequest,
                    "Load queue completed not active request",
                    2
                )
                completedRequest.getLoadCallback()?.let { nativeLoaders.remove(it) }
                return
            }
            if (pendingRequests.isEmpty()) {
                activeRequest = null
                nativeLoaders.clear()
                return
            }
            activeRequest = null
            var nextRequest: AdContentRequest
            // Pending requests whose callback is null are skipped. Each one is made active in turn
            // so that the last one taken stays active.
            while (true) {
                if (pendingRequests.isEmpty()) {
                    DebugUnitLogger.log(
                        completedRequest,
                        "Load queue done",
                        2
                    )
                    activeRequest = null
                    return
                }
                nextRequest = pendingRequests.removeFirst()
                activeRequest = nextRequest
                if (nextRequest.getLoadCallback() != null) break
            }
            val loader = nextRequest.getLoadCallback() as? AdLoadHandler
            if (loader != null) {
                DebugUnitLogger.log(
                    loader,
                    "Load queue continue, left " + pendingRequests.size,
                    2
                )
                // The next load is posted rather than run here, so it runs outside the lock and
                // after this completion has returned.
                CASHandler.post { continueLoad(nextRequest, this, loader) }
                return
            }
            DebugUnitLogger.log(
                completedRequest,
                "Load queue done",
                2
            )
            activeRequest = null
        }
    }

    fun failAll(e: AdError) {
        val copy: ArrayDeque<AdContentRequest>
        synchronized(lock) {
            // The deque is swapped out under the lock and failed afterwards, so onFailure
            // callbacks run without the lock held and cannot affect the fresh queue.
            copy = pendingRequests
            pendingRequests = ArrayDeque()
            nativeLoaders = ArrayList()
            activeRequest = null
        }
        for (loadRequest in copy) {
            loadRequest.onFailure(e)
        }
    }

    companion object {
        fun continueLoad(request: AdContentRequest, queue: LoadQueue, loader: AdLoadHandler) {
            // The main ad is looked up again by the request's unit id, because the original
            // MainAdAdapter was not queued with the request.
            queue.load(loader, MainRegistry.findMainAd(request.unitId))
        }
    }
}
