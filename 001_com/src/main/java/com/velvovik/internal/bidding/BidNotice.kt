/*
 * Delivers an auction outcome to a bidding unit and logs what comes back. run hands the notice to
 * the winner through notifyUnit, which skips a unit with no bid and otherwise calls its sendNotice
 * with this object. An HTTP reply arrives in onReceiveHttpResponse and goes to response, which
 * only logs it at verbose level when there is a winner.
 */
package com.velvovik.internal.bidding

import android.util.Log
import com.velvovik.internal.http.HttpResponse
import com.velvovik.mediation.debug
import com.velvovik.mediation.isDebugLogEnabled
import com.velvovik.mediation.bidding.AuctionNotice
import com.velvovik.mediation.bidding.BiddingUnit
import com.velvovik.mediation.core.MediationAd
import org.json.JSONObject

internal class BidNotice : AuctionNotice, Runnable {

    val winner: BiddingUnit?

    constructor(
        reason: Int, secondPrice: Double, winnerId: Int, winner: BiddingUnit?
    ) : super(reason, secondPrice, winnerId) {
        this.winner = winner
    }

    constructor(winner: BiddingUnit, secondPrice: Double, winnerSourceId: Int) : super(
        0,
        secondPrice,
        winnerSourceId
    ) {
        this.winner = winner
    }

    override val ad: MediationAd?
        get() = winner?.activeAd

    override fun run() {
        winner?.let { notifyUnit(it) }
    }

    override fun response(json: JSONObject?) {
        winner ?: return
        json ?: return
        if (isDebugLogEnabled(winner, Log.VERBOSE))
            debug(winner, "Notice response: $json", Log.VERBOSE)
    }

    override fun onReceiveHttpResponse(response: HttpResponse) {
        response(
            response.toJsonObject()
                ?: JSONObject().put("error", response.error.toString())
                    .put("code", response.statusCode)
        )
    }

    fun notifyUnit(unit: BiddingUnit) {
        try {
            if (unit.bid == null) return
            unit.sendNotice(this)
        } catch (e: Throwable) {
            // A send failure, even one thrown from inside the unit, is logged through the same
            // path instead of escaping run.
            response(JSONObject().put("error", e.toString()))
        }
    }
}
