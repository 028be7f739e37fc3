/*
 * Holds the impression data of one loaded MediationAd and sends its lifecycle events through the
 * main adapter's services. Construction copies unit id, creative, CPM, label and source from the
 * ad. It registers the ad in the session store with an expiry and sends event 2 carrying latency
 * and load mode. Afterwards, onAdShown, onAdClicked and onRevenueUpdated each act at most once,
 * guarded by bits 1, 8 and 2 in flags. The revenue step can post a billing runnable, write a CPM
 * into the remote eCPM table, check for a revenue drop, report the revenue and expire the ad.
 */
package com.velvovik.internal.content

import android.util.Log
import com.velvovik.internal.main.MainRegistry
import com.velvovik.internal.main.ServiceContainer
import com.velvovik.internal.mediation.AdNetworkInfo
import com.velvovik.internal.mediation.MediationConfig
import com.velvovik.internal.mediation.MediationNetwork
import com.velvovik.internal.services.AdResultTask
import com.velvovik.internal.services.SdkService
import com.velvovik.internal.services.TimedAd
import com.velvovik.mediation.DebugUnitLogger
import com.velvovik.mediation.api.MediationAdListener
import com.velvovik.mediation.core.MediationAd
import com.velvovik.sdk.AdContentInfo
import com.velvovik.sdk.AdFormat
import com.velvovik.sdk.base.CASHandler
import com.cleversolutions.ads.AdStatusHandler
import com.cleversolutions.ads.AdType
import org.json.JSONArray

/**
 * Construction throws IllegalArgumentException unless MainRegistry already holds an adapter for
 * casId.
 */
