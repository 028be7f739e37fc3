/*
 * Holds the shared state of one bid in a mediation auction: expiry time, clearing price, loss
 * reason, extras and a weakly held listener, on top of the mediation ad base. Unit id and bid
 * response are read from and written to the wrapped content request. failBid logs a readable
 * reason, sends a loss notice and then reports a load failure. Subclasses supply requestBid, which
 * starts a bid for a main request, auction id and floor.
 */
package com.velvovik.internal.bidding

import android.util.Log
import com.velvovik.internal.AdapterHolder
import com.velvovik.internal.content.AdContentRequest
import com.velvovik.internal.content.AbstractMediationParameters
import com.velvovik.internal.mediation.MediationAdBase2
import com.velvovik.internal.mediation.MediationUnit
import com.velvovik.mediation.DebugUnitLogger
import com.velvovik.mediation.api.MediationAdListener
import com.velvovik.mediation.core.MediationAd
import com.velvovik.mediation.core.MediationAdBid
import com.velvovik.mediation.core.MediationParameters
import com.cleversolutions.ads.AdError
import java.lang.ref.WeakReference

internal abstract class BidAdBase(
    data: MediationUnit,
    request: AdContentRequest
) : MediationAdBase2(data, request), MediationAdBid {

    /**
     * Wall-clock time in milliseconds at which the bid lapses; subclasses set and check it.
     */
    @JvmField
    var expireTime = 0L

    @JvmField
    var clearingPrice = 0.0

    @JvmField
    var lossReason = 33

    final override var extras: MediationParameters? = null

    override var creativeId: String?
        get() = adRef?.creativeId
        set(value) {
            adRef?.creativeId = value
        }

    final override fun getUnitId(): String = request.unitId

    final override fun setUnitId(value: String) {
        request.unitId = value
    }

    override fun isExpired(): Boolean {
        // Anything not currently cached counts as expired.
        return !isAdCached()
    }

    abstract fun requestBid(
        mainRequest: AdContentRequest,
        auctionId: String,
        floor: Double
    )

    /**
     * Reason codes 3, 7, 9 and 10 get fixed descriptions, and any other code is echoed in a
     * generic message. The loss notice goes out before the failure callback because a subclass's
     * noticeLoss needs the parsed bid, which it clears afterwards.
     */
    fun failBid(reason: Int) {
        val reasonDescription = when (reason) {
            3 -> "Invalid Bid response"
            7 -> "Missing ad markup"
            9 -> "Missing bid price"
            10 -> "Missing minimum data, or invalid currency"
            else -> "Invalid bid with reason $reason"
        }
        DebugUnitLogger.log(this, "Failed: $reasonDescription", Log.DEBUG)
        status = 2
        noticeLoss(reason, 0.0, 33)
        onAdLoadFailure(request, AdError(0, reasonDescription))
    }

    final override fun getBidPenalty(): Int {
        // Penalty in seconds taken from the network config, 0 when the parameter is unset; the
        // cast expects the config to be an AbstractMediationParameters.
        return (adapterHolder.network.getConfig() as AbstractMediationParameters)
            .getIntParameter("bid_penalty_sec", 0)
    }

    @JvmField
    val listenerHolder: AdapterHolder<MediationAdListener> = AdapterHolder(null)

    final override var listener: MediationAdListener?
        get() = listenerHolder.ref?.get()
        set(value) {
            // Kept as a weak reference, so this ad does not keep the listener alive; the getter
            // returns null once the listener has been collected.
            listenerHolder.ref = value?.let { WeakReference(it) }
        }

    final override fun getCachedAd(): MediationAd? {
        // Returns itself while cached, so any side effects of a subclass's isAdCached run on each
        // call.
        return if (isAdCached()) this else null
    }

    final override fun getBidResponse(): String? {
        return request.bidResponse
    }
}
