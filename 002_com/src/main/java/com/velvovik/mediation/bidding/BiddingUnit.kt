/*
 * Runs one bidding round for a mediation unit and then hands the result to content loading. loadAd
 * clears the expired flag and calls bid, which subclasses implement and which ends in onLoaded or
 * onBidRequestFailed. loadAdContent passes either a ready ad from activeAd or an agent to the
 * content request, then destroys this unit. noticeLoss marks the unit expired. sendNotice answers
 * an AuctionNotice by firing the bid's win or loss URL as a GET request.
 */
package com.velvovik.mediation.bidding

import android.util.Log
import androidx.annotation.CallSuper
import androidx.annotation.EmptySuper
import androidx.annotation.WorkerThread
import com.velvovik.internal.bidding.BidNotice
import com.velvovik.internal.content.AdContentRequest
import com.velvovik.internal.http.HttpRequestTask
import com.velvovik.internal.http.HttpResponseListener
import com.velvovik.internal.services.SdkService
import com.velvovik.mediation.DebugUnitLogger
import com.velvovik.mediation.MediationAgent
import com.velvovik.mediation.MediationInfo
import com.velvovik.mediation.MediationUnit
import com.velvovik.mediation.core.MediationAd
import com.velvovik.mediation.core.MediationAdBid
import com.velvovik.mediation.core.MediationAdContentRequest
import com.velvovik.mediation.core.MediationAdUnitRequest
import com.velvovik.sdk.base.CASHandler
import com.cleversolutions.ads.AdError
import com.cleversolutions.ads.android.CAS
import okhttp3.Request
import okhttp3.RequestBody
import org.json.JSONObject
import java.util.UUID

