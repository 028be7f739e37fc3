/*
 * Builds the loading setup for one ad format from remote config. Providers with a positive floor
 * become load requests, sorted by floor from highest to lowest. Units whose adapter can bid become
 * bid requests in a BiddingState, and the rest form the waterfall for BidAdapters. Endless and OWN
 * fallback units are added after them. Both halves are wired to a single FormatListeners, which
 * becomes their controller and callback. createLoadRequest picks the content class and attaches an
 * adapter only when the source resolves to a valid one.
 */
package com.velvovik.internal.mediation

import android.util.Log
import com.velvovik.internal.bidding.BidAdBase
import com.velvovik.internal.bidding.BidSourceFactory
import com.velvovik.internal.bidding.BiddingState
import com.velvovik.internal.bidding.UnitBidRequest
import com.velvovik.internal.content.AdLoadRequest
import com.velvovik.internal.content.banner.BannerAdContent
import com.velvovik.internal.content.nativead.AdContentBase
import com.velvovik.internal.content.screen.ScreenAdContent
import com.velvovik.internal.main.RemoteConfig
import com.velvovik.internal.services.AppServices
import com.velvovik.mediation.MediationAdapter
import com.velvovik.mediation.debug
import com.velvovik.sdk.AdFormat
import com.cleversolutions.ads.AdSize
import kotlin.math.max

