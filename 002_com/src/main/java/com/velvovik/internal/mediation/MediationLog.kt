/*
 * Builds the FormatLoader for one ad format from the remote config and the per-provider floor
 * prices. Providers with a positive floor become content requests sorted by descending floor. A
 * first pass moves bidding-capable units into a BiddingAdUnit, or hands them to another network's
 * mediation, and clears their slots. A second pass puts what is left, plus optional Endless and
 * LastPage units, into a Waterfall. The loader is then set as the controller of both.
 */
package com.velvovik.internal.mediation

import android.util.Log
import com.velvovik.internal.bidding.BidAdBase
import com.velvovik.internal.bidding.BidderFactory
import com.velvovik.internal.bidding.BiddingAdUnit
import com.velvovik.internal.bidding.BiddingUnitRequest
import com.velvovik.internal.content.AdContentRequest
import com.velvovik.internal.content.nativead.AdContentBase
import com.velvovik.internal.main.MainRegistry
import com.velvovik.internal.main.RemoteAdsConfig
import com.velvovik.internal.services.SdkService
import com.velvovik.internal.StringUtils
import com.velvovik.mediation.DebugUnitLogger
import com.velvovik.mediation.MediationAdapter
import com.velvovik.sdk.AdFormat
import com.cleversolutions.ads.AdSize

internal object MediationLog {

    /**
     * Orders requests by descending floor: comparePrice(1.5, 3.0) returns 3.0.compareTo(1.5) = 1,
     * so 1.5 sorts after 3.0. If either side is null, they compare as equal.
     */
    private fun comparePrice(first: AdContentRequest?, second: AdContentRequest?): Int {
        if (first != null && second != null) {
            return second.floor.compareTo(first.floor)
        }
        return 0
    }

