/*
 * Runs a server-side bid for one mediation unit over HTTP, then loads the won creative. requestBid
 * resets state, records floor and auction id, and either reuses cached signals or asks the adapter
 * for them; onSignalAdSuccess posts fetchBid to the IO handler, which builds the body, sends it to
 * endpoint and passes the response to handleBidResponse. A valid bid stores price, markup and a
 * five-minute expiry before load success is reported. When the auction ends, loadAdContent sends
 * the win notice, prepares billing and hands over the markup, while noticeLoss sends the loss
 * notice; both end with clear.
 */
package com.velvovik.internal.bidding

import android.util.Log
import com.velvovik.internal.CASUtils
import com.velvovik.internal.bidding.source.YandexBidder
import com.velvovik.internal.content.AdContentRequest
import com.velvovik.internal.content.AbstractMediationParameters
import com.velvovik.internal.content.LoadError
import com.velvovik.internal.http.HttpCallTask
import com.velvovik.internal.http.HttpUtils
import com.velvovik.internal.main.MainRegistry
import com.velvovik.internal.mediation.MediationUnit
import com.velvovik.internal.mediation.AdNetworkInfo
import com.velvovik.internal.mediation.NetworkConfig
import com.velvovik.internal.services.SdkService
import com.velvovik.mediation.DebugUnitLogger
import com.velvovik.mediation.api.MediationAdSignalCallback
import com.velvovik.mediation.bidding.BidResponse
import com.velvovik.mediation.core.MediationAd
import com.velvovik.mediation.core.MediationAdContentRequest
import com.velvovik.mediation.core.MediationAdUnitRequest
import com.velvovik.sdk.base.CASHandler
import com.cleversolutions.ads.AdError
import okhttp3.Request
import okhttp3.Response
import okhttp3.internal.http2.ConnectionShutdownException
import org.json.JSONObject
import org.json.JSONTokener
import java.io.IOException
import java.io.InterruptedIOException
import java.net.ConnectException
import java.net.NoRouteToHostException
import java.net.UnknownHostException
import java.util.concurrent.TimeoutException
import javax.net.ssl.SSLException

