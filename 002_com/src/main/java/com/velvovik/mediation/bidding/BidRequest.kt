/*
 * Declares what a bidding unit receives as its request: an auction id and a floor string, together
 * with banner, native and screen request data. It also declares builder steps that add
 * OpenRTB-style sections such as impression, app, user and screen size. Every builder takes a
 * JSONStringer and returns one, so callers can pass a single stringer through a sequence of steps.
 */
package com.velvovik.mediation.bidding

import com.velvovik.mediation.core.MediationAdBidRequest
import com.velvovik.mediation.core.MediationBannerAdRequest
import com.velvovik.mediation.core.MediationNativeAdRequest
import com.velvovik.mediation.core.MediationScreenAdRequest
import org.json.JSONStringer

@Deprecated("Migrate to new mediation")
interface BidRequest : MediationAdBidRequest, MediationBannerAdRequest,
    MediationNativeAdRequest, MediationScreenAdRequest {

    val auctionId: String
    val floorStr: String

    /**
     * Narrows the inherited targeting type, so implementations must supply a BidTargeting.
     */
    override val targeting: BidTargeting

    fun createBody(at: Int): JSONStringer

    fun createImp(
        placementId: String,
        manager: String?,
        version: String?,
        source: JSONStringer
    ): JSONStringer

    fun appendBanner(
        content: JSONStringer
    ): JSONStringer

    fun appendNativeAd(
        supportVideo: Boolean,
        source: JSONStringer
    ): JSONStringer

    fun endImp(
        source: JSONStringer
    ): JSONStringer

    fun createApp(
        id: String,
        publisherId: String,
        source: JSONStringer
    ): JSONStringer

    fun createUser(
        source: JSONStringer,
        vararg ext: Pair<String, Any?>
    ): JSONStringer

    fun appendScreenSizeDP(
        source: JSONStringer
    ): JSONStringer

    fun appendScreenSize(source: JSONStringer): JSONStringer
}
