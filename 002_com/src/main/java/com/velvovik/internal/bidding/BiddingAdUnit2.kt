/*
 * Wraps one bidding network unit around an `OpenRtbBidRequest2`, tracking the bid's price, expiry
 * and win or loss. `requestBid` starts a load and `onAdLoadSuccess` records the price. When the
 * network hides its price, the price comes from the predefined eCPM table instead, and the bid is
 * valid for five minutes. `isAdCached` checks that expiry and drops stale bids. `loadAdContent`
 * handles a win by settling the clearing price and handing the content load to the ad.
 * `noticeLoss` forwards loss notices and resets the unit. `reset` clears all bid fields before the
 * base reset.
 */
package com.velvovik.internal.bidding

import android.util.Log
import com.velvovik.internal.content.AdContentRequest
import com.velvovik.internal.content.LoadError
import com.velvovik.internal.main.MainRegistry
import com.velvovik.internal.mediation.AdNetworkInfo
import com.velvovik.internal.mediation.MediationUnit
import com.velvovik.internal.services.SdkService
import com.velvovik.mediation.DebugUnitLogger
import com.velvovik.mediation.core.MediationAd
import com.velvovik.mediation.core.MediationAdBid
import com.velvovik.mediation.core.MediationAdContentRequest
import com.velvovik.mediation.core.MediationAdLoader
import com.velvovik.mediation.core.MediationAdUnitRequest
import com.velvovik.mediation.core.MediationSingleAd
import com.velvovik.sdk.base.CASHandler
import com.cleversolutions.ads.AdError

