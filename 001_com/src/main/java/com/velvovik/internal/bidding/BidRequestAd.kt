/*
 * Runs one bid round for an ad unit against an HTTP endpoint. requestBid resets state and gets
 * signals from the cache, as an empty value or from the adapter. onSignalAdSuccess then posts
 * fetchBid to the IO handler, which sends the subclass's JSON body and passes the reply to
 * handleResponse. A valid bid stores its markup, price and a five-minute expiry on the request.
 * loadAdContent then sends the win and billing notices, while noticeLoss sends a loss notice, and
 * both end in destroyAd.
 */
package com.velvovik.internal.bidding

import android.util.Log
import com.velvovik.internal.CASUtils
import com.velvovik.internal.bidding.source.RtbRewardedBidSource
import com.velvovik.internal.content.AdErrorWithCause
import com.velvovik.internal.content.AdLoadRequest
import com.velvovik.internal.http.TrackingCallRequest
import com.velvovik.internal.http.execute
import com.velvovik.internal.http.jsonBody
import com.velvovik.internal.http.readBody
import com.velvovik.internal.main.AdapterRegistry
import com.velvovik.internal.mediation.AdSourceRegistry
import com.velvovik.internal.mediation.MediationData
import com.velvovik.internal.services.AppServices
import com.velvovik.mediation.debug
import com.velvovik.mediation.isDebugLogEnabled
import com.velvovik.mediation.api.MediationAdSignalCallback
import com.velvovik.mediation.bidding.BidResponse
import com.velvovik.mediation.core.MediationAd
import com.velvovik.mediation.core.MediationAdContentRequest
import com.velvovik.mediation.core.MediationAdUnitRequest
import com.velvovik.sdk.base.CASHandler
import com.cleversolutions.ads.AdError
import okhttp3.Request
import okhttp3.Response
import org.json.JSONObject
import org.json.JSONTokener
import java.io.IOException
import java.io.InterruptedIOException
import java.net.ConnectException
import java.net.NoRouteToHostException
import java.net.UnknownHostException
import java.util.concurrent.TimeoutException
import javax.net.ssl.SSLException