internal fun createAdSet(format: AdFormat, casId: String, remoteData: RemoteConfig, floors: FloatArray?): FormatListeners? {
    // The capacity is only a sizing hint; the list grows as needed.
    val list = ArrayList<AdLoadRequest?>(remoteData.providers.size / 2)
    var index = -1
    // Floors are matched to providers by position: index is bumped before the check, so floor k
    // pairs with provider k. Extra floors beyond the provider count are ignored, and null floors
    // leave the list empty.
    floors?.forEach { floor ->
        index++
        if (floor > 0f && index < remoteData.providers.size) {
            val networkUnitId = remoteData.providers[index].unitLabel
            // Providers whose unit label starts with "Core" never enter the list.
            if (!networkUnitId.startsWith("Core")) {
                list.add(createLoadRequest(format, remoteData.providers[index], floor.toDouble(), casId))
            }
        }
    }
    // Sorts by floor in descending order, so floors 0.5 and 2.0 end up as 2.0 then 0.5. An empty
    // list returns null unless the app is in test mode.
    if (list.size > 1)
        list.sortWith(Comparator { o1, o2 -> if (o1 != null && o2 != null) o2.floor.compareTo(o1.floor) else 0 })
    else if (list.isEmpty() && !AppServices.isTestMode()) return null

    val bidderList = ArrayList<BidAdBase>()
    var maxBiddingPriority = 0
    var requestBanner: AdSize? = null
    // The format bit combined with flag 8; it is used only for the extra native bid on
    // interstitials.
    val requestSource = format.bit or 8
    // Only banner (0) and medium rectangle (5) formats request a fixed ad size
    when (format.value) {
        0 -> requestBanner = AdSize.BANNER
        5 -> requestBanner = AdSize.MEDIUM_RECTANGLE
    }

    list.forEachIndexed { i, loadRequest ->
        if (loadRequest != null) {
            val unitData = loadRequest.mediationData
            val adapter = loadRequest.adapter
            if (unitData != null && adapter != null) {
                val networkBits = adapter.supportBidding()
                // A network qualifies if it bids on this format, or if this is a medium rectangle
                // and the network bids on banners.
                if (networkBits and format.bit == format.bit
                    || (format == AdFormat.MEDIUM_RECTANGLE
                            && networkBits and AdFormat.BANNER.bit == AdFormat.BANNER.bit)
                ) {
                    // The unit may ask to be served through another mediation platform
                    val mediationName = unitData.getParameter("mediation")?.toString()
                    // The parameter is lowercased, so "MAX" and "max" both map to AdSource.MAX.
                    val nextMediation: AdSource? = when (mediationName?.lowercase()) {
                        "max" -> AdSource.MAX
                        "admob", "gad" -> AdSource.ADMOB
                        "is" -> AdSource.IRONSOURCE
                        else -> null
                    }
                    if (nextMediation != null) {
                        // Migration only happens when the requested platform differs from the
                        // unit's own source. Even if migrate or connect fails, the format flag is
                        // set and the slot is cleared, so the unit joins neither bidding nor the
                        // waterfall.
                        if (nextMediation != unitData.source) {
                            if (AppServices.isDeveloperMode()) {
                                debug(adapter, "(D) ${format.label} > Migrate to '$mediationName' mediation", 2)
                            }
                            try {
                                adapter.migrateToMediation(nextMediation.id)
                            } catch (e: Throwable) {
                                // AssertionError is rethrown instead of being logged like other
                                // failures.
                                if (e is AssertionError) throw e
                                debug(adapter, "${format.label} > Migrate failed ${Log.getStackTraceString(e)}", 6)
                            }
                            try {
                                nextMediation.getAdapter(true).connectToOwnMediation(unitData)
                            } catch (e: Throwable) {
                                if (e is AssertionError) throw e
                                debug(adapter, "${format.label} > Connect failed ${Log.getStackTraceString(e)}", 6)
                            }
                            adapter.config.addFormatFlag(format, testMark = false)
                            // The slot is nulled rather than removed, which keeps the indices of
                            // forEachIndexed stable.
                            list[i] = null
                            return@forEachIndexed
                        }
                    }

                    // Bit 1024 of the support bits gates bidding. A unit without it stays in the
                    // waterfall.
                    if (networkBits and 1024 == 1024) {
                        val msg = format.label
                        try {
                            val bid: BidAdBase? = if (adapter is MediationAdapter) {
                                // Interstitial placements may also bid with native ads
                                if (format.bit == 1 && networkBits and 512 == 512) {
                                    adapter.initBidding(requestSource, unitData, null)?.let { unit ->
                                        val nativeBid = UnitBidRequest(unit, loadRequest)
                                        nativeBid.request.adFormat = AdFormat.NATIVE
                                        bidderList.add(nativeBid)
                                        adapter.config.addFormatFlag(AdFormat.NATIVE, testMark = false)
                                        list[i] = null
                                    }
                                }
                                adapter.initBidding(format.bit, unitData, requestBanner)?.let {
                                    UnitBidRequest(it, loadRequest)
                                }
                            } else {
                                // Adapters that are not MediationAdapter get their bid source from
                                // the factory.
                                BidSourceFactory.selectBidSource(loadRequest, unitData, adapter, remoteData)
                            }
                            // Only a created bid removes the unit from the waterfall; a null bid
                            // or an exception leaves it in place.
                            if (bid != null) {
                                bidderList.add(bid)
                                adapter.config.addFormatFlag(format, testMark = false)
                                list[i] = null
                            }
                        } catch (e: Throwable) {
                            if (e is AssertionError) throw e
                            debug(adapter, "$msg ${Log.getStackTraceString(e)}", 6)
                        }
                    }
                }
            }
        }
    }

    // Any nonzero value of allowEndless enables the Endless and last-page fallbacks.
    val allowEndless = remoteData.allowEndless != 0
    var endlessTriggerMissing = allowEndless
    val waterfallAdUnits = ArrayList<MediationAdUnit>()
    list.forEach { loadRequest ->
        if (loadRequest != null) {
            val unitData = loadRequest.mediationData
            val adapter = loadRequest.adapter
            if (unitData != null && adapter != null) {
                // Skip units already registered for this format on the same adapter
                if (adapter.config.formatFlags and format.bit != format.bit ||
                    adapter.config.adapterId != unitData.source.id
                ) {
                    // A unit with adapter id 13 is the trigger of the Endless unit.
                    if (endlessTriggerMissing && unitData.source.id == 13)
                        endlessTriggerMissing = false
                    waterfallAdUnits.add(MediationAdUnit(unitData, loadRequest))
                }
            }
        }
    }
    // The Endless unit is appended only when some waterfall unit had adapter id 13, since only
    // that clears endlessTriggerMissing. It also needs the OWN adapter to be available.
    if (allowEndless && !endlessTriggerMissing && AdSource.OWN.getAdapter(false) != InvalidAdapter.instance) {
        val unitData = MediationData(AdSource.ENDLESS, "Endless", 12)
        // The floor of -1.0 ranks below every real unit, since only positive floors were accepted
        // above.
        val loadRequest = createLoadRequest(format, unitData, -1.0, casId)
        loadRequest.unitId = unitData.label
        waterfallAdUnits.add(MediationAdUnit(unitData, loadRequest))
    }
    // The OWN "LastPage" unit is appended last whenever Endless is allowed or test mode is on,
    // even without the id 13 trigger.
    if (allowEndless || AppServices.isTestMode()) {
        if (AdSource.OWN.getAdapter(false) != InvalidAdapter.instance) {
            val unitData = MediationData(AdSource.OWN, null, 14)
            val loadRequest = createLoadRequest(format, unitData, -1.0, casId)
            loadRequest.unitId = "LastPage"
            waterfallAdUnits.add(MediationAdUnit(unitData, loadRequest))
        }
    }

    // Stays 0 unless the format is not rewarded, there are at least 10 waterfall units and bit 1
    // of the format's load options is clear. In that case maxBiddingPriority is the highest bid
    // priority, and pauseInsteadReload is the highest priority across bids and waterfall units.
    // For example, bid priorities 3 and 7 with a waterfall maximum of 5 give 7 for both.
    var pauseInsteadReload = 0
    if (format != AdFormat.REWARDED && waterfallAdUnits.size >= 10
        && remoteData.loadOptions[format.value] and 1 != 1
    ) {
        bidderList.forEach { bid ->
            maxBiddingPriority = max(maxBiddingPriority, bid.networkData.priority)
        }
        pauseInsteadReload = waterfallAdUnits.fold(maxBiddingPriority) { current, unit ->
            max(current, unit.networkData.priority)
        }
    }

    // Bit 2 of the format's load options goes to BidAdapters, and bit 8 goes to FormatListeners.
    val adUnitController = BidAdapters(waterfallAdUnits.toTypedArray(),
        remoteData.loadOptions[format.value] and 2 == 2)
    val bidList = BiddingState(bidderList.toTypedArray(), maxBiddingPriority)
    val result = FormatListeners(format, bidList, adUnitController, pauseInsteadReload,
        remoteData.loadOptions[format.value] and 8 == 8)
    // The back-references are set after construction because FormatListeners takes both objects as
    // arguments.
    adUnitController.controller = result
    bidList.callback = result
    if (bidderList.isNotEmpty()) {
        debug(bidList, "Init ${bidderList.size} ad units", 3)
    }
    debug(adUnitController, "Init ${waterfallAdUnits.size} ad units", 3)
    return result
}

/**
 * Ad view formats and native use BannerAdContent, and all other formats use ScreenAdContent.
 */
internal fun createLoadRequest(format: AdFormat, mediationData: MediationData,
                               floor: Double, casId: String): AdContentBase {
    val loadRequest: AdContentBase = if (format.isAdView || format == AdFormat.NATIVE)
        BannerAdContent(format, casId)
    else ScreenAdContent(format, casId)
    loadRequest.floor = floor
    val adapter = mediationData.source.getAdapter(true)
    // When the source resolves to InvalidAdapter, mediationData and adapter stay unset, so
    // createAdSet's null checks skip that request in both the bidding and waterfall passes.
    if (adapter !== InvalidAdapter.instance) {
        loadRequest.mediationData = mediationData
        loadRequest.adapter = adapter
    }
    return loadRequest
}
