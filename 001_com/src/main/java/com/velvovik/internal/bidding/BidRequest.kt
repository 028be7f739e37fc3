/*
 * Wraps one bidding network unit through its life: a bid request, a priced load result that
 * expires, and then either a win that loads content or a loss notice. requestBid resets the
 * auction state and starts the adapter with this object as load callback. onAdLoadSuccess turns
 * the loaded ad's price into the builder's floor and stamps the expiry. loadAdContent and
 * noticeLoss settle the auction using the clearing price and source shared with BiddingState, and
 * both end by destroying the bid unless the ad is a MediationSingleAd that was kept.
 */
package com.velvovik.internal.bidding

import android.util.Log
import com.velvovik.internal.content.AdErrorWithCause
import com.velvovik.internal.content.AdLoadRequest
import com.velvovik.internal.main.AdapterRegistry
import com.velvovik.internal.mediation.AdSourceRegistry
import com.velvovik.internal.mediation.MediationData
import com.velvovik.internal.services.AppServices
import com.velvovik.mediation.debug
import com.velvovik.mediation.isDebugLogEnabled
import com.velvovik.mediation.core.MediationAd
import com.velvovik.mediation.core.MediationAdBid
import com.velvovik.mediation.core.MediationAdContentRequest
import com.velvovik.mediation.core.MediationAdLoader
import com.velvovik.mediation.core.MediationAdUnitRequest
import com.velvovik.mediation.core.MediationSingleAd
import com.velvovik.sdk.base.CASHandler
import com.cleversolutions.ads.AdError