internal abstract class BidRequestAd(
    data: MediationData,
    request: AdLoadRequest,
    val endpoint: String
) : BidAdBase(data, request), MediationAdSignalCallback {

    var auctionId = ""

    /**
     * Holds the last signal string. requestBid reuses it only when cache_signals is 1, and it is
     * emptied whenever fresh signals are requested or the bid is destroyed.
     */
    var signalData = ""

    /**
     * Assigned before the price, markup and currency checks so that the loss notice from
     * failWithReason has a bid to report. noticeLoss does nothing while this is null.
     */
    var currentBid: BidResponse? = null

    /**
     * Counts as expired when no expiry was set, the time has passed or there is no markup. A zero
     * expireTime counts as expired here but as still valid in isAdCached.
     */
    final override val isExpired: Boolean get() {
        return (expireTime == 0L || expireTime < System.currentTimeMillis()
                || request.bidResponse == null)
    }

    final override var revenuePrecision: Int
        get() = 1
        set(value) {}

    override var creativeId: String?
        get() = currentBid?.creativeID
        set(value) {}

    /**
     * Needs markup and a unit that is not busy. Once past expiry, the listener gets onAdExpired,
     * with its exceptions logged except AssertionError, which is rethrown. A loss notice with
     * reason 2 then clears the markup through destroyAd, so later calls return false at once.
     */
    final override fun isAdCached(): Boolean {
        return if (request.bidResponse != null && !isBusy()) {
            val expiration = expireTime
            if (expiration == 0L || expiration > System.currentTimeMillis()) {
                return true
            }
            try {
                listener?.onAdExpired(this)
            } catch (e: AssertionError) {
                throw e
            } catch (e: Throwable) {
                debug("Expire " + Log.getStackTraceString(e), Log.ERROR)
            }
            noticeLoss(2, 0.0, 33)
            false
        } else false
    }

    open fun getAdMarkup(bid: BidResponse): String? = bid.adm.ifEmpty { null }

    /**
     * The raw response body is passed so subclasses can take markup from elsewhere in the reply;
     * the default ignores it.
     */
    open fun resolveAdMarkup(bid: BidResponse, body: String) = getAdMarkup(bid)

    open fun createRequest(url: String): Request.Builder {
        val request = Request.Builder().url(url)
            .header("User-Agent", "MediationSdk/4.5 (+https://mediation.example/sdk)")
        AppServices.deviceInfo.userAgent?.let { request.addHeader("X-Device-User-Agent", it) }
        AppServices.geoInfo.countryCode?.let { request.addHeader("X-Country-Code", it) }
        return request
    }

    /**
     * Clears everything left from the previous round first, so a failure below cannot report an
     * old bid or clearing price.
     */
    final override fun requestBid(mainRequest: AdLoadRequest, auctionId: String, floor: Double) {
        expireTime = 0L
        clearingPrice = 0.0
        clearingSourceId = 33
        error = null
        currentBid = null
        status = 10

        if (endpoint.isEmpty()) {
            onAdLoadFailure(
                this.request,
                AdError(10, "Endpoint not set")
            )
            return
        }

        this.request.floor = floor
        this.auctionId = auctionId
        this.request.prepareRequest(mainRequest)
        if (isBidTrackingEnabled()) {
            AdapterRegistry.getAdapterSettings(17, this.request.casId)?.let {
                it.appendRequest(this.request)
                it.run()
            }
        }
        // When cache_signals is 1 and a signal is stored, the adapter is skipped. Otherwise this
        // unit registers as the signal callback and the adapter is initialised, which leads to
        // onSignalAdSuccess or onSignalAdFailure.
        if (signalData.isNotEmpty()
            && networkData.source.config.getIntParameter("cache_signals", 0) == 1
        ) {
            debug("Apply signal data from cache", Log.VERBOSE)
            onSignalAdSuccess(signalData)
        } else {
            signalData = ""
            this.request.setSignalCallback(this)
            this.request.initAdapter()
        }
    }

    /**
     * Only code-0 failures can be downgraded. empty_signals defaults to 1 for adapter ids 15, 19,
     * 24 and 25 and to 0 for the rest. When it is 1, the bid is fetched with an empty signal
     * instead of failing.
     */
    final override fun onSignalAdFailure(error: AdError) {
        if (error.code == 0) {
            val config = networkData.source.config
            val emptySignals = config.getIntParameter(
                "empty_signals",
                if (config.adapterId.let { it == 15 || it == 19 || it == 24 || it == 25 }) 1 else 0
            )
            if (emptySignals == 1) {
                debug("Apply empty signal data", Log.VERBOSE)
                onSignalAdSuccess("")
                return
            }
        }
        onAdLoadFailure(request, error)
    }

    /**
     * The signal is stored for reuse, and startTime is the base for the latency reported on load
     * success. The HTTP work is posted to the IO handler.
     */
    override fun onSignalAdSuccess(signalData: String) {
        this.signalData = signalData
        request.setLoadCallback(this)
        request.startTime = System.currentTimeMillis()
        CASHandler.postIO {
            fetchBid(this)
        }
    }

    open fun isExternalBid(): Boolean {
        return this !is RtbRewardedBidSource
    }

    /**
     * A bid_floor setting wins and is read in hundredths, so 150 gives 1.5. Otherwise a request
     * floor above 0.01 is cut down to two decimals, so 1.239 gives 1.23. A floor at or below 0.01
     * becomes 0.0 in test mode and 0.01 elsewhere.
     */
    fun getBidFloor(): Double {
        val bidPrice = request.adapter?.config?.getIntParameter("bid_floor", -1) ?: -1
        if (bidPrice >= 0) {
            return bidPrice / 100.0
        }
        val floor = request.floor
        return when {
            floor > 0.01 -> kotlin.math.floor(floor * 100.0) / 100.0
            AppServices.isTestMode() -> 0.0
            else -> 0.01
        }
    }

    abstract fun buildRequestBody(): String

    open fun handleResponse(response: Response) {
        try {
            // The body is read before the status check so that it can go into the error messages.
            val body = readBody(response)
            val responseCode = response.code()
            // A 204 and an empty 200 body both mean no fill. Replies in the 4xx range fail with
            // code 10, and any other status fails with code 0.
            when (responseCode) {
                204 -> {
                    request.onFailure(AdError.NO_FILL)
                    return
                }
                200 -> {}
                in 400..499 -> {
                    request.onFailure(AdError(10, "Invalid Bid request $responseCode $body"))
                    return
                }
                else -> {
                    request.onFailure(AdError(0, "Invalid Bid request $responseCode $body"))
                    return
                }
            }

            // Response Code 200 OK
            if (body.isNullOrEmpty()) {
                debug("Bid Response with empty json body", Log.VERBOSE)
                request.onFailure(AdError.NO_FILL)
                return
            }
            CASUtils.logJson(this, "Response", body)
            // A body that is not valid JSON, or is not an object, throws here. The catch below
            // then reports it through handleError as an AdErrorWithCause.
            val json = JSONTokener(body).nextValue() as JSONObject
            val bid = CASUtils.parseBid(json, auctionId)
            if (bid != null) {
                currentBid = bid
                val price = bid.price
                request.floor = price
                // A price under 0.001 fails with reason 9, except in test mode, where the floor is
                // forced to 1.0 so the bid can continue.
                if (price < 0.001) {
                    if (!AppServices.isTestMode()) {
                        failWithReason(9)
                        return
                    }
                    request.floor = 1.0
                }
                request.bidResponse = resolveAdMarkup(bid, body)
                if (request.bidResponse.isNullOrEmpty()) {
                    failWithReason(7)
                    return
                }
                // An empty currency is accepted as USD, and any other code fails with reason 10.
                if (bid.currency.isNotEmpty() && bid.currency != "USD") {
                    failWithReason(10)
                    return
                }
                // Bid stays valid for 5 minutes
                expireTime = System.currentTimeMillis() + 300000
                request.onContentLoaded(this, null)
            } else {
                val nbr = json.optInt("nbr")
                request.onFailure(AdError(0, when (nbr) {
                    1 -> "Technical Error"              //1 Technical Error
                    2 -> "Invalid Request"              //2 Invalid Request
                    3 -> "Known Web Spider"             //3 Known Web Spider
                    4 -> "Suspected Non-Human Traffic"  //4 Suspected Non-Human Traffic
                    5 -> "Cloud, Data center, or Proxy IP" //5 Cloud, Data center, or Proxy IP
                    6 -> "Unsupported Device"           //6 Unsupported Device
                    7 -> "Blocked Publisher or Site"    //7 Blocked Publisher or Site
                    8 -> "Unmatched User"               //8 Unmatched User
                    9 -> "Daily Reader Cap Met"         //9 Daily Reader Cap Met
                    10 -> "Daily Domain Cap Met"        //10 Daily Domain Cap Met
                    else -> "No bid"
                }))
            }
        } catch (e: Throwable) {
            handleError(e)
        }
    }

    /**
     * When bid tracking is on, the load latency since startTime is reported before the base
     * success handling.
     */
    final override fun onAdLoadSuccess(unitRequest: MediationAdUnitRequest, ad: MediationAd) {
        if (isBidTrackingEnabled()) {
            AdapterRegistry.getAdapterSettings(18, request.casId)?.let {
                it.appendRequest(request)
                val timestamp = request.elapsedMillis()
                it.builder.key("latency")
                it.builder.value(timestamp)
                CASHandler.work(it)
            }
        }
        super.onAdLoadSuccess(unitRequest, ad)
        this.ad = null
    }

    /**
     * Connection and timeout errors map to NO_CONNECTION. SSL and routing errors report only the
     * class name, other IOExceptions report their toString, and anything else is wrapped with its
     * cause. The specific subclasses must stay ahead of the general IOException branch.
     */
    fun handleError(error: Throwable) {
        if (AppServices.isNetworkDebug() && error is IOException) {
            debug("(D) Network error ${Log.getStackTraceString(error)}", Log.DEBUG)
        }
        when (error) {
            is UnknownHostException,
            is ConnectException,
            is InterruptedIOException,
            is TimeoutException -> request.onFailure(AdError.NO_CONNECTION)

            is SSLException,
            is NoRouteToHostException -> {
                request.onFailure(AdError(0, error::class.java.simpleName))
            }
            is IOException -> {
                request.onFailure(AdError(0, error.toString()))
            }
            else -> {
                request.onFailure(AdErrorWithCause("Fetch bid failed", error))
            }
        }
    }

    /**
     * Called when this bid wins. A higher clearing price replaces the stored one together with its
     * source id, and a lower one is ignored.
     */
    override fun loadAdContent(contentRequest: MediationAdContentRequest, clearingPrice: Double, adSource: Int) {
        if (this.clearingPrice < clearingPrice) {
            this.clearingPrice = clearingPrice
            clearingSourceId = adSource
        }
        status = 10
        // With no clearing price known, 80% of the floor is used, so a floor of 2.0 gives 1.6.
        if (this.clearingPrice < 0.0001) this.clearingPrice = request.floor * 0.8
        if (isDebugLogEnabled(Log.DEBUG)) {
            debug(
                "Won notice ${"$" + AppServices.priceFormat.format(request.floor)}, " +
                        "clearing price ${"$" + AppServices.priceFormat.format(this.clearingPrice)} " +
                        "from ${AdSourceRegistry.getAdapterById(this.clearingSourceId).name}",
                Log.DEBUG
            )
        }
        // The win notice is sent at once, while the billing call is only attached to the content
        // request as cas_bid_bill. The markup reaches the content request after applyMacros fills
        // in the floor and clearing price.
        currentBid?.let { bid ->
            bid.createWinNoticeUrl(this.clearingPrice)?.let { url ->
                TrackingCallRequest(createRequest(url), this, 0).run()
            }
            bid.createBillingUrl(this.clearingPrice)?.let { url ->
                debug("Create billing url: $url", Log.VERBOSE)
                contentRequest.setParameter(
                    "cas_bid_bill",
                    TrackingCallRequest(createRequest(url), this, 2000)
                )
            }
            contentRequest.setParameter("cas_bid_crid", creativeId)
            request.bidResponse?.let { adm ->
                (contentRequest as AdLoadRequest).bidResponse =
                    bid.applyMacros(adm, request.floor, this.clearingPrice, "")
            }
        }
        contentRequest.setParameter("cas_bid_auction_id", auctionId)
        if (isBidTrackingEnabled()) {
            AdapterRegistry.getAdapterSettings(19, request.casId)?.let {
                it.appendRequest(request)
                CASHandler.work(it)
            }
        }
        // load_timeout is in seconds with a default of 50, giving 50000 ms. Any earlier job is
        // cancelled before the timeout is posted again.
        var loadRequest = (contentRequest as AdLoadRequest)
        loadRequest.mediationData = networkData
        val timeout = networkData.source.config
            .getIntParameter("load_timeout", 50) * 1000
        loadRequest.cancelJob()
        CASHandler.post(timeout, loadRequest)

        contentRequest.loadAdContent()

        // destroyAd runs last because the macros and logging above still read request.floor and
        // the bid, which it resets.
        destroyAd()
    }

    /**
     * Does nothing without a bid, and skips the notice while the unit is busy so the bid survives.
     * Otherwise it reports the highest known clearing price and destroys the bid.
     */
    override fun noticeLoss(reason: Int, clearingPrice: Double, adSource: Int) {
        val bid = currentBid ?: return
        if (isBusy()) {
            debug("Operation Notice Loss not applied", Log.DEBUG)
            return
        }
        if (this.clearingPrice < clearingPrice) {
            this.clearingPrice = clearingPrice
            clearingSourceId = adSource
        }
        if (isDebugLogEnabled(Log.DEBUG)) {
            debug(
                "Loss notice reason $reason, won ${AdSourceRegistry.getAdapterById(this.clearingSourceId).name}:${"$" + AppServices.priceFormat.format(this.clearingPrice)}",
                Log.DEBUG
            )
        }
        bid.createLossNoticeUrl(reason, this.clearingPrice)?.let { url ->
            TrackingCallRequest(createRequest(url), this, 0).run()
        }
        if (isBidTrackingEnabled()) {
            AdapterRegistry.getAdapterSettings(20, request.casId)?.let {
                it.appendRequest(request)
                CASHandler.work(it)
            }
        }
        destroyAd()
    }

    /**
     * Emptying signalData here forces fresh signals on the next requestBid, even when
     * cache_signals is on.
     */
    final override fun destroyAd() {
        expireTime = 0L
        signalData = ""
        auctionId = ""
        currentBid = null
        request.bidResponse = null
        request.floor = 0.0

        super.destroyAd()
    }

    fun isBidTrackingEnabled(): Boolean {
        return request.adapter?.config?.getIntParameter("bid_track", 0)?.let { it > 0 } ?: false
    }

    /**
     * Runs on the IO handler. Errors from building the body or from the HTTP call reach
     * handleError, while handleResponse catches its own errors.
     */
    fun fetchBid(requestAd: BidRequestAd) {
        try {
            requestAd.debug("Fetch bid", Log.DEBUG)
            val jsonData = requestAd.buildRequestBody()
            val request = requestAd.createRequest(requestAd.endpoint)
            request.jsonBody(jsonData, requestAd.isExternalBid())
            val response = execute(request, requestAd)
            requestAd.handleResponse(response)
        } catch (error: Throwable) {
            requestAd.handleError(error)
        }
    }
}
