package com.velvovik.mediation.api;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Marks int values that must be one of the reasons below. SOURCE retention drops it from the
 * compiled class, so nothing checks it at runtime and any int still passes. Codes are grouped and
 * not contiguous: 0 is a win, 1–10 bid response faults, 100–104 outbid or blocked, 200–204
 * creative faults. Don't use them as array indexes.
 */
@Retention(RetentionPolicy.SOURCE)
public @interface AuctionNoticeReason {

    /**
     * Auction winner is the current bidder in the auction.
     */
    int WON = 0;

    /**
     * Internal Exchange or server error.
     */
    int INTERNAL_ERROR = 1;

    /**
     * Impression expired at bidder's end (time to serve expired).
     */
    int IMPRESSION_EXPIRED = 2;

    /**
     * Invalid bid response at bidder.
     */
    int INVALID_BID_RESPONSE = 3;

    /**
     * Invalid deal ID passed in bid response.
     */
    int INVALID_DEAL_ID = 4;

    /**
     * Invalid auction ID passed in bid response.
     */
    int INVALID_AUCTION_ID = 5;

    /**
     * Invalid passing of advertiser domain in ad markup.
     */
    int INVALID_ADVERTISER_DOMAIN = 6;

    /**
     * Missing mandatory ad markup in bid response.
     */
    int MISSING_MARKUP = 7;

    /**
     * Missing creative ID in bid response.
     */
    int MISSING_CREATIVE_ID = 8;

    /**
     * Missing bid price in bid response.
     */
    int MISSING_BID_PRICE = 9;

    /**
     * Missing minimum required data in bid response.
     */
    int MISSING_MINIMUM_DATA = 10;

    /**
     * Bid price is below the bid floor.
     */
    int BELOW_AUCTION_FLOOR = 100;

    /**
     * Bid price is below the deal floor.
     */
    int BELOW_DEAL_FLOOR = 101;

    /**
     * Bid lost to a higher bid.
     */
    int NOT_HIGHEST_BIDDER = 102;

    /**
     * Bid price is not higher than the waterfall price.
     */
    int NOT_HIGHER_THAN_WATERFALL = 103;

    /**
     * Bidder is blocked from bidding for a certain buyer seat.
     */
    int BUYER_SEAT_BLOCKED = 104;

    /**
     * General creative error.
     */
    int CREATIVE_ERROR_GENERAL = 200;

    /**
     * Creative does not allow size for users device need to scale, adapt, modify, or crop the impression
     * size to render correctly.
     */
    int CREATIVE_SIZE_NOT_ALLOWED = 203;

    /**
     * Creative format is incorrect.
     */
    int INCORRECT_CREATIVE_FORMAT = 204;
}
