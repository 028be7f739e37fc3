/*
 * Wraps a BiddingUnit as a bid request and writes every outcome back into that unit. Construction
 * copies the unit id into adRequest. prepareRequest attaches the unit to the OpenRtbBidRequest2
 * before the base preparation runs. onAdLoadSuccess fills the unit's bid, creative and precision
 * depending on the kind of ad loaded. onReceiveHttpResponse turns the HTTP status and JSON body
 * into either a failure on adRequest or a BidResponse stored on the unit, which is then reported
 * as the loaded ad.
 */
package com.velvovik.internal.bidding

import android.util.Log
import com.velvovik.internal.CASUtils
import com.velvovik.internal.content.AdContentRequest
import com.velvovik.internal.http.HttpCallback
import com.velvovik.internal.http.HttpResponse
import com.velvovik.internal.mediation.MediationUnit
import com.velvovik.mediation.log
import com.velvovik.mediation.MediationAgent
import com.velvovik.mediation.api.MediationAdFactory
import com.velvovik.mediation.bidding.BidResponse
import com.velvovik.mediation.bidding.BiddingUnit
import com.velvovik.mediation.core.MediationAd
import com.velvovik.mediation.core.MediationAdBid
import com.velvovik.mediation.core.MediationAdUnitRequest
import com.cleversolutions.ads.AdError
import java.net.HttpURLConnection

internal class BiddingUnitRequest(
    val unit: BiddingUnit,
    request: AdContentRequest
) : BidRequestBase(unit.networkInfo as MediationUnit, request), HttpCallback {

    init {
        // Runs after the base constructor, so adRequest already exists.
        adRequest.unitId = unit.unitId
    }

    override fun prepareRequest(
        mainRequest: AdContentRequest,
        auctionId: String,
        bidFloor: Double
    ) {
        (adRequest as OpenRtbBidRequest2).biddingUnit = unit
        // Precision is reset to 1 on every prepare; a loaded plain ad later replaces it with its
        // own value.
        unit.revenuePrecision = 1
        super.prepareRequest(mainRequest, auctionId, bidFloor)
    }

    override fun onAdLoadSuccess(request: MediationAdUnitRequest, ad: MediationAd) {
        // A bid ad is reported as the unit itself, and none of its price fields are copied.
        if (ad is MediationAdBid) {
            super.onAdLoadSuccess(request, unit)
        } else if (ad is MediationAgent) {
            val contentRequest = request as AdContentRequest
            contentRequest.setLoadCallback(this)
            unit.loadAdRequest = contentRequest
            unit.onLoaded(ad)
        } else {
            // Any other ad hands its price to the unit as a new BidResponse built from
            // costPerMille, and then the unit is reported.
            unit.activeAd = ad
            unit.bid = BidResponse(ad.costPerMille)
            unit.creativeId = ad.creativeId
            unit.revenuePrecision = ad.revenuePrecision
            super.onAdLoadSuccess(request, unit)
        }
    }

    override fun onReceiveHttpResponse(response: HttpResponse) {
        // The body is parsed before the status is checked and may be null.
        val json = response.json()
        val request = adRequest
        when (response.code) {
            // 204 means no bid and maps to NO_FILL; 400 maps to error code 10.
            HttpURLConnection.HTTP_NO_CONTENT -> request.onFailure(AdError.NO_FILL)
            HttpURLConnection.HTTP_BAD_REQUEST -> request.onFailure(
                AdError(10, "Invalid Bid request")
            )
            else -> when {
                // A transport error takes precedence over the body. The body is logged only when
                // dev logs are on and it is non-empty.
                response.error != null -> {
                    request.onFailure(AdError(0, response.error.toString()))
                    if (json != null && MediationAdFactory.isDevLogsEnabled()
                        && json.length() > 0
                    ) {
                        CASUtils.logResponse(this, "Response", json.toString())
                    }
                }
                // A missing or empty JSON body on any other status is treated as no fill.
                json == null || json.length() == 0 -> {
                    log("Bid Response with empty json body", Log.VERBOSE)
                    request.onFailure(AdError.NO_FILL)
                }
                else -> {
                    val bidRequest = adRequest as OpenRtbBidRequest2
                    // A parse exception is logged and becomes a null bid, which leads to a failure
                    // carrying the error text extracted from the JSON.
                    val bid = try {
                        CASUtils.createBidResponse(json, bidRequest.auctionId)
                    } catch (e: Throwable) {
                        log("Create bid response " + Log.getStackTraceString(e), Log.ERROR)
                        null
                    }
                    if (bid != null) {
                        unit.bid = bid
                        unit.creativeId = bid.creativeID
                        // On success the unit carries the parsed bid and creative id and is passed
                        // as the loaded ad.
                        bidRequest.onAdLoaded(unit, null)
                    } else {
                        bidRequest.onFailure(AdError(0, CASUtils.extractError(json)))
                    }
                }
            }
        }
    }
}
