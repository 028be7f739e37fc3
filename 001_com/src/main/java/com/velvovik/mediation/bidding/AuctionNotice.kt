package com.velvovik.mediation.bidding

import com.velvovik.internal.http.HttpResponse
import com.velvovik.internal.http.HttpResponseListener
import com.velvovik.internal.mediation.AdSource
import com.velvovik.internal.mediation.AdSourceRegistry
import com.velvovik.mediation.core.MediationAd
import org.json.JSONObject

@Deprecated("Migrate to new mediation")
open class AuctionNotice(
    /**
     * The reason for losing auction.
     */
    val reason: Int,
    /**
     * The price for the losing bidder to beat.
     */
    val price: Double,
    val sourceId: Int
) : HttpResponseListener {

    /**
     * Indicates that was won.
     */
    fun isWon() = reason == 0

    /**
     * The winning Ad Network name.
     */
    val network: String
        get() {
            // Reading AdSource.ADMOB first makes sure the source registry is set up before the
            // lookup by sourceId.
            val ignored = AdSource.ADMOB
            return AdSource[sourceId].name
        }

    /**
     * Returns null here, so subclasses that have an ad must override it.
     */
    open val ad: MediationAd?
        get() = null

    /**
     * Callback from the service when the data sending is completed and the response field with the request result is received.
     *
     * @param obj A JSON object containing a response if not requested won then `null`
     * or an `error` data or an other data if the service was won.
     */
    open fun response(obj: JSONObject?) {}

    /**
     * Does nothing here, so an HTTP reply passed to this notice is dropped unless a subclass
     * overrides it.
     */
    override fun onReceiveHttpResponse(response: HttpResponse) {
    }

}