    /**
     * Returns null only when no provider yields a request and test mode is off. In test mode, an
     * empty provider list still builds a loader.
     */
    fun createAdUnits(
        format: AdFormat, casId: String, remoteData: RemoteAdsConfig, floors: FloatArray?
    ): FormatLoader? {
        val providers = remoteData.providers
        val contents = ArrayList<AdContentRequest?>(providers.size / 2)
        if (floors != null)
            // Floors are read by index against providers. An entry is skipped if its floor is zero
            // or negative, if its index is past providers.size, or if the provider name starts
            // with "Core". With floors [2.0, 0, 1.0] and three providers, items are made for
            // providers 0 and 2.
            floors.forEachIndexed { i, f ->
                if (f > 0 && i < providers.size && !providers[i].name.startsWith("Core")) {
                    contents.add(createItem(format, providers[i], f.toDouble(), casId))
                }
            }
        if (contents.size > 1) {
            contents.sortWith(::comparePrice)
        } else if (contents.isEmpty() && !SdkService.isTestMode) {
            return null
        }

        val bidUnits = ArrayList<BidAdBase>()
        val bit = format.bit
        // Bit 8 is added only for the extra native bidding request below.
        val combinedBits = format.bit or 8
        // adSize is passed to initBidding: format value 0 maps to BANNER, 5 to MEDIUM_RECTANGLE,
        // and any other value to null.
        val adSize = when (format.value) {
            0 -> AdSize.BANNER
            5 -> AdSize.MEDIUM_RECTANGLE
            else -> null
        }
        // First pass. Every unit that becomes a bidder, or is migrated, has its config disabled
        // and its slot set to null, so the waterfall pass skips it.
        for (index in contents.indices) {
            val content = contents[index] ?: continue
            val unit = content.unit ?: continue
            val adapter = content.adapter ?: continue
            val supportBidding = adapter.supportBidding()

            // A medium rectangle unit also qualifies when its adapter reports the banner bit.
            if (supportBidding and bit == bit ||
                format == AdFormat.MEDIUM_RECTANGLE && supportBidding and AdFormat.BANNER.bit == AdFormat.BANNER.bit
            ) {

                // The unit's "mediation" string parameter can name a network. If it resolves to a
                // network other than the unit's own, the unit is handed over and dropped from this
                // loader.
                val specialApplovinBidMigration = unit.getStrParameter("mediation")
                if (!specialApplovinBidMigration.isNullOrEmpty()) {
                    val network = when (specialApplovinBidMigration.lowercase()) {
                        "admob", "gad" -> MediationNetwork.ADMOB
                        "max" -> MediationNetwork.MAX
                        "is" -> MediationNetwork.IRONSOURCE
                        else -> null
                    }
                    // Move ownership of the adapter to another mediation owner
                    if (network != null && network != unit.network) {
                        if (SdkService.isDebugMode) {
                            DebugUnitLogger.log(
                                adapter, "(D) ${format.label} > Migrate to '$specialApplovinBidMigration' mediation",
                                Log.VERBOSE
                            )
                        }
                        // Migration and connection each have their own try block. A failure in one
                        // is logged and the other still runs, and the unit is disabled and removed
                        // either way.
                        try {
                            adapter.migrateToMediation(network.id)
                        } catch (e: Throwable) {
                            DebugUnitLogger.log(
                                adapter,
                                StringUtils.builderOf(format.label + " > Migrate failed", ' ')
                                    .append(Log.getStackTraceString(e)).toString(),
                                Log.ERROR
                            )
                        }
                        try {
                            network.getOwnMediation(true).connectToOwnMediation(unit)
                        } catch (e: Throwable) {
                            DebugUnitLogger.log(
                                adapter,
                                StringUtils.builderOf(format.label + " > Connect failed", ' ')
                                    .append(Log.getStackTraceString(e)).toString(),
                                Log.ERROR
                            )
                        }
                        adapter.config.setEnabled(false)
                        contents[index] = null
                        continue
                    }
                }
                // Only adapters with flag 0x400 become bidders. Units that pass the format check
                // without this flag remain in contents for the waterfall pass.
                if (supportBidding and 0x400 == 0x400) {
                    try {
                        // A MediationAdapter with bit 1 and flag 0x200 first registers an extra
                        // request with combinedBits, relabelled NATIVE. initBidding then runs
                        // again with the plain format bit, so one adapter can add two bid units.
                        // If only the extra request succeeds, the slot is still cleared. Other
                        // adapters go through BidderFactory.
                        var bidder = (if (adapter is MediationAdapter) {
                            if (bit == 1 && supportBidding and 0x200 == 0x200) {
                                adapter.initBidding(combinedBits, unit, null)?.let {
                                    val request = BiddingUnitRequest(it, content)
                                    request.request.format = AdFormat.NATIVE
                                    bidUnits.add(request)

                                    adapter.config.setEnabled(false)
                                    contents[index] = null
                                }
                            }
                            adapter.initBidding(bit, unit, adSize)?.let { BiddingUnitRequest(it, content) }
                        } else {
                            BidderFactory.createBidder(content, unit, adapter, remoteData)
                        }) ?: continue
                        bidUnits.add(bidder)

                        adapter.config.setEnabled(false)
                        contents[index] = null
                    } catch (e: Throwable) {
                        DebugUnitLogger.log(
                            adapter,
                            StringUtils.builderOf(format.label, ' ')
                                .append(Log.getStackTraceString(e)).toString(),
                            Log.ERROR
                        )
                    }
                }
            }
        }

        // Second pass. isEnabledAndInited also filters out units disabled in the first pass.
        val allowEndless = remoteData.allowEndless != 0
        var endlessTriggerMissing = allowEndless
        val waterfallUnits = ArrayList<MediationAdBase2>()
        for (content in contents) {
            if (content == null) continue
            val unit = content.unit
            val adapter = content.adapter
            if (unit == null || adapter == null || !adapter.config.isEnabledAndInited(unit)) continue

            // The flag clears at the first waterfall unit whose network id is 13. It only matters
            // when allowEndless is set.
            if (endlessTriggerMissing && unit.network.id == 13) {
                endlessTriggerMissing = false
            }
            waterfallUnits.add(MediationAdBase2(unit, content))
        }

        // The Endless unit is added only when a unit of network 13 is in the waterfall
        if (allowEndless && !endlessTriggerMissing && MediationNetwork.CORE.getOwnMediation(false) !== EmptyAdapter) {
            // Endless and LastPage get floor -1.0 and are appended after the sorted units, so they
            // stay at the end. Both require that the core mediation is not EmptyAdapter.
            val endlessUnit = MediationUnit(MediationNetwork.ENDLESS, "Endless", 12)
            val endlessContent = createItem(format, endlessUnit, -1.0, casId)
            endlessContent.unitId = endlessUnit.name
            waterfallUnits.add(MediationAdBase2(endlessUnit, endlessContent))
        }

        // Unlike Endless, LastPage is also added in test mode without allowEndless, and it does
        // not need a network-13 unit.
        if ((allowEndless || SdkService.isTestMode) && MediationNetwork.CORE.getOwnMediation(false) !== EmptyAdapter) {
            val lastPageUnit = MediationUnit(MediationNetwork.CORE, null, 14)
            val lastPageContent = createItem(format, lastPageUnit, -1.0, casId)
            lastPageContent.unitId = "LastPage"
            waterfallUnits.add(MediationAdBase2(lastPageUnit, lastPageContent))
        }

        // Both prices stay 0 unless three conditions hold: the format is not rewarded, there are
        // at least ten waterfall units, and loadOptions bit 1 is clear. Then, with bid priorities
        // 3 and 7 and a waterfall maximum of 5, verificationPrice is 7 and forceStartLoadPrice is
        // 7. The size check guarantees that maxOf gets a non-empty list.
        var verificationPrice = 0
        var forceStartLoadPrice = 0
        if (format != AdFormat.REWARDED && waterfallUnits.size >= 10 && remoteData.loadOptions[format.value] and 1 != 1) {
            for (bid in bidUnits) {
                if (bid.networkData.priority > verificationPrice) {
                    verificationPrice = bid.networkData.priority
                }
            }

            forceStartLoadPrice = maxOf(verificationPrice, waterfallUnits.maxOf { it.networkData.priority })
        }

        // Bit 2 of loadOptions for this format sets forceClearOnLoad, and bit 8 sets the loader's
        // last argument.
        val waterfall = Waterfall(
            items = waterfallUnits.toTypedArray(),
            forceClearOnLoad = remoteData.loadOptions[format.value] and 2 == 2
        )
        val biddingUnit = BiddingAdUnit(bidUnits.toTypedArray(), verificationPrice)
        return FormatLoader(
            format,
            biddingUnit,
            waterfall,
            forceStartLoadPrice,
            remoteData.loadOptions[format.value] and 8 == 8
        ).also {
            // The callbacks are wired after construction because the loader must exist before the
            // waterfall and bidding unit can refer to it.
            it.waterfall.controller = it
            it.biddingUnit.flowCallback = it
        }.also {
            if (bidUnits.isNotEmpty()) {
                DebugUnitLogger.log(biddingUnit, "Init ${bidUnits.size} ad units", Log.DEBUG)
            }
            DebugUnitLogger.log(waterfall, "Init ${waterfallUnits.size} ad units", Log.DEBUG)
        }
    }

    /**
     * Builds registry content with the given floor. unit and adapter are attached only when the
     * unit's network resolves to a mediation other than EmptyAdapter. The first pass of
     * createAdUnits skips entries whose unit or adapter is null.
     */
    fun createItem(format: AdFormat, unit: MediationUnit, floor: Double, casId: String): AdContentBase {
        val content = MainRegistry.createAdContent(casId, format)
        content.floor = floor
        val base = unit.network.getOwnMediation(true)
        if (base !== EmptyAdapter) {
            content.unit = unit
            content.adapter = base
        }
        return content
    }
}
