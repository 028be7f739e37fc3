/*
 * Holds one bid from an OpenRTB-style response and builds win, loss and billing notice URLs from
 * it by filling in auction macros. Prices and ids come from the constructor fields, while the
 * notice URLs and some extra ids are read from the raw JSON. Each notice URL is removed from the
 * JSON when it is built, so a second call for the same field returns null.
 */
package com.velvovik.mediation.bidding

import android.util.Base64
import com.velvovik.internal.services.AppServices
import com.velvovik.mediation.debug
import org.json.JSONObject

class BidResponse(
    private val json: JSONObject? = null,
    val seatId: String = "",
    val bidId: String = "",
    val currency: String = "",
    /**
     * The price for the agent to beat.
     */
    val price: Double = 0.0,
    val adm: String = ""
) {

    /**
     * A bid with only a price has no JSON, so every notice URL is null and the expiration is -1.
     */
    internal constructor(cpm: Double) : this(
        bidId = "", adm = "Not used", currency = "", seatId = "",
        json = null, price = cpm
    )

    val obj: JSONObject?
        get() = json

    val id: String?
        get() = json?.opt("id")?.toString()

    val creativeID: String?
        get() = json?.opt("crid")?.toString()

    /**
     * Gives -1 when there is no JSON or no "exp" key.
     */
    val expirationTimeSeconds: Int
        get() = json?.optInt("exp", -1) ?: -1

    fun createWinNoticeUrl(nextPrice: Double) =
        getNoticeUrl("nurl", price, nextPrice, "")

    /**
     * The highest price fills both the win and the clearing price, so AUCTION_PRICE shows the
     * winner's price and AUCTION_MBR is highestPrice divided by this bid's price.
     */
    fun createLossNoticeUrl(reason: Int, highestPrice: Double) =
        getNoticeUrl("lurl", highestPrice, highestPrice, reason.toString())

    fun createBillingUrl(nextPrice: Double) =
        getNoticeUrl("burl", price, nextPrice, "")

    internal fun getNoticeUrl(
        field: String,
        winPrice: Double,
        clearingPrice: Double,
        reason: String
    ): String? {
        // Removing the field makes each notice URL usable once.
        val source = json?.remove(field)?.toString()
        if (source.isNullOrEmpty()) return null
        return applyMacros(source, winPrice, clearingPrice, reason)
    }

    internal fun applyMacros(
        source: String,
        winPrice: Double,
        clearingPrice: Double,
        reason: String
    ): String {
        var result = source

        // Prices under 0.0001 become an empty string, not "0".
        val currentPriceStr = if (winPrice < 0.0001) ""
        else AppServices.priceFormat.format(winPrice)

        // Matches every ${...} token; any token not listed below is logged and replaced with an
        // empty string.
        val macroPattern = """\$\{[^}]*\}""".toRegex()
        result = macroPattern.replace(result) { matchResult ->
            when (matchResult.value) {
                "\${AUCTION_PRICE}" -> currentPriceStr
                "\${AUCTION_PRICE:B64}" -> {
                    if (currentPriceStr.isEmpty()) {
                        ""
                    } else {
                        Base64.encodeToString(
                            currentPriceStr.toByteArray(),
                            Base64.NO_WRAP
                        )
                    }
                }

                "\${AUCTION_CURRENCY}" -> "USD"
                "\${AUCTION_SEAT_ID}" -> seatId
                "\${AUCTION_MBR}" ->
                    if (price < 0.00001) {
                        "1"
                    } else {
                        // With a clearing price of 1.5 and a bid price of 2.0 this gives 0.75,
                        // written with priceFormat.
                        AppServices.priceFormat.format(clearingPrice / price)
                    }

                "\${MIN_BID_TO_WIN}", "\${AUCTION_MIN_TO_WIN}",
                "\${OPENRTB_MIN_TO_WIN}", "\${AUCTION_MINIMUM_BID_TO_WIN}",
                "\${AUCTION_BID_TO_WIN}" -> {
                    if (clearingPrice < 0.0001) ""
                    else AppServices.priceFormat.format(clearingPrice)
                }

                "\${AUCTION_BID_ID}" -> bidId
                "\${AUCTION_AD_ID}" -> json?.optString("adid") ?: ""
                "\${AUCTION_IMP_ID}" -> json?.optString("impid") ?: ""
                // The request and its only impression share the auction id.
                "\${AUCTION_ID}" -> json?.optString("impid") ?: ""
                "\${AUCTION_LOSS}" -> reason
                else -> {
                    AppServices.debug("Not supported ORTB macro ${matchResult.value}", 6)
                    ""
                }
            }
        }
        return result
    }
}