internal open class BidRequest(
    data: MediationData, request: AdLoadRequest
) : BidAdBase(
    data, BidRequestBuilder(request.format, request.casId).apply {
        unitId = request.unitId
        mediationData = request.mediationData
        adapter = request.adapter
        prepareRequest(request)
    }
) {
    // Delegates to the loaded ad, reading 0 and dropping writes while no ad is held.
    final override var revenuePrecision: Int
        get() = if (ad == null) 0 else ad!!.revenuePrecision
        set(value) {
            if (ad != null) ad!!.revenuePrecision = value
        }

    // A bid counts as cached only while expireTime is 0 or still in the future; once it has
    // passed, the listener hears onAdExpired, a bid ad gets a loss notice, the ad is destroyed and
    // false is returned.
    final override fun isAdCached(): Boolean {
        if (!super.isAdCached()) return false

        val expireTime = this.expireTime
        if (expireTime == 0L || expireTime > System.currentTimeMillis())
            return true

        ad?.let {
            it.listener?.onAdExpired(it)

            if (it is MediationAdBid) {
                try {
                    it.noticeLoss(
                        102,
                        0.0,
                        33
                    )
                } catch (e: AssertionError) {
                    // Assertion errors propagate, while any other failure from the ad's loss
                    // handler is only logged.
                    throw e
                } catch (e: Throwable) {
                    debug(this, "Notice loss on expire " + Log.getStackTraceString(e), Log.ERROR)
                }
            }

            destroyAd()
        }


        return false
    }

    // Auction fields are reset even when a load is already running at status 10, so a running load
    // still answers the new auction id and floor.
    override fun requestBid(mainRequest: AdLoadRequest, auctionId: String, price: Double) {
        expireTime = 0
        clearingPrice = 0.0
        clearingSourceId = 33
        (request as BidRequestBuilder).apply {
            this.auctionId = auctionId
            floor = price
            bidResponse = null
        }

        if (status == 10)
            return

        error = null
        ad = null
        status = 10
        // Only a unit not at status 10 clears its old error and ad and restarts the adapter with
        // itself as load callback.
        request.prepareRequest(mainRequest)
        request.setLoadCallback(this)
        request.initAdapter()
    }

    override fun onAdLoadSuccess(request: MediationAdUnitRequest, ad: MediationAd) {
        // The ad's reported price becomes the unit's floor, and that floor is what the auction
        // compares.
        this.request.floor = ad.costPerMille
        if (this.request.floor <= 0.0) {
            // Encrypted bid price: fall back to the predefined eCPM of the matching bidding provider
            val initializer = AdapterRegistry.findAdapter(request.casId)?.initializer
            if (initializer != null) {
                val id = ad.sourceId
                val format = request.format
                val providers = initializer.settings.providers
                var predefinedPrice: Float? = null
                // The price is taken at the provider's index in the list for this format. For
                // example, with providers [A, XBid, YBid] where XBid matches the source and
                // ecpmByType[format.value] = [0.5, 1.2, 2.0], the price is 1.2. A too-short list
                // gives null, so the search goes on.
                for (index in providers.indices) {
                    val provider = providers[index]
                    if (provider.sourceId == id && provider.label.endsWith("Bid")) {
                        predefinedPrice = initializer.settings.ecpmByType[format.value]?.getOrNull(index)
                        if (predefinedPrice != null) break
                    }
                }
                if (predefinedPrice != null) {
                    val message = "Loaded encrypted price so used predefined value $predefinedPrice"
                    if (isDebugLogEnabled(this, Log.WARN)) {
                        debug(this, ad.sourceName + ": " + message, Log.WARN)
                    }
                    ad.costPerMille = predefinedPrice.toDouble()
                    ad.revenuePrecision = 3
                    this.request.floor = ad.costPerMille
                    ad.extras?.setParameter("cas_bid_unknown", 1)
                }
            }
            // With no positive price the load fails with reason 9 and the superclass success
            // callback is never reached.
            if (this.request.floor <= 0.0) {
                failWithReason(9)
                return
            }
        }
        val requestBid = (ad as? MediationAdBid)?.bidResponse
        // A non-null bidResponse marks a loaded bid, so ads without a bid response store a
        // placeholder.
        this.request.bidResponse = requestBid ?: "Not Used"
        // Loaded bid stays valid for five minutes
        expireTime = System.currentTimeMillis() + 300000
        super.onAdLoadSuccess(request, ad)
    }

    final override fun destroyAd() {
        // Bid state is cleared before the superclass releases the ad, so later checks see no floor
        // and no expiry.
        request.bidResponse = null
        request.floor = 0.0
        expireTime = 0
        super.destroyAd()
    }

    final override fun loadAdContent(request: MediationAdContentRequest, price: Double, sourceId: Int) {
        val ad = ad
        // Content can be loaded only once per bid, and not while the unit is busy.
        if (isBusy() || ad == null) {
            request.onFailure(AdError(0, "Operation Load ad Content not applied"))
            return
        }

        var needReset = true
        status = 10
        // The clearing price keeps the higher of the stored and offered prices.
        if (clearingPrice < price) {
            clearingPrice = price
            clearingSourceId = sourceId
        }

        // With no competing price the winner clears at 80% of its own floor, so a floor of 2.0
        // gives 1.6.
        if (clearingPrice < 0.0001) {
            clearingPrice = this.request.floor * 0.8
        }
        if (isDebugLogEnabled(this, Log.DEBUG)) {
            debug(
                this,
                ad.sourceName + ": Won notice \$" + AppServices.decimalFormat.format(this.request.floor)
                        + ", clearing price \$" + AppServices.decimalFormat.format(clearingPrice)
                        + " from " + AdSourceRegistry.getAdapterById(clearingSourceId).name,
                Log.DEBUG
            )
        }
        // The ad is detached from this unit; only a MediationSingleAd is reattached at status 11
        // and kept from the reset at the end.
        expireTime = 0
        this.ad = null

        if (ad is MediationSingleAd) {
            status = 11
            this.ad = ad
            needReset = false
        }

        (request as AdLoadRequest).mediationData = networkData
        if (ad is MediationAdBid) {
            // The source config gives the timeout in seconds, 50 by default, so 50 becomes 50000
            // ms.
            val timeoutMillis = networkData.source.config
                .getIntParameter("load_timeout", 50) * 1000

            // Any earlier job on the request is cancelled before the timeout task is posted, so
            // only one timeout is pending.
            request.cancelJob()

            CASHandler.post(timeoutMillis, request)
            try {
                if (ad is MediationAdLoader) {
                    request.loadCallback?.onAdLoadBegin(request, ad)
                }
                ad.loadAdContent(request, clearingPrice, clearingSourceId)
            } catch (e: Throwable) {
                // On failure the ad is destroyed here and the method returns early, so destroyAd
                // is not run a second time below.
                destroyAd()
                val error = AdErrorWithCause("Load ad content exception", e)
                applyError(error, false)
                request.onFailure(error)
                return
            }
        } else {
            // An ad that is not a bid ad is handed over as loaded content at once.
            request.onContentLoaded(ad, null)
        }
        if (needReset) {
            destroyAd()
        }
    }

    // Only a held bid ad that is not busy receives a loss notice.
    final override fun noticeLoss(reason: Int, price: Double, sourceId: Int) {
        val ad = ad as? MediationAdBid ?: return

        if (isBusy()) {
            debug(this, "Operation Notice Loss not applied", Log.DEBUG)
            return
        }

        val expireTime = this.expireTime
        // A loss with reason 100 or above leaves a bid that has not yet expired in place for later
        // auctions.
        if (reason >= 100
            && expireTime != 0L
            && expireTime >= System.currentTimeMillis()
        ) {
            return
        }
        if (clearingPrice < price) {
            clearingPrice = price
            clearingSourceId = sourceId
        }
        if (isDebugLogEnabled(this, Log.DEBUG)) {
            debug(
                this,
                ad.sourceName + ": Loss notice reason " + reason + ", won " +
                        AdSourceRegistry.getAdapterById(clearingSourceId).name + ':' +
                        "\$" + AppServices.decimalFormat.format(clearingPrice),
                Log.DEBUG
            )
        }

        try {
            ad.noticeLoss(reason, clearingPrice, clearingSourceId)
        } catch (e: AssertionError) {
            throw e
        } catch (e: Throwable) {
            debug(this, "Loss notice " + Log.getStackTraceString(e), Log.ERROR)
        }

        // After the notice the bid is discarded whatever the outcome.
        destroyAd()
    }
}
