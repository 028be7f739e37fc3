/*
 * Holds one bid from an auction response and turns its notice URLs into strings ready to send. The
 * win, loss and billing builders each remove one URL field from the raw JSON object, then fill its
 * ${...} macros from this bid and the prices given. Because the field is removed, the same URL
 * cannot be built twice: a second call returns null.
 */
package com.velvovik.mediation.bidding

import android.util.Base64
import com.velvovik.internal.services.SdkService
import com.velvovik.mediation.DebugUnitLogger
import org.json.JSONObject
import kotlin.text.Regex

class BidResponse(
    val obj: JSONObject? = null,
    val seatId: String = "",
    val bidId: String = "",
    val currency: String = "",
    val price: Double = 0.0,
    val adm: String = ""
) {
    /**
     * A price-only bid with no JSON, so every notice builder returns null.
     */
    constructor(cpm: Double) : this(null, "", "", "", cpm, "Not used")

    val id: String?
        get() = obj?.opt("id")?.toString()

    val creativeID: String?
        get() = obj?.opt("crid")?.toString()

    /**
     * Uses the exp field, or -1 when the field is missing or there is no JSON object.
     */
    val expirationTimeSeconds: Int
        get() = obj?.optInt("exp", -1) ?: -1

    fun createWinNoticeUrl(nextPrice: Double): String? {
        return getNoticeUrl("nurl", price, nextPrice, "")
    }

    fun createLossNoticeUrl(reason: Int, highestPrice: Double): String? {
        // Fills both the win and clearing prices with the highest price, and puts the reason code
        // into AUCTION_LOSS.
        return getNoticeUrl("lurl", highestPrice, highestPrice, reason.toString())
    }

    fun createBillingUrl(nextPrice: Double): String? {
        return getNoticeUrl("burl", price, nextPrice, "")
    }

    internal fun getNoticeUrl(
        field: String,
        winPrice: Double,
        clearingPrice: Double,
        reason: String
    ): String? {
        val notice = obj?.remove(field)?.toString()
        if (notice.isNullOrEmpty()) return null
        return applyMacros(notice, winPrice, clearingPrice, reason)
    }

    internal fun applyMacros(
        source: String,
        winPrice: Double,
        clearingPrice: Double,
        reason: String
    ): String {
        // A price below 0.0001 counts as no price, so AUCTION_PRICE and its Base64 form become
        // empty.
        val strPrice = if (winPrice < 0.0001) "" else SdkService.revenueFormat.format(winPrice)
        val regex = Regex("\\$\\{[^}]*\\}")
        return regex.replace(source) { result ->
            when (val macro = result.value) {
                // The request and its only impression share the auction id.
                "\${AUCTION_ID}" -> obj?.optString("impid") ?: ""
                "\${AUCTION_BID_ID}" -> bidId
                "\${AUCTION_IMP_ID}" -> obj?.optString("impid") ?: ""
                "\${AUCTION_CURRENCY}" -> "USD"
                "\${AUCTION_LOSS}" -> reason
                "\${AUCTION_PRICE}" -> strPrice
                "\${AUCTION_PRICE:B64}" -> if (strPrice.isEmpty()) ""
                else Base64.encodeToString(strPrice.toByteArray(), Base64.NO_WRAP)
                "\${AUCTION_AD_ID}" -> obj?.optString("adid") ?: ""
                "\${AUCTION_SEAT_ID}" -> seatId
                "\${AUCTION_MBR}" -> {
                    // Clearing price divided by this bid's price: a clearing price of 1.5 on a bid
                    // of 2.0 gives 0.75. A near-zero bid price gives 1.
                    if (price < 0.00001) "1"
                    else SdkService.revenueFormat.format(clearingPrice / price)
                }
                "\${AUCTION_BID_TO_WIN}",
                "\${AUCTION_MIN_TO_WIN}",
                "\${AUCTION_MINIMUM_BID_TO_WIN}" ->
                    if (clearingPrice < 0.0001) ""
                    else SdkService.revenueFormat.format(clearingPrice)
                else -> {
                    // Unknown macros are logged and replaced with an empty string.
                    DebugUnitLogger.log(SdkService, "Not supported ORTB macro $macro", 6)
                    ""
                }
            }
        }
    }
}