internal open class BiddingAdUnit2(data: MediationUnit, request: AdContentRequest) : BidAdBase(data,
    createRequest(request)
) {

    /**
     * The getter has side effects. A cached bid whose `expireTime` is set and already past is
     * reported as expired to the listener. If it is a bid ad it also gets loss notice 102 with
     * price 0.0 and source 33, with exceptions only logged. The unit is then reset and `false` is
     * returned.
     */
    final override var isAdCached: Boolean
        get() {
            if (super.isAdCached) {
                if (expireTime == 0L || expireTime > System.currentTimeMillis()) {
                    return true
                }
                ad?.let { ad ->
                    ad.listener?.onAdExpired(ad)
                    if (ad is MediationAdBid) {
                        try {
                            ad.noticeLoss(102, 0.0, 33)
                        } catch (t: Throwable) {
                            DebugUnitLogger.log(
                                this,
                                "Notice loss on expire " + Log.getStackTraceString(t),
                                Log.ERROR
                            )
                        }
                    }
                    reset()
                }
            }
            return false
        }
        set(value) {
            super.isAdCached = value
        }

    final override var revenuePrecision: Int
        get() = ad?.revenuePrecision ?: 0
        set(value) {
            ad?.revenuePrecision = value
        }

    /**
     * Auction id, floor and cleared bid response are written on every call. A new adapter load
     * starts only when status is not already 10, so repeated calls during a load do not restart
     * it.
     */
    override fun requestBid(mainRequest: AdContentRequest, auctionId: String, floor: Double) {
        val request = request as OpenRtbBidRequest2
        request.auctionId = auctionId
        request.bidFloor = floor
        request.bidResponse = null
        if (status != 10) {
            error = null
            ad = null
            status = 10
            request.applyRequest(mainRequest)
            request.loadCallback = this
            request.initAdapter()
        }
    }

    override fun onAdLoadSuccess(request: MediationAdUnitRequest, ad: MediationAd) {
        // The network-reported CPM becomes this unit's floor.
        var price = ad.costPerMille
        this.request.floor = price
        // Looks up the adapter's providers for one with the same source id whose name ends with
        // "Bid". It then uses the `ecpmTable` row for this format at that provider's index, and
        // the first non-null value wins. Example: a match at index 2 with row [0.5, 0.8, 1.5] sets
        // price and floor to 1.5 with precision 3.
        if (price <= 0.0) {
            // The network hides the bid price: use the predefined eCPM of the matching bidding provider
            MainRegistry.findAdapter(request.casId)?.services?.let { services ->
                val sourceId = ad.sourceId
                val format = request.format
                for (index in services.settings.providers.indices) {
                    val fallback = services.settings.providers[index]
                    if (fallback.networkInfo.sourceId == sourceId && fallback.name.endsWith("Bid")) {
                        val predefined = services.settings.ecpmTable.get(format.value)?.getOrNull(index)
                        if (predefined != null) {
                            val text = "Loaded encrypted price so used predefined value $predefined"
                            if (DebugUnitLogger.isLoggable(this, Log.WARN)) {
                                DebugUnitLogger.log(this, "${ad.sourceName}: $text", Log.WARN)
                            }
                            ad.costPerMille = predefined.toDouble()
                            ad.revenuePrecision = 3
                            price = ad.costPerMille
                            this.request.floor = price
                            ad.extras?.setParameter("cas_bid_unknown", 1)
                            break
                        }
                    }
                }
            }
            // Without a positive price, even after the fallback, the bid fails with code 9 and the
            // base success handler is never called.
            if (price <= 0.0) {
                failBid(9)
                return
            }
        }
        // Ads that are not bid ads get the fixed text "Not Used" as their bid response.
        this.request.bidResponse = (ad as? MediationAdBid)?.bidResponse ?: "Not Used"
        // The bid stays cached for 5 × 60000 = 300000 ms.
        expireTime = System.currentTimeMillis() + 5 * 60000
        super.onAdLoadSuccess(request, ad)
    }

    final override fun reset() {
        request.bidResponse = null
        request.floor = 0.0
        expireTime = 0
        super.reset()
    }

    final override fun loadAdContent(request: MediationAdContentRequest, price: Double, reason: Int) {
        val ad = ad
        // Content is loaded only for an unused unit that holds an ad; otherwise the request fails
        // at once.
        if (isInUse || ad == null) {
            request.onFailure(AdError(0, "Operation Load ad Content not applied"))
            return
        }

        status = 10
        // A higher offered price replaces the clearing price, and its reason replaces
        // `lossReason`.
        if (clearingPrice < price) {
            clearingPrice = price
            lossReason = reason
        }
        // With no usable clearing price, 80% of this unit's own floor is used. Example: floor 2.0
        // gives 1.6.
        if (clearingPrice < 0.0001) {
            clearingPrice = this.request.floor * 0.8
        }
        if (DebugUnitLogger.isLoggable(this, Log.DEBUG)) {
            val priceText = "$" + SdkService.revenueFormat.format(this.request.floor)
            val clearingText = "$" + SdkService.revenueFormat.format(clearingPrice)
            val reasonName = AdNetworkInfo.forSourceId(lossReason).name
            DebugUnitLogger.log(
                this, "${ad.sourceName}: Won notice $priceText, clearing price" +
                        " $clearingText from $reasonName", Log.DEBUG
            )
        }
        // Clearing the expiry stops `isAdCached` from expiring the ad while its content loads.
        expireTime = 0

        // A single-use ad stays attached with status 11 and is not reset at the end. Any other ad
        // is detached now and reset afterwards.
        var releaseAd = true
        this.ad = null
        if (ad is MediationSingleAd) {
            status = 11
            releaseAd = false
            this.ad = ad
        }
        val contentRequest = request as AdContentRequest
        contentRequest.ad = networkData
        if (ad is MediationAdBid) {
            // For bid ads, the earlier job is cancelled and the content request re-posted on
            // `CASHandler` before the ad loads its content.
            contentRequest.cancelJob()
            CASHandler.post(50000, contentRequest)
            try {
                if (ad is MediationAdLoader) {
                    contentRequest.loadCallback?.onAdLoadBegin(contentRequest, ad as
                            MediationAdLoader
                    )
                }
                ad.loadAdContent(request, clearingPrice, lossReason)
            } catch (t: Throwable) {
                reset()
                val error = LoadError("Load ad content exception", t)
                applyError(error, false)
                request.onFailure(error)
                return
            }
        } else {
            // Ads that are not bid ads are delivered to the content request directly.
            contentRequest.onAdLoaded(ad, null)
        }
        if (releaseAd) {
            reset()
        }
    }

    /**
     * Applies only to bid ads not in use. The notice is forwarded and the unit reset when the
     * reason is below 100, no expiry is set, the network source id is 8 or 1, or the bid has
     * already expired. Otherwise the notice is dropped and the bid stays cached. Example: reason
     * 102 for source 5 with expiry still ahead changes nothing.
     */
    final override fun noticeLoss(reason: Int, price: Double, sourceId: Int) {
        val ad = ad as? MediationAdBid ?: return
        if (isInUse) {
            DebugUnitLogger.log(this, "Operation Notice Loss not applied", Log.DEBUG)
            return
        }
        val expire = expireTime
        if (reason < 100 || expire == 0L
            || networkData.networkInfo.sourceId == 8
            || networkData.networkInfo.sourceId == 1
            || expire < System.currentTimeMillis()
        ) {
            if (DebugUnitLogger.isLoggable(this, Log.DEBUG)) {
                DebugUnitLogger.log(
                    this, "${ad.sourceName}: Loss notice reason $reason, won"
                            + " ${AdNetworkInfo.forSourceId(sourceId).name}:$" +
                            SdkService.revenueFormat.format(price), Log.DEBUG
                )
            }
            try {
                ad.noticeLoss(reason, price, sourceId)
            } catch (t: Throwable) {
                DebugUnitLogger.log(this, "Loss notice ${Log.getStackTraceString(t)}", Log.ERROR)
            }
            reset()
        }
    }

    companion object {
        /**
         * Builds the unit's bid request from the content request, copying unit id, ad and adapter
         * before applying the rest of the request.
         */
        private fun createRequest(request: AdContentRequest): OpenRtbBidRequest2 {
            val result = OpenRtbBidRequest2(request.format, request.adLoader)
            result.unitId = request.unitId
            result.ad = request.ad
            result.adapter = request.adapter
            result.applyRequest(request)
            return result
        }
    }
}