@Deprecated("Use new MediationAd implementation")
abstract class BiddingUnit(
    type: Int,
    data: MediationInfo,
    placementId: String
) : MediationUnit(placementId, data), MediationAdBid {

    /**
     * Type 8 is kept as it is; any other value has its 8 bit cleared, so 9 becomes 1 and 12
     * becomes 4.
     */
    val type = if (type == 8) type
    else type and 8.inv()

    private var expired: Boolean = false

    var bid: BidResponse? = null
    var demandSource: String = data.net

    /**
     * Holds the ad between bidding and content loading; agent reads and writes this same field.
     */
    var activeAd: MediationAd? = null
    var agent: MediationAgent?
        get() = activeAd as? MediationAgent
        set(value) {
            activeAd = value
        }

    @Deprecated("No longer supported")
    val lastPrice: Double
        get() = cpm

    /**
     * The price comes from the current bid, or 0.0 when there is none.
     */
    override var cpm: Double
        @Deprecated("Not used")
        set(value) {
        }
        get() = bid?.price ?: 0.00

    open val adMarkup: String?
        get() = bid?.adm

    override val bidResponse: String?
        get() = adMarkup


    override fun isAdCached(): Boolean {
        return bid != null
    }

    override val isExpired: Boolean
        get() = expired

    @WorkerThread
    @CallSuper
    final override fun loadAd(request: MediationAdUnitRequest) {
        super.loadAd(request)
        expired = false
        // Throws ClassCastException if the request is not a BidRequest.
        bid(request as BidRequest)
    }

    @Deprecated("No longer support")
    @WorkerThread
    fun findNetworkECPM(net: String, adType: Int): Double {
        return 0.001
    }

    @WorkerThread
    @EmptySuper
    open fun bid(request: BidRequest) {
        throw NotImplementedError()
    }

    @WorkerThread
    open fun initAgent(): MediationAgent? {
        return agent
    }

    /**
     * Copies this unit's price, network and listener state onto the agent, shares this unit's load
     * request with it, and keeps it as activeAd.
     */
    protected fun initAgentOnBidRequest(agent: MediationAgent) {
        agent.networkInfo = networkInfo
        agent.cpm = cpm
        agent.revenuePrecision = revenuePrecision
        agent.creativeId = creativeId
        agent.listener = listener
        setSelfLoadListenerFor(agent)
        activeAd = agent
    }

    @CallSuper
    @WorkerThread
    override fun disposeAd() {
        super.disposeAd()
        disposeBid()
        activeAd?.let {
            activeAd = null
            it.destroy()
        }
    }

    @CallSuper
    @WorkerThread
    open fun disposeBid() {
        bid = null
    }

    @WorkerThread
    protected fun onBidRequestFailed(message: String) {
        onRequestFailed(AdError(0, message))
    }

    override fun loadAdContent(
        request: MediationAdContentRequest,
        secondPrice: Double,
        secondSource: Int
    ) {
        // A notice built from this unit and the second price and source is sent before any content
        // loads.
        BidNotice(this, secondPrice, secondSource).notifyUnit(this)

        val contentRequest = request as AdContentRequest
        // An unexpired ad is handed over directly and no agent is created; clearing activeAd means
        // this unit no longer holds the handed-over ad.
        activeAd?.let { ad ->
            if (!ad.isExpired) {
                if (DebugUnitLogger.isLoggable(this, 2)) {
                    DebugUnitLogger.log(
                        this,
                        "${ad.sourceName}: Use ready ad content",
                        2
                    )
                }
                contentRequest.onAdLoaded(ad, null)
                activeAd = null
                try {
                    destroy()
                } catch (e: Throwable) {
                    DebugUnitLogger.log(
                        this,
                        "On Destroy ad ${Log.getStackTraceString(e)}",
                        6
                    )
                }
                return
            }
        }
        // An exception from initAgent is logged and treated as no agent, so loadAgent can receive
        // null.
        val agent = try {
            initAgent()
        } catch (e: Throwable) {
            DebugUnitLogger.log(
                this,
                "Override loader failed ${Log.getStackTraceString(e)}",
                6
            )
            null
        }
        // Copies the same state as initAgentOnBidRequest, but does not set the load request or
        // keep the agent.
        if (agent != null) {
            agent.networkInfo = networkInfo
            agent.cpm = cpm
            agent.revenuePrecision = revenuePrecision
            agent.creativeId = creativeId
            agent.listener = listener
        }

        contentRequest.loadAgent(agent)
        activeAd = null
        try {
            destroy()
        } catch (e: Throwable) {
            DebugUnitLogger.log(this, "On Destroy ad ${Log.getStackTraceString(e)}", 6)
        }
    }

    /**
     * isExpired stays true until the next loadAd.
     */
    override fun noticeLoss(reason: Int, winnerPrice: Double, winnerSource: Int) {
        expired = true
        BidNotice(reason, winnerPrice, winnerSource, this).notifyUnit(this)
    }

    open fun sendNotice(notice: AuctionNotice) {
        // A win needs a bid. Without one, the notice gets an error object; without a win URL, it
        // gets null and no request is sent.
        if (notice.isWon) {
            val bid = bid
            if (bid == null) {
                notice.response(JSONObject().put("error", "Bid is null"))
                return
            }
            val url = bid.createWinNoticeUrl(notice.price)
            if (url != null) {
                // The notice is the HTTP listener, so the reply goes to its onReceiveHttpResponse.
                processGETRequest(url, notice)
            } else {
                notice.response(null)
            }
        } else {
            // A loss fires its URL with no listener, then destroys this unit even when there is no
            // URL.
            val url = bid?.createLossNoticeUrl(notice.reason, notice.price)
            if (url != null) {
                processGETRequest(url)
            }
            try {
                destroy()
            } catch (e: Throwable) {
                DebugUnitLogger.log(this, "On Destroy ad ${Log.getStackTraceString(e)}", 6)
            }
            notice.response(null)
        }
    }

    @CallSuper
    open fun onLoaded(agent: MediationAgent) {
        agent.loadAdRequest = null
        agent.cpm = cpm
        agent.revenuePrecision = revenuePrecision
        creativeId = agent.creativeId
        onRequestSuccess()
    }

    @Deprecated("No longer used")
    protected fun setExpireBid() {
    }

    @WorkerThread
    protected fun processPOSTRequest(host: String, postBody: String) {
        // Turns escaped \/ sequences back into plain slashes before sending.
        val body = postBody.replace("\\/", "/")
        // The load callback must also be an HttpResponseListener to receive the bid reply;
        // otherwise the request fails before anything is sent.
        val listener = (loadAdRequest?.getLoadCallback() as? HttpResponseListener)
        if (listener == null) {
            onRequestFailed(AdError(0, "Load callback not implement HttpResponse.Listener"))
            return
        }
        val requestBuilder = Request.Builder()
            .url(host)
            .post(RequestBody.create(null, body))
            .header("x-openrtb-version", "2.5")
            .header("User-Agent", "CAS/${CAS.getSDKVersion()}")
        // The country header is added only when a country code is known.
        val countryCode = SdkService.locationManager.countryCode
        if (countryCode != null) {
            requestBuilder.addHeader("X-Country-Code", countryCode)
        }
        CASHandler.postIO(
            HttpRequestTask(
                requestBuilder,
                listener
            )
        )
    }

    protected fun processGETRequest(host: String) {
        processGETRequest(host, null)
    }

    /**
     * Queues the request on the IO handler; the one-argument overload passes a null listener.
     */
    protected fun processGETRequest(host: String, listener: HttpResponseListener?) {
        CASHandler.postIO(
            HttpRequestTask(
                Request.Builder().url(host),
                listener
            )
        )
    }

    @Deprecated("Use request.auctionId instead")
    val auctionId: String
        get() = UUID.randomUUID().toString()

    @Deprecated("Use agent.loadAd(request) instead")
    protected fun setSelfLoadListenerFor(agent: MediationAgent) {
        agent.loadAdRequest = loadAdRequest
    }

}
