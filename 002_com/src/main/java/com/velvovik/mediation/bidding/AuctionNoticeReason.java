/*
 * Source-retained IntDef listing int reason codes for auction notices. The annotation is only a
 * compile-time lint check, so at runtime these are plain ints and unlisted values pass unchecked.
 * Codes fall into three bands: 0 to 10, 100 to 104 and 200 to 204.
 */
package com.velvovik.mediation.bidding;

import androidx.annotation.IntDef;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.SOURCE)
@IntDef({
        AuctionNoticeReason.WON,
        AuctionNoticeReason.INTERNAL_ERROR,
        AuctionNoticeReason.IMPRESSION_EXPIRED,
        AuctionNoticeReason.INVALID_BID_RESPONSE,
        AuctionNoticeReason.INVALID_DEAL_ID,
        AuctionNoticeReason.INVALID_AUCTION_ID,
        AuctionNoticeReason.INVALID_ADVERTISER_DOMAIN,
        AuctionNoticeReason.MISSING_MARKUP,
        AuctionNoticeReason.MISSING_CREATIVE_ID,
        AuctionNoticeReason.MISSING_BID_PRICE,
        AuctionNoticeReason.MISSING_MINIMUM_DATA,
        AuctionNoticeReason.BELOW_AUCTION_FLOOR,
        AuctionNoticeReason.BELOW_DEAL_FLOOR,
        AuctionNoticeReason.NOT_HIGHEST_BIDDER,
        AuctionNoticeReason.NOT_HIGHER_THAN_WATERFALL,
        AuctionNoticeReason.BUYER_SEAT_BLOCKED,
        AuctionNoticeReason.CREATIVE_ERROR_GENERAL,
        AuctionNoticeReason.INCORRECT_CREATIVE_FORMAT,
        AuctionNoticeReason.CREATIVE_SIZE_NOT_ALLOWED
})
public @interface AuctionNoticeReason {

    // Only WON has value 0; every other reason is nonzero.
    int WON = 0;

    int INTERNAL_ERROR = 1;

    int IMPRESSION_EXPIRED = 2;

    int INVALID_BID_RESPONSE = 3;

    int INVALID_DEAL_ID = 4;

    int INVALID_AUCTION_ID = 5;

    int INVALID_ADVERTISER_DOMAIN = 6;

    int MISSING_MARKUP = 7;

    int MISSING_CREATIVE_ID = 8;

    int MISSING_BID_PRICE = 9;

    int MISSING_MINIMUM_DATA = 10;

    // Values jump from 10 to 100, so they are not contiguous and cannot serve as array indexes.
    int BELOW_AUCTION_FLOOR = 100;

    int BELOW_DEAL_FLOOR = 101;

    int NOT_HIGHEST_BIDDER = 102;

    int NOT_HIGHER_THAN_WATERFALL = 103;

    int BUYER_SEAT_BLOCKED = 104;

    int CREATIVE_ERROR_GENERAL = 200;

    // INCORRECT_CREATIVE_FORMAT holds 204 and is declared before CREATIVE_SIZE_NOT_ALLOWED with
    // 203, and nothing holds 201 or 202. Compare against the constants rather than relying on
    // declaration order or ranges inside this band.
    int INCORRECT_CREATIVE_FORMAT = 204;

    int CREATIVE_SIZE_NOT_ALLOWED = 203;
}
