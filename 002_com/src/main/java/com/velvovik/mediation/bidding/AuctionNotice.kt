/*
 * Describes one auction outcome for a source: reason zero means a win, and the source id is
 * resolved to a network name. The response hooks do nothing unless a subclass overrides them.
 */
package com.velvovik.mediation.bidding

import com.velvovik.internal.http.HttpResponse
import com.velvovik.internal.http.HttpResponseListener
import com.velvovik.internal.mediation.MediationNetwork
import com.velvovik.mediation.core.MediationAd
import org.json.JSONObject

@Deprecated("Migrate to new mediation")
open class AuctionNotice(
    val reason: Int,
    val price: Double,
    val sourceId: Int
) : HttpResponseListener {

    val isWon: Boolean
        get() = reason == 0
    open val ad: MediationAd?
        get() = null

    val network: String
        get() = MediationNetwork.find(sourceId).name

    /**
     * BiddingUnit.sendNotice calls this with null or with an error object.
     */
    open fun response(obj: JSONObject?) {}

    override fun onReceiveHttpResponse(response: HttpResponse) {}

}
