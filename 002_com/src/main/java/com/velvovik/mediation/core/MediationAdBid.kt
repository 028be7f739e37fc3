package com.velvovik.mediation.core

import androidx.annotation.AnyThread

/**
 * The interface that identifies the ad as a Real Time Bidding (RTB) and gives
 * us SDK access to performance parameters
 *
 * Implement this interface into the class inherited from the ad class
 * [MediationAd]
 */
interface MediationAdBid : MediationAd {

    /**
     * Get the creative response data for SDK to send to the server for receiving the win
     *
     * Required for RTB
     */
    val bidResponse: String?

    /**
     * Notify an bid loss event.
     *
     * Required for RTB
     *
     * @param reason The reason for the loss of bid.
     * @param winnerPrice Bid price expressed CPM in USD
     * @param winnerSource Legacy network Id that won the bid. See `MediationInfo`
     */
    @AnyThread
    fun noticeLoss(reason: Int, winnerPrice: Double, winnerSource: Int)

    /**
     * Notify SDK that an bid response win the auction.
     *
     * Required for RTB
     *
     * @param request the request configuration how to load content for this bid.
     * @param secondPrice implied second-price expressed CPM in USD for winner bid.
     * @param secondSource Legacy network Id that provided the implied winner price. See `MediationInfo`
     */
    @AnyThread
    fun loadAdContent(request: MediationAdContentRequest, secondPrice: Double, secondSource: Int)
}
