/*
 * Chooses the bid source for one mediation adapter during an ad load. selectBidSource tries three
 * steps in order: a server bid unit under "sbid" for a few adapter ids, then a client RTB
 * BidRequest when the adapter allows one, then the network's own "rtb" source. Each step runs only
 * when the request resolves a unit id for its key. createBidSource builds the network-specific
 * source from data.source.id and marks the adapter's client RTB as disabled, so a later selection
 * for the same adapter skips the client step.
 */
package com.velvovik.internal.bidding

import android.util.Log
import com.velvovik.internal.bidding.source.BigoBidSource
import com.velvovik.internal.bidding.source.BiddingRequest
import com.velvovik.internal.bidding.source.CasBidSource
import com.velvovik.internal.bidding.source.ChartboostBidSource
import com.velvovik.internal.bidding.source.InMobiBidSource
import com.velvovik.internal.bidding.source.KidozBidSource
import com.velvovik.internal.bidding.source.NetworkBidSource
import com.velvovik.internal.bidding.source.PubMaticBidSource
import com.velvovik.internal.bidding.source.RtbAppOpenBidSource
import com.velvovik.internal.bidding.source.RtbRewardedBidSource
import com.velvovik.internal.bidding.source.RtbUnitSource
import com.velvovik.internal.bidding.source.StandardBidSource
import com.velvovik.internal.content.AdLoadRequest
import com.velvovik.internal.content.ConfigParams
import com.velvovik.internal.main.RemoteConfig
import com.velvovik.internal.mediation.MediationConfig
import com.velvovik.internal.mediation.MediationInfoData
import com.velvovik.mediation.core.MediationAdapterBase
import com.velvovik.mediation.core.MediationRtbAdapter
import com.velvovik.mediation.debug

internal object BidSourceFactory {

    /**
     * Returns null when no step resolves a unit id. A null from createBidSource in the first step
     * does not end the search, so adapters 10 and 28 can still reach the later steps.
     */
    fun selectBidSource(request: AdLoadRequest, data: MediationInfoData, adapter: MediationAdapterBase, remoteData: RemoteConfig): BidAdBase? {
        // Networks with a server bid unit are tried first
        when ((adapter.config as MediationConfig).adapterId) {
            10, 19, 24, 28 -> if (request.resolveUnitIdForKey(adapter.config, "sbid")) {
                val bidAd = createBidSource(adapter, remoteData, data, request)
                if (bidAd != null) return bidAd
            }
        }
        val config = adapter.config
        // Client flow runs only when client_bid_flow equals 1. The default is 0 for adapter 10 and
        // 1 for the rest, so adapter 10 needs the parameter set explicitly, while the others take
        // this path unless it is set to another value.
        if (adapter is MediationRtbAdapter && !adapter.isClientRtbDisabled && (config as ConfigParams).getIntParameter("client_bid_flow",
                if ((config as MediationConfig).adapterId == 10) 0 else 1
            ) == 1) {
            // Adapter 23 looks up its unit id under "unit", and every other adapter looks it up
            // under "rtb".
            val paramName = if ((config as MediationConfig).adapterId == 23) "unit" else "rtb"
            if (request.resolveUnitIdForKey(config, paramName)) {
                return BidRequest(data, request)
            }
        }
        // Fall back to the built-in rtb source of the network
        when ((adapter.config as MediationConfig).adapterId) {
            1, 2, 3, 8, 10, 73, 15, 16, 25, 26, 27, 28 ->
                if (request.resolveUnitIdForKey(adapter.config, "rtb")) {
                    return createBidSource(adapter, remoteData, data, request)
                }
        }
        return null
    }

    /**
     * The client RTB flag is set to true before the switch and is restored only in the unsupported
     * branch, so any returned source leaves it true. loadAppId is called before any source is
     * constructed.
     */
    fun createBidSource(adapter: MediationAdapterBase, remoteConfig: RemoteConfig, data: MediationInfoData, request: AdLoadRequest): BidRequestAd? {
        val config = adapter.config
        val wasClientRtbDisabled = (adapter as? MediationRtbAdapter)?.isClientRtbDisabled ?: false
        (adapter as? MediationRtbAdapter)?.isClientRtbDisabled = true
        (config as MediationConfig).loadAppId(remoteConfig, data)
        when (data.source.id) {
            1 -> return StandardBidSource(data, request, config)
            2, 26 -> return KidozBidSource(data, request, config)
            3 -> return ChartboostBidSource(data, request, config)
            8 -> return CasBidSource(data, request, config)
            10 -> return InMobiBidSource(data, request, config)
            19 -> return BigoBidSource(data, request, config)
            73 -> return RtbRewardedBidSource(data, request, config)
            15 -> return NetworkBidSource(data, request, config)
            16 -> return RtbAppOpenBidSource(data, request, config)
            // 24 (Pangle) has no bid source class, so it falls to the error branch below.
            25 -> return RtbUnitSource(data, request, config)
            27 -> return BiddingRequest(data, request, config)
            28 -> return PubMaticBidSource(data, request, config)
            else -> {
                // An unknown source id logs an error and restores the flag saved above, so a
                // failed creation leaves client RTB as it was.
                debug(config, "Not implemented Rtb Unit", Log.ERROR)
                (adapter as? MediationRtbAdapter)?.isClientRtbDisabled = wasClientRtbDisabled
            }
        }
        return null
    }
}
