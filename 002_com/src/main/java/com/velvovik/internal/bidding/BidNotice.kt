/*
 * Carries one auction result (reason, price, source id) for an optional winning bidding unit and
 * delivers it when run. `run` and `notifyUnit` send the notice to the unit only when it holds a
 * bid. Any reply, including a thrown error or a non-JSON HTTP body, is turned into JSON and goes
 * through `response`, which only logs it at verbose level.
 */
package com.velvovik.internal.bidding

import android.util.Log
import com.velvovik.internal.http.HttpResponse
import com.velvovik.mediation.DebugUnitLogger
import com.velvovik.mediation.bidding.AuctionNotice
import com.velvovik.mediation.bidding.BiddingUnit
import com.velvovik.mediation.core.MediationAd
import org.json.JSONObject

class BidNotice(
    reason: Int,
    price: Double,
    sourceId: Int,
    @JvmField val winner: BiddingUnit?
) : AuctionNotice(reason, price, sourceId), Runnable {

    /**
     * Shortcut for a notice with reason 0 and a known winner.
     */
    constructor(winner: BiddingUnit, price: Double, sourceId: Int) : this(0, price, sourceId, winner)

    override val ad: MediationAd?
        get() = winner?.activeAd

    override fun run() {
        winner?.let(::notifyUnit)
    }

    override fun response(json: JSONObject?) {
        val unit = winner ?: return
        if (json != null && DebugUnitLogger.isLoggable(unit, Log.VERBOSE)) {
            DebugUnitLogger.log(unit, "Notice response: $json", Log.VERBOSE)
        }
    }

    override fun onReceiveHttpResponse(httpResponse: HttpResponse) {
        // A body that is not JSON becomes an object holding the HTTP error text and status code,
        // so `response` always gets something to log.
        val json = httpResponse.toJson() ?: JSONObject()
            .put("error", httpResponse.error.toString())
            .put("code", httpResponse.statusCode)
        response(json)
    }

    /**
     * Exceptions from `sendNotice` are caught and logged through `response` rather than thrown to
     * whoever runs this notice.
     */
    fun notifyUnit(unit: BiddingUnit) {
        try {
            if (unit.bid != null) unit.sendNotice(this)
        } catch (t: Throwable) {
            response(JSONObject().put("error", t.toString()))
        }
    }
}