internal abstract class BidMediationAd(
    data: MediationUnit,
    request: AdContentRequest,
    @JvmField val endpoint: String
) : BidAdBase(data, request), MediationAdSignalCallback {

    @JvmField
    var signalData = ""

    @JvmField
    var bidResponse: BidResponse? = null

    @JvmField
    var auctionId = ""

    override var creativeId: String?
        get() = bidResponse?.creativeID
        set(_) {
        }

    final override var revenuePrecision: Int
        get() = 1
        set(_) {}

    /**
     * A bid counts as cached while it has markup, no loss has been applied, and its expiry is zero
     * or in the future. An expired bid has side effects: the listener is told it expired, with
     * errors only logged, and a loss notice with reason 2 is sent.
     */
    final override fun isAdCached(): Boolean {
        if (getBidResponse() != null && !isLossApplied) {
            val expire = expireTime
            if (expire == 0L || expire > System.currentTimeMillis()) {
                return true
            }
            try {
                listener?.onAdExpired(this)
            } catch (e: Throwable) {
                DebugUnitLogger.log(this, "Expire ${Log.getStackTraceString(e)}", Log.ERROR)
            }
            noticeLoss(2, 0.0, 33)
        }
        return false
    }

    final override fun isExpired(): Boolean {
        val expire = expireTime
        // Unlike isAdCached, a zero expiry counts as expired here, as does missing markup.
        return getBidResponse() == null || expire == 0L || expire < System.currentTimeMillis()
    }

    internal open fun extractAdm(bid: BidResponse): String? {
        // An empty markup string becomes null, so callers test a single case.
        return bid.adm.ifEmpty { null }
    }

    /**
     * Subclasses may read the markup from the raw body; by default the parsed bid's markup is
     * used.
     */
    internal open fun extractAdmFromBody(bid: BidResponse, body: String): String? {
        return extractAdm(bid)
    }

    internal open fun createRequest(url: String): Request.Builder {
        val builder = Request.Builder()
            .url(url)
            .header("User-Agent", "CAS/4.5 (+https://sdk.example/mediation)")
        // The optional headers are added only when the device user agent or country code is known.
        SdkService.deviceInfo.userAgent?.let {
            builder.addHeader("X-Device-User-Agent", it)
        }
        SdkService.locationManager.countryCode?.let {
            builder.addHeader("X-Country-Code", it)
        }
        return builder
    }

    final override fun requestBid(mainRequest: AdContentRequest, auctionId: String, floor: Double) {
        // Reset first, so the adapter, bid or status of an earlier round is not reused.
        adapter = null
        bidResponse = null
        status = 10
        // Without an endpoint the bid fails at once with code 10 and no signals are collected.
        if (endpoint.isEmpty()) {
            onAdLoadFailure(request, AdError(10, "Endpoint not set"))
            return
        }
        request.floor = floor
        this.auctionId = auctionId
        request.loadAdFor(mainRequest)

        if (isBidTrackingEnabled()) {
            MainRegistry.getEvent(17, request.casId)?.apply {
                writeRequest(this@BidMediationAd.request)
                run()
            }
        }

        // Cached signals skip adapter initialization only when cache_signals is 1. Otherwise
        // signals are cleared, and this object is registered as the signal callback before the
        // adapter is initialized.
        if (signalData.isNotEmpty()
            && (adapterHolder.network.getConfig() as AbstractMediationParameters)
                .getIntParameter("cache_signals", 0) == 1
        ) {
            DebugUnitLogger.log(this, "Apply signal data from cache", Log.VERBOSE)
            onSignalAdSuccess(signalData)
            return
        }
        signalData = ""
        request.signalCallback = this
        request.initAdapter()
    }

    final override fun onSignalAdFailure(error: AdError) {
        // Only an error with code 0 can be turned into an empty-signal success. The empty_signals
        // parameter decides; it defaults to 1 for network indexes 15 and 25 and to 0 for all
        // others. Any other error fails the load.
        if (error.code == 0) {
            val params = adapterHolder.network.getConfig()
            val key = "empty_signals"
            val networkIndex = (params as NetworkConfig).networkIndex
            val defValue = (networkIndex == 15 || networkIndex == 25)
            if (params.getIntParameter(key, if (defValue) 1 else 0) == 1) {
                DebugUnitLogger.log(this, "Apply empty signal data", Log.VERBOSE)
                onSignalAdSuccess("")
                return
            }
        }
        onAdLoadFailure(request, error)
    }

    override fun onSignalAdSuccess(signalData: String) {
        this.signalData = signalData
        // The load callback and timestamp are set before the fetch is posted, so the response
        // handling and latency tracking that follow find them in place.
        request.loadCallback = this
        request.timestamp = System.currentTimeMillis()
        CASHandler.postIO { fetchBid(this) }
    }

    internal open fun isNotBidSource(): Boolean {
        // Every bidder except that one subclass passes true to setJsonBody.
        return this !is YandexBidder
    }

    /**
     * A bid_floor parameter in the adapter config is in cents: 150 gives 1.5. Without it, or when
     * it is negative, the request floor is rounded down to cents, so 1.239 gives 1.23. A floor of
     * 0.01 or less becomes 0.01, or 0.0 in test mode.
     */
    internal fun getBidFloor(): Double {
        val param = request.adapter?.let {
            (it.config as AbstractMediationParameters).getIntParameter("bid_floor", -1)
        }
        return if (param != null && param >= 0) {
            param / 100.0
        } else {
            val floor = request.floor
            if (floor > 0.01) {
                Math.floor(floor * 100.0) / 100.0
            } else if (SdkService.isTestMode) 0.0 else 0.01
        }
    }

    internal abstract fun buildRequestBody(): String

    /**
     * Status 204 is a no-fill and 200 is parsed as a bid. Any other status fails with code 10 for
     * 4xx and 0 otherwise, and the message carries the body. A body that is not a JSON object
     * throws on the cast, and that error, like any parse error, goes through handleFetchError.
     */
    internal open fun handleBidResponse(response: Response) {
        try {
            val body = HttpUtils.readResponseBody(response)
            when (val code = response.code) {
                204 -> request.onFailure(AdError.NO_FILL)
                200 -> {
                    if (body.isNullOrEmpty()) {
                        DebugUnitLogger.log(this, "Bid Response with empty json body", Log.VERBOSE)
                        request.onFailure(AdError.NO_FILL)
                        return
                    }

                    CASUtils.logBody(this, "Response", body)
                    val bodyJson = JSONTokener(body).nextValue() as JSONObject
                    // parseBid is given the auction id; a null result fails with the message
                    // extracted from the JSON.
                    val bid = CASUtils.parseBid(bodyJson, auctionId)
                    if (bid == null) {
                        // null response
                        request.onFailure(AdError(0, CASUtils.errorMessage(bodyJson)))
                        return
                    }
                    bidResponse = bid

                    // The bid price becomes the request floor. A price below 0.001 fails with
                    // reason 9, except in test mode, where the floor is forced to 1.0 and the bid
                    // goes on.
                    request.floor = bid.price
                    if (bid.price < 0.001) {
                        if (!SdkService.isTestMode) {
                            failBid(9)
                            return
                        }
                        request.floor = 1.0
                    }

                    // The markup is stored on the request because getBidResponse reads it from
                    // there; null or empty markup fails with reason 7.
                    request.bidResponse = extractAdmFromBody(bid, body)
                    if (getBidResponse().isNullOrEmpty()) {
                        failBid(7)
                        return
                    }

                    // Validate currency
                    if (bid.currency.isNotEmpty() && bid.currency != "USD") {
                        failBid(10)
                        return
                    }

                    // Bid stays valid for 5 minutes
                    expireTime = System.currentTimeMillis() + 5 * 60 * 1000
                    // Success is reported only after price, markup and currency pass and the
                    // expiry is set, so the bid counts as cached from the first check.
                    request.onAdLoaded(this, null)
                }
                else -> request.onFailure(
                    AdError(
                        if (code in 400..499) 10 else 0,
                        "Invalid Bid request ${code} $body"
                    )
                )
            }
        } catch (e: Throwable) {
            handleFetchError(e)
        }
    }

    final override fun onAdLoadSuccess(
        request: MediationAdUnitRequest<MediationAdContentRequest>,
        ad: MediationAd
    ) {
        // When bid_track is positive, a tracking event records the request and its elapsed time
        // before the base success handling runs.
        if (isBidTrackingEnabled()) {
            MainRegistry.getEvent(18, this.request.casId)?.apply {
                writeRequest(this@BidMediationAd.request)
                val latency = this@BidMediationAd.request.getElapsedTime()
                writer.writeKey("latency")
                writer.writeValue(latency)
                CASHandler.work(this)
            }
        }
        super.onAdLoadSuccess(request, ad)
        adRef = null
    }

    fun handleFetchError(e: Throwable) {
        if (SdkService.isDebugMode && e is IOException) {
            DebugUnitLogger.log(this, "(D) Network error ${Log.getStackTraceString(e)}", Log.DEBUG)
        }
        // Connection failures map to NO_CONNECTION, and socket timeouts count too because they are
        // InterruptedIOException. SSL and no-route errors report only the class name, other IO
        // errors their full text. Any other throwable is wrapped in LoadError with its cause.
        val error = when (e) {
            is UnknownHostException,
            is ConnectException,
            is ConnectionShutdownException,
            is InterruptedIOException,
            is TimeoutException -> AdError.NO_CONNECTION
            is SSLException, is NoRouteToHostException -> AdError(0, e.javaClass.simpleName)
            is IOException -> AdError(0, e.toString())
            else -> LoadError(
                "Fetch bid failed",
                e
            )
        }
        request.onFailure(error)
    }

    override fun loadAdContent(
        request: MediationAdContentRequest,
        nextBestPrice: Double,
        reason: Int
    ) {
        // The clearing price only rises: a higher next best price replaces it, along with the
        // reason that is later looked up as the runner-up network. Starting from 0.5, a next best
        // price of 0.7 gives 0.7, while 0.3 leaves 0.5.
        if (clearingPrice < nextBestPrice) {
            clearingPrice = nextBestPrice
            lossReason = reason
        }
        status = 10

        // With no usable clearing price it falls back to 80% of the floor, which here is the bid
        // price: a floor of 2.0 gives 1.6.
        if (clearingPrice < 0.0001) {
            clearingPrice = this.request.floor * 0.8
        }

        DebugUnitLogger.log(this, Log.DEBUG) {
            val network = AdNetworkInfo[lossReason]
            val floor = SdkService.revenueFormat.format(this.request.floor)
            val bid = SdkService.revenueFormat.format(clearingPrice)
            "Won notice \$$floor, clearing price \$$bid from ${network.name}"
        }

        bidResponse?.let { bid ->
            bid.createWinNoticeUrl(clearingPrice)?.let {
                // The win notice is sent right away. The billing call is built with the same
                // headers but only stored on the content request under cas_bid_bill, not run here.
                HttpCallTask(createRequest(it), this).run()
            }

            @Suppress("SpellCheckingInspection")
            bid.createBillingUrl(clearingPrice)?.let {
                DebugUnitLogger.log(this, "Create billing url: $it", Log.VERBOSE)
                val callTask = HttpCallTask(
                    createRequest(it),
                    this, 2000
                )
                request.setParameter("cas_bid_bill", callTask)
            }

            request.setParameter("cas_bid_crid", creativeId)
            // Macros in the markup are filled with the floor and the next best price before the
            // content request receives it.
            getBidResponse()?.let { mainResponse ->
                (request as AdContentRequest).bidResponse =
                    bid.applyMacros(mainResponse, this.request.floor, nextBestPrice, "")
            }
        }

        request.setParameter("cas_bid_auction_id", auctionId)

        if (isBidTrackingEnabled()) {
            MainRegistry.getEvent(19, this.request.casId)?.apply {
                writeRequest(this@BidMediationAd.request)
                CASHandler.work(this)
            }
        }

        // The content request gets the adapter holder as its timeout source. Its previous job is
        // cancelled and it is scheduled again with CASHandler.post(50000, ...) before loading
        // starts. clear then resets this bid's own state.
        val contentRequest = request as AdContentRequest
        contentRequest.timeoutSource = adapterHolder
        contentRequest.cancelJob()
        CASHandler.post(50000, contentRequest)
        request.loadAdContent()
        clear()
    }

    /**
     * Without a parsed bid this returns without logging anything, and an already applied loss is
     * only logged. Otherwise the loss URL is called if the bid builds one, an optional tracking
     * event is sent, and the state is cleared.
     */
    override fun noticeLoss(reason: Int, clearingPrice: Double, nextBestNetwork: Int) {
        val bid = bidResponse ?: return
        if (isLossApplied) {
            DebugUnitLogger.log(this, "Operation Notice Loss not applied", Log.DEBUG)
            return
        }

        DebugUnitLogger.log(this, Log.DEBUG) {
            val network = AdNetworkInfo[nextBestNetwork]
            val bid = SdkService.revenueFormat.format(clearingPrice)
            "Loss notice reason $reason, won ${network.name}:\$$bid"
        }

        bid.createLossNoticeUrl(reason, clearingPrice)?.let {
            HttpCallTask(createRequest(it), this).run()
        }

        if (isBidTrackingEnabled()) {
            MainRegistry.getEvent(20, this.request.casId)?.apply {
                writeRequest(this@BidMediationAd.request)
                CASHandler.work(this)
            }
        }
        clear()
    }

    final override fun clear() {
        // Resets every field that requestBid and handleBidResponse fill, including the markup and
        // floor on the request, before the base class clears its own state.
        expireTime = 0L
        auctionId = ""
        signalData = ""
        bidResponse = null
        request.bidResponse = null
        request.floor = 0.0
        super.clear()
    }

    fun isBidTrackingEnabled(): Boolean {
        // Tracking needs an initialized adapter, and is off without one.
        val adapter = request.adapter ?: return false
        return (adapter.config as AbstractMediationParameters).getIntParameter("bid_track", 0) > 0
    }

    companion object {
        @JvmStatic
        private fun fetchBid(bid: BidMediationAd) {
            try {
                DebugUnitLogger.log(bid, "Fetch bid", Log.DEBUG)
                val requestBody = bid.buildRequestBody()
                val request = bid.createRequest(bid.endpoint)
                HttpUtils.setJsonBody(request, requestBody, bid.isNotBidSource())
                bid.handleBidResponse(HttpUtils.executeRequest(request, bid))
            } catch (e: Throwable) {
                bid.handleFetchError(e)
            }
        }
    }
}
