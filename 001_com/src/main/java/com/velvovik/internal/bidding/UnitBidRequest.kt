/*
 * Runs a bid for one BiddingUnit and turns either the HTTP bid response or the loaded ad into that
 * unit's bid state. The constructor copies the unit's id into the request. requestBid attaches the
 * unit to the BidRequestBuilder before the base request starts, and onReceiveHttpResponse reads
 * the builder's auctionId when parsing. Results go back through the shared request, either as
 * failures or as content loaded with the unit.
 */
package com.velvovik.internal.bidding

import android.util.Log
import com.velvovik.internal.CASUtils
import com.velvovik.internal.content.AdLoadRequest
import com.velvovik.internal.http.HttpResponse
import com.velvovik.internal.http.HttpResponseListener
import com.velvovik.internal.mediation.MediationInfoData
import com.velvovik.mediation.MediationAgent
import com.velvovik.mediation.api.MediationAdFactory
import com.velvovik.mediation.bidding.BidResponse
import com.velvovik.mediation.bidding.BiddingUnit
import com.velvovik.mediation.core.MediationAd
import com.velvovik.mediation.core.MediationAdBid
import com.velvovik.mediation.core.MediationAdUnitRequest
import com.cleversolutions.ads.AdError
import com.velvovik.mediation.debug

internal class UnitBidRequest(
    val unit: BiddingUnit,
    request: AdLoadRequest
) : BidRequest(unit.networkInfo as MediationInfoData, request), HttpResponseListener {

    init {
        this.request.unitId = unit.unitId
    }

    /**
     * Revenue precision is reset to 1 on each bid, before super runs; onAdLoadSuccess may later
     * overwrite it from the loaded ad.
     */
    override fun requestBid(mainRequest: AdLoadRequest, auctionId: String, price: Double) {
        request as BidRequestBuilder
        request.biddingUnit = unit
        unit.revenuePrecision = 1
        super.requestBid(mainRequest, auctionId, price)
    }

    /**
     * A MediationAdBid is reported as the unit itself. A MediationAgent is handed to the unit,
     * with this object as its load callback. Any other ad has its price, creative id and precision
     * copied into the unit before it is reported.
     */
    override fun onAdLoadSuccess(request: MediationAdUnitRequest, ad: MediationAd) {
        if (ad is MediationAdBid) {
            super.onAdLoadSuccess(request, unit)
        } else if (ad is MediationAgent) {
            request as AdLoadRequest
            request.setLoadCallback(this)
            unit.loadAdRequest = request
            unit.onLoaded(ad)
        } else {
            unit.activeAd = ad
            unit.bid = BidResponse(ad.costPerMille)
            unit.creativeId = ad.creativeId
            unit.revenuePrecision = ad.revenuePrecision
            super.onAdLoadSuccess(request, unit)
        }
    }

    /**
     * The checks run in a fixed order. Status 204 maps to no fill and status 400 to error code 10,
     * both before the transport error is examined. An empty or missing body also counts as no
     * fill.
     */
    override fun onReceiveHttpResponse(response: HttpResponse) {
        val json = response.toJsonObject()
        val code = response.statusCode
        if (code == 204) {
            request.onFailure(AdError.NO_FILL)
            return
        }
        if (code == 400) {
            request.onFailure(AdError(10, "Invalid Bid request"))
            return
        }
        if (response.error != null) {
            request.onFailure(AdError(0, response.error.toString()))
            if (json != null && MediationAdFactory.isDevLogsEnabled && json.length() > 0) {
                CASUtils.logDev(this, "Response", json.toString())
            }
            return
        }
        if (json == null || json.length() == 0) {
            debug(this, "Bid Response with empty json body", Log.VERBOSE)
            request.onFailure(AdError.NO_FILL)
            return
        }

        val builder = request as BidRequestBuilder
        val response = try {
            CASUtils.parseBidResponse(json, builder.auctionId)
        } catch (e: AssertionError) {
            throw e
        } catch (e: Throwable) {
            debug(this, "Create bid response ${Log.getStackTraceString(e)}", Log.ERROR)
            null
        }

        if (response == null) {
            // optInt gives 0 when nbr is absent or not a number, so such a response reports "No
            // bid", as does any code above 10.
            val message = when (json.optInt("nbr")) {
                1 -> "Technical Error"
                2 -> "Invalid Request"
                3 -> "Known Web Spider"
                4 -> "Suspected Non-Human Traffic"
                5 -> "Cloud, Data center, or Proxy IP"
                6 -> "Unsupported Device"
                7 -> "Blocked Publisher or Site"
                8 -> "Unmatched User"
                9 -> "Daily Reader Cap Met"
                10 -> "Daily Domain Cap Met"
                else -> "No bid"
            }
            builder.onFailure(AdError(0, message))
            return
        }

        // On success the parsed response becomes the unit's bid, and its creative id is copied
        // before content loaded is signalled.
        unit.bid = response
        unit.creativeId = response.creativeID
        builder.onContentLoaded(unit, null)
    }
}
