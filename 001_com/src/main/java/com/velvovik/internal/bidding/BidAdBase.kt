/*
 * Shared base for bid ad units. It exposes the request's bid response, forwards unitId to the load
 * request, and keeps expiry and clearing-price fields that subclasses fill in. Subclasses supply
 * requestBid and revenuePrecision. failWithReason turns a reason code into a failed load, with a
 * loss notice sent first.
 */
package com.velvovik.internal.bidding

import android.util.Log
import com.velvovik.internal.CallbackRef
import com.velvovik.internal.content.AdLoadRequest
import com.velvovik.internal.mediation.MediationAdUnit
import com.velvovik.internal.mediation.MediationData
import com.velvovik.mediation.debug
import com.velvovik.mediation.api.MediationAdListener
import com.velvovik.mediation.core.MediationAd
import com.velvovik.mediation.core.MediationAdBid
import com.velvovik.mediation.core.MediationParameters
import com.cleversolutions.ads.AdError
import java.lang.ref.WeakReference

internal abstract class BidAdBase(
    data: MediationData,
    request: AdLoadRequest
) : MediationAdUnit(data, request), MediationAdBid {
    final override val bidResponse: String?
        get() = request.bidResponse

    var expireTime = 0L

    var clearingPrice = 0.0

    var clearingSourceId = 33

    val listenerHolder = CallbackRef<MediationAdListener>(null)
    /**
     * The listener is held only through a WeakReference, so it can read back as null once nothing
     * else keeps it; assigning null clears the holder.
     */
    final override var listener: MediationAdListener?
        get() = listenerHolder.reference?.get() as MediationAdListener?
        set(value) {
            listenerHolder.reference = if (value != null) WeakReference(value) else null
        }

    final override var extras: MediationParameters? = null

    abstract override var revenuePrecision: Int

    final override fun getFloorPenaltySec(): Int =
        networkData.source.config.getIntParameter("bid_penalty_sec", 0)

    /**
     * The base rule treats expiry as having no cached ad; subclasses may override it with a
     * time-based check.
     */
    override val isExpired get() = !isAdCached()

    override var creativeId: String?
        get() = ad?.creativeId
        set(value) {
            ad?.creativeId = value
        }

    final override var unitId: String
        get() = request.unitId
        set(value) {
            request.unitId = value
        }

    final override fun takeAd(): MediationAd? = if (isAdCached()) this else null

    abstract fun requestBid(mainRequest: AdLoadRequest, auctionId: String, floor: Double)

    /**
     * Codes 3, 7, 9 and 10 get fixed messages, and any other code is embedded in a generic one.
     * The status is set before the loss notice with price 0.0 and before the failure callback, so
     * both run with the unit already marked.
     */
    fun failWithReason(reason: Int) {
        val message = when (reason) {
            3 -> "Invalid Bid response"
            7 -> "Missing ad markup"
            9 -> "Missing bid price"
            10 -> "Missing minimum data, or invalid currency"
            else -> "Invalid bid with reason $reason"
        }
        debug("Failed: $message", Log.DEBUG)
        status = 2
        noticeLoss(reason, 0.0, 33)
        onAdLoadFailure(request, AdError(0, message))
    }
}
