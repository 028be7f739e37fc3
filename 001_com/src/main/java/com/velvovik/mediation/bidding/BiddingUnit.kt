package com.velvovik.mediation.bidding

import android.util.Log
import androidx.annotation.CallSuper
import androidx.annotation.EmptySuper
import androidx.annotation.WorkerThread
import com.velvovik.internal.bidding.BidNotice
import com.velvovik.internal.content.AdLoadRequest
import com.velvovik.internal.http.HttpRequestTask
import com.velvovik.internal.http.HttpResponseListener
import com.velvovik.internal.services.AppServices
import com.velvovik.mediation.MediationAgent
import com.velvovik.mediation.MediationInfo
import com.velvovik.mediation.MediationUnit
import com.velvovik.mediation.core.MediationAd
import com.velvovik.mediation.core.MediationAdBid
import com.velvovik.mediation.core.MediationAdContentRequest
import com.velvovik.mediation.core.MediationAdUnitRequest
import com.velvovik.mediation.debug
import com.velvovik.mediation.isDebugLogEnabled
import com.velvovik.sdk.base.CASHandler
import com.cleversolutions.ads.AdError
import com.cleversolutions.ads.android.CAS
import okhttp3.Request
import okhttp3.RequestBody
import org.json.JSONObject
import java.util.UUID

/**
 * This class is used for clients to implement the Open RTB client on the Adapter side.
 */
