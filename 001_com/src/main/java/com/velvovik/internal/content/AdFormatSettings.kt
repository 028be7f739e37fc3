/*
 * Runs one ad load at a time and keeps later requests in a FIFO queue until the running one
 * completes. startLoad either claims the single active slot and initializes the adapter, or queues
 * the request and returns. onRequestCompleted frees the slot and posts startLoad for the next
 * queued loader, while failAll empties the queue and fails every waiting request. The queue, the
 * active request and the list of native loaders are shared state, read and changed only under one
 * lock.
 */
package com.velvovik.internal.content

import com.velvovik.internal.main.AdapterRegistry
import com.velvovik.internal.main.MainAdAdapter
import com.velvovik.mediation.debug
import com.velvovik.sdk.AdFormat
import com.velvovik.sdk.base.CASHandler
import com.cleversolutions.ads.AdError

internal class AdFormatSettings {

    /**
     * Guards pendingQueue, loadingLoaders and activeRequest; failAll swaps the collections under
     * it and then works on the old ones after releasing it.
     */
    private val lock = Any()
    private var pendingQueue = ArrayDeque<AdLoadRequest>()
    private var loadingLoaders = ArrayList<ContentAdLoader>()
    /**
     * The request holding the only load slot; null means nothing is loading and the next startLoad
     * runs at once.
     */
    private var activeRequest: AdLoadRequest? = null

    fun startLoad(loader: ContentAdLoader, mainAd: MainAdAdapter) {
        val request = loader.request
        val isNative = request.format == AdFormat.NATIVE
        request.setLoadCallback(loader)

        synchronized(lock) {
            val active = activeRequest
            if (active == null) {
                activeRequest = request
                if (isNative) loadingLoaders.add(loader)
            } else if (active !== request) {
                // A request already waiting is not queued twice, but the caller still gets the
                // queue message and returns without loading.
                if (!pendingQueue.contains(request)) {
                    pendingQueue.add(request)
                    if (isNative) loadingLoaders.add(loader)
                }
                request.debug(
                    "Another ad is already in the process of loading. The next " +
                            "loading will continue after the current one is completed. " +
                            "In queue " + pendingQueue.size,
                    3
                )
                return
            }
        }

        // Any throw from initAdapter is reported to the loader as a load failure, and
        // reportLoadMode is then skipped.
        try {
            request.setLoadCallback(loader)
            request.initAdapter()
        } catch (e: Throwable) {
            loader.onAdLoadFailure(
                request,
                AdErrorWithCause("Load ad content", e)
            )
            return
        }

        loader.reportLoadMode(mainAd)
    }

    fun onRequestCompleted(
        completedRequest: AdLoadRequest,
        e: AdError?, loader: ContentAdLoader?
    ) {
        // An error from a format that is not an ad view fails the whole queue; ad-view errors go
        // on like a normal completion.
        if (e != null) {
            if (!completedRequest.format.isAdView()) {
                failAll(e)
                return
            }
        }
        synchronized(lock) {
            if (loader != null) loadingLoaders.remove(loader)

            val active = activeRequest
            // A queued request that finishes early is only removed from the queue, so the active
            // load keeps its slot.
            if (active != null && completedRequest !== active) {
                completedRequest.debug(
                    "Load queue completed not active request",
                    2
                )
                pendingQueue.remove(completedRequest)
                return
            }
            activeRequest = null

            var nextRequest: AdLoadRequest? = null
            var nextLoader: ContentAdLoader? = null
            // Queued requests whose loadCallback is not a ContentAdLoader are taken off the queue
            // and skipped.
            while (pendingQueue.isNotEmpty() && nextLoader == null) {
                nextRequest = pendingQueue.removeFirst()
                nextLoader = nextRequest.loadCallback as? ContentAdLoader
            }

            if (nextLoader != null) {
                // The slot is claimed under the lock before posting, so a startLoad arriving
                // meanwhile is queued and the posted startLoad finds its own request active and
                // proceeds.
                activeRequest = nextRequest
                nextLoader.debug("Load queue continue, left " + pendingQueue.size, 2)
                // Posted rather than called directly, so startLoad runs after this call returns
                // and outside the lock.
                CASHandler.post {
                    val next = nextLoader!!
                    val mainAd = AdapterRegistry.firstCasId
                        .let { AdapterRegistry.getOrCreateAdapter(next.request.casId) }
                    startLoad(next, mainAd)
                }
                return
            }

            completedRequest.debug("Load queue done", 2)
            loadingLoaders.clear()
        }
    }

    fun failAll(e: AdError) {
        var queue: ArrayDeque<AdLoadRequest>
        var finishList: ArrayList<ContentAdLoader>
        // Swapping in fresh collections lets requests arriving after this point start a new queue
        // while the old one is failed without the lock held.
        synchronized(lock) {
            queue = pendingQueue
            pendingQueue = ArrayDeque()
            finishList = loadingLoaders
            loadingLoaders = ArrayList()
            activeRequest = null
        }
        // Only queued requests get onFailure here; the request that held the active slot is not in
        // the queue.
        queue.forEach { it.onFailure(e) }
        finishList.clear()
    }
}