internal class CasAdContentInfo(
    ad: MediationAd,
    @JvmField val format: AdFormat,
    @JvmField val casId: String,
    latency: Long,
    loadMode: Int
) : AdStatusHandler, AdContentInfo, AdData {

    // Data collected at an impression
    @JvmField
    val mainSource: ServiceContainer
    /**
     * This is a bit set written by testAndSetFlag, using bit 1 for shown, 2 for revenue and 8 for
     * click. onAdShown also reads bit 2.
     */
    @JvmField
    var flags = 0
    /**
     * source holds this default until updateFromExtras replaces it.
     */
    @JvmField
    var source = MediationNetwork.CAS
    @JvmField
    var network = "cas"
    @JvmField
    var unitLabel: String? = null
    @JvmField
    var revenuePrecision = 0
    /**
     * The stored value already includes the revenue share and is rounded to three decimals by
     * updateCostPerMille.
     */
    @JvmField
    var cpm = 0.0
    @JvmField
    var sourceUnitId: String? = null
    @JvmField
    var creativeId: String? = null
    @JvmField
    var sourceSuffix: String? = null // Uppercased letter prefix of the unit label, appended to the source name

    /**
     * The fields are filled before the event is written, so writeImpression reads the loaded
     * values.
     */
    init {
        val adapter = MainRegistry.findAdapter(casId) ?: throw IllegalArgumentException(
            "Required Main ad adapter for CAS Id `$casId` is not created yet"
        )
        mainSource = adapter.services

        // Begin setup impression data as loaded
        this.revenuePrecision = ad.getRevenuePrecision()
        this.sourceUnitId = ad.getUnitId()
        this.creativeId = ad.getCreativeId()
        updateCostPerMille(ad)
        updateFromExtras(ad)

        // The ad is tracked for 3 hours
        synchronized(SdkService.sessionStore.lock) {
            // The session list is shared, so the add is done under the store's lock.
            SdkService.sessionStore.ads.add(
                TimedAd(ad, System.currentTimeMillis() + 10800000)
            )
        }

        // Create impression event and set this content to send event data
        val event = mainSource.events.getEvent(2)
        // With no event 2 configured, nothing is sent. A loadMode outside 0 to 3 writes latency
        // only, with no load_mode key.
        if (event != null) {
            event.writeImpression(this, null)
            event.writer.apply {
                setKey("latency")
                setValue(latency)
                when (loadMode) {
                    0 -> {
                        setKey("load_mode")
                        setStringValue("M")
                    }
                    1 -> {
                        setKey("load_mode")
                        setStringValue("A")
                    }
                    2 -> {
                        setKey("load_mode")
                        setStringValue("R")
                    }
                    3 -> {
                        setKey("load_mode")
                        setStringValue("I")
                    }
                }
            }
            CASHandler.work(event)
        }
    }

    override fun getFormat(): AdFormat = format

    override fun getSourceCode(): Int {
        return source.sourceCode
    }

    override fun getNetworkTag(): String {
        return network
    }

    override fun getUnitLabel(): String? {
        return unitLabel
    }

    override fun getRevenuePrecision(): Int {
        return revenuePrecision
    }

    override fun getCpm(): Double {
        return cpm
    }

    override fun getSourceUnitId(): String? {
        return sourceUnitId
    }

    override fun getCreativeId(): String? {
        return creativeId
    }

    override fun getSourceId(): Int {
        return source.sourceId
    }

    override fun getSourceName(): String {
        return source.name
    }

    override fun getNetwork(): String {
        return source.getNetworkName()
    }

    override fun getSourceDisplayName(): String {
        val name = source.name
        // For example, a source name "Net" with sourceSuffix "AB" returns "NetAB".
        return if (sourceSuffix != null) name + sourceSuffix else name
    }

    override fun getRevenue(): Double {
        // cpm is per thousand impressions, so a cpm of 2.5 gives 0.0025 for this single
        // impression.
        return cpm / 1000.0
    }

    override fun getImpressionDepth(): Int {
        return SdkService.impressionDepth
    }

    override fun getRevenueTotal(): Double {
        // The stored integer is divided by 1,000,000, so 1500000 yields 1.5.
        return SdkService.impressionRevenue.toDouble() / 1000000.0
    }

    /**
     * Returns true when every bit of flag is already set. Otherwise it sets them and returns
     * false, so only the first caller proceeds. For example, with flags 1 and flag 2 it returns
     * false and flags becomes 3, and a repeat call returns true.
     */
    fun testAndSetFlag(flag: Int): Boolean {
        return if (flags and flag == flag) true else {
            flags = flags or flag
            false
        }
    }

    override fun getAdType(): AdType {
        // Format values 0, 5 and 6 all map to Banner, and unknown values map to None.
        return when (format.value) {
            1 -> AdType.Interstitial
            2 -> AdType.Rewarded
            3 -> AdType.AppOpen
            4 -> AdType.Native
            0, 5, 6 -> AdType.Banner
            else -> AdType.None
        }
    }

    override fun getPriceAccuracy(): Int {
        // Precision 0 maps to 2, 1 maps to 1, and any other value maps to 0.
        return when (revenuePrecision) {
            0 -> 2
            1 -> 1
            else -> 0
        }
    }

    override fun getIdentifier(): String? {
        return sourceUnitId
    }

    override fun getCreativeIdentifier(): String? {
        return creativeId
    }

    override fun getLifetimeRevenue(): Double {
        return getRevenueTotal()
    }

    override fun getVersionInfo(): String {
        return try {
            // Any Throwable from the adapter lookup yields an empty string.
            source.getAdapter(true).sdkVersion
        } catch (ignored: Throwable) {
            ""
        }
    }

    /**
     * A negative CPM is stored as 0. The revenue share applies only when bit 512 is set in
     * collectionMask. For example, 1.23456 × 0.7 = 0.864192, and rint(864.192) / 1000 = 0.864.
     */
    fun updateCostPerMille(ad: MediationAd) {
        if (ad.getCostPerMille() < 0.0) {
            cpm = 0.0
            return
        }

        val mask = mainSource.analytics.collectionMask
        var revenueShare = 1.0f
        if (mask and 512 == 512) {
            revenueShare = mainSource.analytics.revenueShare
        }
        val nextCpm = ad.getCostPerMille() * revenueShare
        cpm = Math.rint(nextCpm * 1000.0) / 1000.0
    }

    fun updateFromExtras(ad: MediationAd) {
        val data = ad.getExtras()
        // Only LabeledUnitRequest extras supply the label and network. Any other extras reset the
        // source from the ad's source id and clear the label and suffix.
        if (data is LabeledUnitRequest) {
            unitLabel = data.unitLabel
            network = data.mediation

            // For source id 30 and a label not starting with 'x', the leading letters become the
            // suffix: "ab12" gives "AB", and "1ab" gives null. An all-letter label never breaks
            // the loop, so the previous suffix is kept.
            if (ad.getSourceId() == 30 && !data.unitLabel.startsWith('x')) {
                val label = data.unitLabel
                for (i in label.indices) {
                    if (!label[i].isLetter()) {
                        sourceSuffix = if (i == 0) {
                            null
                        } else {
                            label.substring(0, i).uppercase()
                        }
                        break
                    }
                }
            }

            // Update source network to one from unit label
            val unitSource = data.source
            // If the label's network does not match the ad's source id, execution falls through:
            // the source is looked up by id and the label is cleared, while network keeps the
            // value taken from the extras.
            if (ad.getSourceId() == unitSource.sourceId) {
                source = unitSource
                return
            }
        }
        source = AdNetworkInfo.findNetwork(ad.getSourceId())
        unitLabel = null
        sourceSuffix = null
    }

    fun onAdClicked(ad: MediationAd, debugUnit: MediationAdListener) {
        // The debug log is written on every click, but the event is sent only on the first one.
        if (DebugUnitLogger.isLoggable(debugUnit, Log.DEBUG)) {
            DebugUnitLogger.log(debugUnit, "${ad.getSourceName()}: Click", Log.DEBUG)
        }

        // Click is requested only once
        if (testAndSetFlag(8)) {
            return
        }

        val event = mainSource.events.getEvent(4)
        if (event != null) {
            event.writeImpression(this, null)
            CASHandler.work(event)
        }
    }

    fun onAdShown(ad: MediationAd, debugUnit: MediationAdListener): Boolean {
        // Show is requested only once
        if (testAndSetFlag(1)) {
            // A repeat show returns false and sends nothing.
            return false
        }

        // Once revenue has been handled (bit 2), the data set by onRevenueUpdated is kept rather
        // than overwritten from the ad.
        if (flags and 2 != 2) {
            sourceUnitId = ad.getUnitId()
            creativeId = ad.getCreativeId()
            revenuePrecision = ad.getRevenuePrecision()
            updateCostPerMille(ad)
            updateFromExtras(ad)
        }

        if (DebugUnitLogger.isLoggable(debugUnit, Log.DEBUG)) {
            DebugUnitLogger.log(debugUnit, "${ad.getSourceName()}: Shown creative ${ad.getCreativeId()} ", Log.DEBUG)
        }

        // When the source's irld_on_show parameter is 1, revenue handling runs at show time. Its
        // own flag keeps a later revenue callback from repeating it.
        val refreshCpmOnShow = (source.initParameters() as AbstractMediationParameters)
            .getIntParameter("irld_on_show", 0) == 1
        if (refreshCpmOnShow) {
            onRevenueUpdated(ad, debugUnit)
        }
        return true
    }

    fun onRevenueUpdated(ad: MediationAd, debugUnit: MediationAdListener): Boolean {
        // Payment is requested only once
        if (testAndSetFlag(2)) {
            return false
        }

        val extras = ad.getExtras()
        if (extras != null) {
            // The billing value is used as a Runnable and posted to IO once. The parameter is
            // cleared first, so a second read finds null.
            val billing = extras.getParameter("cas_bid_bill")
            if (billing != null) {
                // Clean to prevent re-call
                extras.setParameter("cas_bid_bill", null)
                if (DebugUnitLogger.isLoggable(debugUnit, Log.VERBOSE))
                    DebugUnitLogger.log(debugUnit, "${ad.getSourceName()}: Post billing notice", Log.VERBOSE)
                CASHandler.postIO(billing as Runnable)
            }

            // Every provider with this source id whose label ends in "Bid" gets the ad's CPM
            // written into this format's eCPM row at the provider's index. A missing or too-short
            // row only logs an error.
            if (extras.getParameter("cas_bid_unknown") == 1) {
                val cpm = ad.getCostPerMille().toFloat()
                val sourceId = ad.getSourceId()
                val remoteConfig = mainSource.remoteConfig
                val units = remoteConfig.providers
                for (index in units.indices) {
                    val unit = units[index]
                    if (unit.network.sourceId == sourceId && unit.unitLabel.endsWith("Bid")) {
                        val ecpmTable = remoteConfig.ecpmTable[format.value]
                        if (ecpmTable != null && index < ecpmTable.size) {
                            ecpmTable[index] = cpm
                        } else {
                            DebugUnitLogger.log(SdkService, "Invalid CPM update for $format with index $index", Log.ERROR)
                        }
                    }
                }
            }
        }

        var errorFlags = 0
        // This captures the CPM known before this event, with the revenue share already applied,
        // before any refresh overwrites cpm.
        val noRevenue = cpm

        // Listed source codes keep the CPM and precision known before this event
        val exclude = (mainSource.mediationConfig as MediationConfig).getParameter("ignore_fresh_irld_sc") as? JSONArray
        var allowHack = false
        if (exclude != null && exclude.length() > 0) {
            for (i in 0 until exclude.length()) {
                if (source.sourceCode == exclude.optInt(i, -2)) {
                    allowHack = true
                    break
                }
            }
        }
        else if (source.sourceId == 30 && source.sourceCode != 61) {
            allowHack = true
        }

        if (allowHack) {
            // The earlier CPM and precision are written back into the ad, and the impression
            // fields are left unchanged.
            ad.setCostPerMille(noRevenue)
            ad.setRevenuePrecision(revenuePrecision)
        }
        else {
            if (ad.getCostPerMille() > 0.0) {
                val mask = mainSource.analytics.collectionMask
                var revenueShare = 1.0f
                if (mask and 512 == 512) {
                    revenueShare = mainSource.analytics.revenueShare
                }
                val nextCpm = ad.getCostPerMille()
                val delta = noRevenue - nextCpm
                // The drop is compared against the already-shared noRevenue and the raw new CPM.
                // For example, noRevenue 1.0 with share 0.7 gives a threshold of 0.5, so a new CPM
                // of 0.4 (delta 0.6) sets flag 32.
                if (delta > (1.0 - revenueShare + 0.2) * noRevenue) {
                    if (DebugUnitLogger.isLoggable(debugUnit, Log.DEBUG)) {
                        DebugUnitLogger.log(debugUnit, "${ad.getSourceName()}: Revenue fell more than 20%", Log.DEBUG)
                    }
                    errorFlags = errorFlags or 32
                }
            } else if (ad.getRevenuePrecision() == 0) {
                if (DebugUnitLogger.isLoggable(debugUnit, Log.WARN)) {
                    DebugUnitLogger.log(debugUnit, "${ad.getSourceName()}: Revenue undisclosed", Log.WARN)
                }
                errorFlags = errorFlags or 64
            }

            // Refresh the impression data from the ad before sending
            this.revenuePrecision = ad.getRevenuePrecision()
            this.sourceUnitId = ad.getUnitId()
            this.creativeId = ad.getCreativeId()
            updateCostPerMille(ad)
            updateFromExtras(ad)
        }

        // updateRevenue receives this refreshed content together with the CPM captured before the
        // refresh.
        mainSource.updateRevenue(this, noRevenue)

        // Send an error event with the paid event
        if (errorFlags != 0) {
            // A single AdResultTask carries all raised flags combined.
            val errorEvent = AdResultTask(errorFlags, casId, null, format, source.sourceCode, unitLabel, 68)
            CASHandler.work(errorEvent)
        }

        // Revoke the ad after getting a paid event
        SdkService.sessionStore.expireAd(ad)

        return true
    }
}