@Deprecated("Use new MediationAd implementation")
abstract class BiddingUnit(
    type: Int,
    data: MediationInfo,
    placementId: String
) : MediationUnit(placementId, data), MediationAdBid {

    private var expired = false

    // Flag 8 is kept only when it is the only value, otherwise it is cleared
    val type = if (type != 8) {
        // Clears flag 8 when other bits are set, for example 9 becomes 1 and 8 stays 8.
        type and 8.inv()
    } else {
        type
    }

    /**
     * Stores the last bid response.
     */
    var bid: BidResponse? = null

    /**
     * Contains the demand source name associated with the waterfall.
     */
    var demandSource: String = data.net

    /**
     * Stores the last ad agent instance.
     */
    var activeAd: MediationAd? = null

    /**
     * Stores the last ad agent instance.
     */
    var agent: MediationAgent?
        get() = activeAd as? MediationAgent
        set(value) {
            activeAd = value
        }

    /**
     * Indicates that a bid has been received and is ready for the auction.
     */
    override fun isAdCached(): Boolean {
        return bid != null
    }

    /**
     * The price for the last ad.
     * The price must be greater than zero to quality in the auction.
     * The currency of the price is fixed in the BidResponse class and does not change here.
     */
    override var cpm: Double
        get() = bid?.price ?: 0.0
        /**
         * Not used
         */
        @Deprecated("Not used")
        set(value) {
        }

    /**
     * Returns the ad markup of the last bid.
     */
    override val bidResponse: String?
        get() = adMarkup

    /**
     * Used to override in child class to provide bid response for this MediationBid.
     */
    open val adMarkup: String?
        get() = bid?.adm

    /**
     * Set when the auction was lost and reset when a new bid is requested.
     */
    override val isExpired: Boolean
        get() = expired

    /**
     * Called by CAS to request a new bid via `bid()`.
     */
    @WorkerThread
    @CallSuper
    final override fun loadAd(request: MediationAdUnitRequest) {
        super.loadAd(request)
        expired = false
        // The cast throws if the request is not a BidRequest; expired is reset first so a new bid
        // is not reported as expired.
        bid(request as BidRequest)
    }

    /**
     * Request a new bid using the provided bid request data.
     * Send the network-specific request via the `processPOSTRequest()`.
     *
     * After successfully loading data, notify via `onRequestSuccess()`
     * and wait for `loadAdContent()` call.
     *
     * If failure, notify via `onBidRequestFailed()`.
     *
     * @param request data container includes all necessary data contextual information to pass into any supply-side platform (SSP)
     *
     * @see processPOSTRequest
     * @see onRequestSuccess()
     * @see onRequestFailed()
     */
    @WorkerThread
    @EmptySuper
    open fun bid(request: BidRequest) {
        // Subclasses must override without calling super, since the base body always throws.
        throw NotImplementedError()
    }

    @WorkerThread
    open fun initAgent(): MediationAgent? {
        return agent
    }

    /**
     * Copies this unit's state into the agent and makes it the activeAd, so later reads of agent
     * and activeAd return it.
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

    @WorkerThread
    @CallSuper
    override fun disposeAd() {
        super.disposeAd()
        disposeBid()
        // activeAd is cleared before destroy, so a re-entrant call does not destroy the same ad
        // twice.
        activeAd?.let { cache ->
            activeAd = null
            cache.destroy()
        }
    }

    @WorkerThread
    @CallSuper
    open fun disposeBid() {
        bid = null
    }

    @WorkerThread
    protected fun onBidRequestFailed(message: String) {
        onRequestFailed(AdError(0, message))
    }

    /**
     * Receive information and content of the auction.
     *
     * Sends the auction notice, then uses the ready ad from `activeAd` if it is not expired,
     * otherwise creates a new agent via `initAgent()` and starts loading it.
     * Finally, `activeAd` is cleared and this unit is destroyed.
     *
     * @param request container includes URL of content loading and ORTB notices.
     * @param secondPrice the value of "clearing price".
     * @param secondSource the source id of Ad Network that has the second highest price.
     */
    override fun loadAdContent(
        request: MediationAdContentRequest,
        secondPrice: Double,
        secondSource: Int
    ) {
        // The notice is sent before content is handed over, whichever path follows.
        BidNotice(this, secondPrice, secondSource).notifyUnit(this)

        request as AdLoadRequest
        val ad = activeAd
        // A ready, non-expired ad is reused; otherwise a new agent is built and loaded.
        if (ad != null && !ad.isExpired) {
            if (isDebugLogEnabled(2)) {
                debug("${ad.sourceName}: Use ready ad content", 2)
            }
            request.onContentLoaded(ad, null)
        } else {
            val nextAd = try {
                initAgent()
            } catch (err: AssertionError) {
                throw err
            } catch (err: Throwable) {
                debug("Override loader failed ${Log.getStackTraceString(err)}", 6)
                null
            }
            nextAd?.apply {
                networkInfo = this@BiddingUnit.networkInfo
                cpm = this@BiddingUnit.cpm
                revenuePrecision = this@BiddingUnit.revenuePrecision
                creativeId = this@BiddingUnit.creativeId
                listener = this@BiddingUnit.listener
            }
            // nextAd may be null here when initAgent returned nothing or threw.
            request.startLoading(nextAd)
        }

        // Cleared before destroy so the ad handed to the request is no longer owned by this unit.
        activeAd = null
        try {
            destroy() // Inform the element that it is not needed.
        } catch (err: AssertionError) {
            throw err
        } catch (err: Throwable) {
            debug("On Destroy ad ${Log.getStackTraceString(err)}", 6)
        }
    }

    /**
     * Marks the bid as expired and sends the loss notice.
     */
    override fun noticeLoss(reason: Int, winnerPrice: Double, winnerSource: Int) {
        // Set first so isExpired is already true while the loss notice is being sent.
        expired = true
        BidNotice(reason, winnerPrice, winnerSource, this).notifyUnit(this)
    }

    /**
     * Sends notifications to the Ad Server about the win or loss of the auction.
     *
     * On a win, the win notice url is requested and the notice receives the response.
     * On a loss, the loss notice url is requested, this unit is destroyed
     * and the notice receives null, since the loss is not counted as an error.
     *
     * @param notice the `AuctionNotice` containing the `price`, `network`, and `reason` of the loss.
     */
    open fun sendNotice(notice: AuctionNotice) {
        if (notice.isWon()) {
            val bid = bid
            if (bid == null) {
                // A win with no stored bid is reported as an error instead of a request.
                notice.response(JSONObject().put("error", "Bid is null"))
            } else {
                val url = bid.createWinNoticeUrl(notice.price)
                if (url != null) {
                    processGETRequest(url, notice)
                } else {
                    // A bid with no win url still completes the notice, with a null response.
                    notice.response(null)
                }
            }
        } else {
            // The loss url is requested with no listener, so its reply is ignored.
            bid?.createLossNoticeUrl(notice.reason, notice.price)?.let { url ->
                processGETRequest(url, null)
            }
            try {
                destroy() // Inform the element that it is not needed.
            } catch (err: AssertionError) {
                throw err
            } catch (err: Throwable) {
                debug("On Destroy ad ${Log.getStackTraceString(err)}", 6)
            }
            // The loss completes with null after destroy, whether or not a url was sent.
            notice.response(null)
        }
    }

    /**
     * The method is called when the element is fully loaded.
     */
    @CallSuper
    open fun onLoaded(agent: MediationAgent) {
        // The agent finished loading, so its link to the load request is dropped before success is
        // reported.
        agent.loadAdRequest = null
        agent.cpm = cpm
        agent.revenuePrecision = revenuePrecision
        // The creative id flows from the agent to this unit, unlike cpm and precision, which flow
        // the other way.
        creativeId = agent.creativeId
        onRequestSuccess()
    }

    /**
     * Wrapper to send POST requests using standard CAS requester.
     *
     * The response is delivered to the load callback of the current request.
     * If the load callback is not a response listener, the request fails.
     *
     * @param host the target url.
     * @param postBody the POST request data.
     *
     * @see onRequestSuccess
     * @see onRequestFailed
     */
    @WorkerThread
    protected fun processPOSTRequest(host: String, postBody: String) {
        // Unescapes forward slashes that JSON serialisation may escape as "\/".
        val json = postBody.replace("\\/", "/")
        val request = loadAdRequest?.loadCallback as? HttpResponseListener
        // Fails at once when the load callback cannot receive the HTTP reply.
        if (request == null) {
            onRequestFailed(AdError(0, "Load callback not implement HttpResponse.Listener"))
            return
        }

        val requestBuilder = Request.Builder()
            .url(host)
            .post(RequestBody.create(null, json))
            .header("x-openrtb-version", "2.5")
            .header("User-Agent", "CAS/" + CAS.getSDKVersion())
        AppServices.geoInfo?.countryCode?.let { country ->
            requestBuilder.addHeader("X-Country-Code", country)
        }
        CASHandler.postIO(HttpRequestTask(requestBuilder, request))
    }

    /**
     * Wrapper to send GET requests using standard CAS requester.
     * @param host the request url
     */
    protected fun processGETRequest(host: String) {
        processGETRequest(host, null)
    }

    /**
     * Wrapper to send GET requests using standard CAS requester.
     * @param host the request url
     * @param listener the response listener
     */
    protected fun processGETRequest(host: String, listener: HttpResponseListener?) {
        val requestBuilder = Request.Builder().url(host)
        CASHandler.postIO(HttpRequestTask(requestBuilder, listener))
    }

    /**
     * Stores the parent listener in the Agent instance and configures it as the listener.
     * Skip this step
     * if you did not use the `loadAd()` mechanism from the `agent` to load the ad.
     *
     * @param agent instance of any MediationAgent
     */
    @Deprecated("Use agent.loadAd(request) instead")
    protected fun setSelfLoadListenerFor(agent: MediationAgent) {
        agent.loadAdRequest = loadAdRequest
    }

    // Deprecations

    /**
     * Generates a unique string representing the auction id.
     */
    @Deprecated("Use request.auctionId instead")
    val auctionId: String
        get() = UUID.randomUUID().toString()

    @Deprecated("No longer support")
    @WorkerThread
    fun findNetworkECPM(net: String, adType: Int): Double {
        // Always 0.001 whatever the arguments.
        return 0.001
    }

    @Deprecated("No longer supported")
    val lastPrice: Double
        get() = cpm

    /**
     * Marking objects is no longer needed.
     */
    @Deprecated("No longer used")
    protected fun setExpireBid() {
    }
}
