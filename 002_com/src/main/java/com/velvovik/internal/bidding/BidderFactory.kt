/*
 * Picks and builds the bidder object that stands for one mediation unit in an auction.
 * createBidder tries three paths in a fixed order: a network-specific source when the request
 * allows "sbid", then a client-side BidRequestBase governed by the remote "client_bid_flow"
 * parameter, then a network-specific source when the request allows "rtb". createUnitBidder sets
 * up the adapter's MediationConfig and maps the unit's network id to a source class. Calling it
 * also sets isClientRtbDisabled on an RTB adapter, and createBidder reads that flag on its client
 * path, so the order of the two steps matters.
 */
package com.velvovik.internal.bidding

import android.util.Log
import com.velvovik.internal.content.AdContentRequest
import com.velvovik.internal.main.RemoteAdsConfig
import com.velvovik.internal.mediation.MediationConfig
import com.velvovik.internal.mediation.MediationUnit
import com.velvovik.internal.bidding.source.ChartboostBidSource
import com.velvovik.internal.bidding.source.KidozBidSource
import com.velvovik.internal.bidding.source.InMobiBidSource
import com.velvovik.internal.bidding.source.JsonBidRequest
import com.velvovik.internal.bidding.source.PangleBidRequest
import com.velvovik.internal.bidding.source.PubMaticBidSource
import com.velvovik.internal.bidding.source.RtbBidSource
import com.velvovik.internal.bidding.source.VungleBidSource
import com.velvovik.internal.bidding.source.YandexBidder
import com.velvovik.internal.bidding.source.YsoBidder
import com.velvovik.mediation.log
import com.velvovik.mediation.core.MediationAdapterBase
import com.velvovik.mediation.core.MediationRtbAdapter

internal abstract class BidderFactory {
    companion object {

        @JvmStatic
        fun createUnitBidder(
            base: MediationAdapterBase,
            remoteData: RemoteAdsConfig,
            data: MediationUnit,
            request: AdContentRequest
        ): BidMediationAd? {
            val config = base.config
            // The flag is set before the id is checked, so even an unknown id that returns null
            // still blocks the client-side path in createBidder for this adapter.
            if (base is MediationRtbAdapter) base.isClientRtbDisabled = true
            (config as MediationConfig).setup(remoteData, data)
            config.log("Create ORTB unit instance: ${data.networkInfo.networkId}", Log.DEBUG)
            // The OpenRTB source is selected by the network id of the unit
            return when (data.networkInfo.networkId) {
                1 -> InMobiBidSource(data, request, config)
                2, 26 -> KidozBidSource(data, request, config)
                3 -> RtbBidSource(data, request, config)
                8 -> ChartboostBidSource(data, request, config)
                10 -> PubMaticBidSource(data, request, config)
                15 -> YandexBidder(data, request, config)
                24 -> PangleBidRequest(data, request, config)
                25 -> YsoBidder(data, request, config)
                27 -> VungleBidSource(data, request, config)
                28 -> JsonBidRequest(data, request, config)
                else -> {
                    config.log("Not implemented Rtb Unit", Log.ERROR)
                    null
                }
            }
        }

        @JvmStatic
        fun createBidder(
            request: AdContentRequest,
            data: MediationUnit,
            adapter: MediationAdapterBase,
            remoteData: RemoteAdsConfig
        ): BidAdBase? {
            // This assumes the adapter config is a MediationConfig; any other type throws
            // ClassCastException here.
            val config = adapter.config as MediationConfig
            when (config.networkId) {
                // For ids 10, 24 and 28 a server source wins when "sbid" is allowed. If it returns
                // null, the flow goes on, but an RTB adapter now has client RTB disabled.
                10, 24, 28 -> {
                    if (request.isTypeAllowed(config, "sbid")) {
                        createUnitBidder(adapter, remoteData, data, request)?.let { return it }
                    }
                }
            }
            // "client_bid_flow" defaults to 0 for network 10 and to 1 otherwise. So network 10
            // takes this path only when the remote config sets it to 1. Network 23 checks the
            // "unit" type instead of "rtb".
            if (adapter is MediationRtbAdapter && !adapter.isClientRtbDisabled
                && config.getIntParameter(
                    "client_bid_flow",
                    if (config.networkId == 10) 0 else 1
                ) == 1
                && request.isTypeAllowed(config, if (config.networkId == 23) "unit" else "rtb")
            ) {
                return BidRequestBase(data, request)
            }
            // Fallback path: the listed ids get a source when "rtb" is allowed. Any other id, or a
            // type that is not allowed, falls through to null.
            when (config.networkId) {
                1, 2, 3, 8, 10, 15, 24, 25, 26, 27, 28 -> {
                    if (request.isTypeAllowed(config, "rtb")) {
                        return createUnitBidder(adapter, remoteData, data, request)
                    }
                }
            }
            return null
        }
    }
}
