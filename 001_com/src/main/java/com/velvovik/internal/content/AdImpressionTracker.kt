/*
 * Records one impression of a loaded mediation ad and serves its details through AdContentInfo,
 * AdInfo and AdStatusHandler. Construction resolves the main adapter data for the CAS id, copies
 * cost, ids and extras from the ad, registers the ad with AppServices.adExpiration and sends a
 * load event with latency and load mode. onAdShown, reportRevenue and onAdClicked each run their
 * work once, guarded by bits in flags through markFlag, and may refresh the stored values from the
 * ad. reportRevenue compares load-time and shown cost, reports the impression to the main adapter
 * data and sends an error task when the revenue looks wrong.
 */
package com.velvovik.internal.content

import com.velvovik.internal.content.nativead.AdContentBase
import com.velvovik.internal.main.AdapterRegistry
import com.velvovik.internal.mediation.AdSource
import com.velvovik.internal.mediation.AdSourceRegistry
import com.velvovik.internal.mediation.MediationConfig
import com.velvovik.internal.services.TimedAd
import com.velvovik.internal.services.AdResultTask
import com.velvovik.internal.services.AppServices
import com.velvovik.mediation.debug
import com.velvovik.mediation.isDebugLogEnabled
import com.velvovik.mediation.api.MediationAdListener
import com.velvovik.mediation.core.MediationAd
import com.velvovik.sdk.AdContentInfo
import com.velvovik.sdk.AdFormat
import com.velvovik.sdk.base.CASHandler
import com.cleversolutions.ads.AdStatusHandler
import com.cleversolutions.ads.AdType
import org.json.JSONArray

internal class AdImpressionTracker(ad: MediationAd, request: AdContentBase, mode: Int) :
    AdStatusHandler, AdContentInfo, AdInfo {

    /**
     * Throws if no main adapter exists yet for the request's CAS id, so a tracker can be built
     * only after that adapter is created.
     */
    val mainAdData = AdapterRegistry.firstCasId.run {
        AdapterRegistry.findAdapter(request.casId)
        ?: throw IllegalArgumentException(
            "Required Main ad adapter for CAS Id `${request.casId}` is not created yet")
    }.initializer

    private val format = request.format
    private val casId = request.casId
    private val placement = request.placement

    /**
     * Bit set used by markFlag: onAdShown uses bit 1, reportRevenue bit 2 and onAdClicked bit 8.
     */
    var flags = 0

    /**
     * Assigned by applyExtras during init, so every getter reading it works once construction has
     * finished.
     */
    private lateinit var source: AdSource
    /**
     * Returned by getUnitId; it stays "cas" unless the ad's extras are AdExtras, which supply
     * their own mediation value.
     */
    private var networkTag: String? = "cas"
    private var unitLabel: String? = null

    private var revenuePrecision = ad.revenuePrecision
    /**
     * cpm is the cost after commission and rounding; costPerMille keeps the ad's own cost, with
     * negative values clamped to zero.
     */
    private var cpm = 0.0
    private var costPerMille = 0.0

    private var sourceUnitId: String? = ad.unitId
    private var creativeId: String? = ad.creativeId
    private var networkPrefix: String? = null

    init {
        updateCost(ad)
        applyExtras(ad)

        // Track the loaded ad for three hours
        val expiration = AppServices.adExpiration
        val entry = TimedAd(ad, System.currentTimeMillis() + 10800000L)
        synchronized(expiration.lock) {
            expiration.entries.add(entry)
        }
        // createEvent may return null, and then no load event is sent; otherwise the event is
        // filled before CASHandler.work takes it.
        mainAdData.collectors.createEvent(2)?.apply {
            appendImpression(this@AdImpressionTracker, null)
            val latency = request.elapsedMillis()
            writer.name("latency")
            writer.longValue(latency)
            // Modes outside 0 to 3 leave the load_mode field out of the event.
            when (mode) {
                0 -> "M"
                1 -> "A"
                2 -> "R"
                3 -> "I"
                else -> null
            }?.let { loadMode ->
                writer.name("load_mode")
                writer.stringValue(loadMode)
            }
            CASHandler.work(this)
        }
    }

    override fun getFormat(): AdFormat {
        return format
    }

    override fun getPlacement(): String {
        // A null placement is reported as an empty string.
        return placement ?: ""
    }

    val sourceToken: Int
        get() = source.id

    /**
     * Returns networkTag, while getSourceUnitId and getIdentifier return the ad's unit id.
     */
    override fun getUnitId(): String? = networkTag

    override fun getUnitLabel(): String? {
        return unitLabel
    }

    override fun getRevenuePrecision(): Int {
        return revenuePrecision
    }

    override fun getCpm(): Double {
        return cpm
    }

    val costPerMilleValue: Double
        get() = costPerMille

    override fun getSourceUnitId(): String? {
        return sourceUnitId
    }

    override fun getCreativeId(): String? {
        return creativeId
    }

    override val logTag: String get() = format.label

    override fun getSourceId(): Int {
        return source.id
    }

    override fun getSourceName(): String {
        return source.name
    }

    override fun getNetwork(): String {
        return source.adapterName ?: source.name
    }

    override fun getNetworkName(): String {
        // With source name "Src" and prefix "AB" this gives "SrcAB"; without a prefix it is just
        // the source name.
        return networkPrefix?.let { "${source.name}$it" } ?: source.name
    }

    override fun getRevenue(): Double {
        // cpm is priced per thousand impressions, so cpm 2.5 gives a revenue of 0.0025 for this
        // one.
        return cpm / 1000.0
    }

    override fun getImpressionDepth(): Int {
        return AppServices.impressionDepth
    }

    override fun getRevenueTotal(): Double {
        return AppServices.impressionRevenue / 1_000_000.0
    }

    /**
     * Returns true if every bit of flag is already set; otherwise sets them and returns false.
     * With flags 1, markFlag(2) sets flags to 3 and returns false, and a second call returns true,
     * so callers do their work only once.
     */
    fun markFlag(flag: Int): Boolean {
        if (flags and flag == flag) return true
        flags = flags or flag
        return false
    }

    override fun getAdType(): AdType {
        // Format values 0, 5 and 6 all map to Banner; unknown values give None.
        return when (format.value) {
            0, 5, 6 -> AdType.Banner
            1 -> AdType.Interstitial
            2 -> AdType.Rewarded
            3 -> AdType.AppOpen
            4 -> AdType.Native
            else -> AdType.None
        }
    }

    override fun getPriceAccuracy(): Int {
        // Precision 0 maps to 2 and precision 1 to 1; every other precision gives 0.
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
        try {
            // Any throw while getting the adapter or its version yields an empty string.
            return source.getAdapter(true).getSDKVersion()
        } catch (_: Throwable) {
            return ""
        }
    }

    private fun updateCost(ad: MediationAd) {
        costPerMille = ad.costPerMille

        // A negative cost sets both cpm and costPerMille to zero.
        cpm = if (costPerMille < 0.0) {
            costPerMille = 0.0
            0.0
        } else {
            // Commission stays 1 unless bit 512 of the stats flags is set. With cost 1.23456 and
            // commission 0.8, 1.23456 × 0.8 × 1000 = 987.648 rounds to 988, so cpm becomes 0.988.
            var commission = 1.0f
            mainAdData.stats.let { stats ->
                if (stats.flags and 512 == 512) commission = stats.revenueCommission
            }
            // Normalize CPM
            Math.rint(ad.costPerMille * commission * 1000f) / 1000.0
        }
    }

    private fun applyExtras(ad: MediationAd) {
        // Reset on every call so a prefix from an earlier ad does not remain.
        networkPrefix = null
        when (val ext = ad.extras) {
            is AdExtras -> {
                unitLabel = ext.unitLabel
                networkTag = ext.mediation
                // Leading letters of the zone name become the network suffix
                if (ad.sourceId == 30 && !ext.unitLabel.startsWith('x')) {
                    for (index in ext.unitLabel.indices) {
                        if (!ext.unitLabel[index].isLetter()) {
                            networkPrefix = if (index == 0) null else ext.unitLabel.substring(0,
                                index).uppercase()
                            break
                        }
                    }
                }

                source = ext.source
            }
            else -> {
                // Ads without AdExtras fall back to the "cas" tag, no label, and the source looked
                // up by the ad's source id.
                networkTag = "cas"
                unitLabel = null
                source = AdSourceRegistry.getAdapterById(ad.sourceId)
            }
        }
    }

    fun onAdClicked(ad: MediationAd, debugUnit: MediationAdListener) {
        if (debugUnit.isDebugLogEnabled(3)) debugUnit.debug("${ad.sourceName}: Click", 3)
        // Every click is logged, but only the first one sends a click event.
        if (markFlag(8)) return
        mainAdData.collectors.createEvent(4)
            ?.apply {
                appendImpression(this@AdImpressionTracker, null)
                CASHandler.work(this)
            }
    }

    fun reportRevenue(ad: MediationAd, debugUnit: MediationAdListener): Boolean {
        // Revenue is reported at most once per tracker; later calls return false.
        if (markFlag(2)) return false

        var errorFlag = 0
        // The load-time cost, read before updateCost may refresh it; it is the base for the 20%
        // check and the value passed to onImpression.
        val cpm = costPerMille
        ad.extras?.let { extras ->
            extras.getParameter("cas_bid_bill")?.let {
                extras.setParameter("cas_bid_bill", null)
                if (debugUnit.isDebugLogEnabled(2)) {
                    debugUnit.debug("${ad.sourceName}: Post billing notice", 2)
                }
                CASHandler.postIO(it as Runnable)
            }

            // For an unknown bid, the shown CPM is written into the eCPM list for this format at
            // the index of each matching Bid provider; this assumes providers and that list share
            // indices, and an index out of range is only logged.
            val unknown = extras.getParameter("cas_bid_unknown") as? Int == 1
            if (unknown) {
                val settings = mainAdData.settings
                val sourceCpm = ad.costPerMille.toFloat()
                val adSource = ad.sourceId

                settings.providers.forEachIndexed { index, task ->
                    if (task.sourceId == adSource && task.label.endsWith("Bid")) {
                        val settingsList = settings.ecpmByType[format.value]
                        if (settingsList != null && index < settingsList.size) {
                            settingsList[index] = sourceCpm
                        } else {
                            AppServices.debug(
                                "Invalid CPM update for $format with index $index", 6)
                        }
                    }
                }
            }
        }

        // Keep the loaded revenue for listed sources instead of the fresh one
        val irldScExtra = (mainAdData.config as MediationConfig)
            .getParameter("ignore_fresh_irld_sc") as? JSONArray
        // A non-empty config list matches by source id; entries that are not ints read as -2.
        // Without the list, source 30 keeps load-time revenue.
        val ignoreFreshRevenue = if (irldScExtra != null && irldScExtra.length() > 0) {
            (0 until irldScExtra.length()).any { position ->
                source.id == irldScExtra.optInt(position, -2)
            }
        } else {
            source.id == 30
        }
        if (ignoreFreshRevenue) {
            // Instead of taking the fresh values, the load-time cost and precision are written
            // back onto the ad.
            ad.costPerMille = cpm
            ad.revenuePrecision = revenuePrecision

        } else {
            if (ad.costPerMille > 0.0) {
                // With load cost 2.0 and shown cost 1.5, diff is 0.5, more than 0.4, so flag 32 is
                // set; a higher shown cost gives a negative diff and no flag.
                val diff = cpm - ad.costPerMille
                if (diff > cpm * .2) { // 20%
                    errorFlag = 32
                    if (debugUnit.isDebugLogEnabled(3)) {
                        debugUnit.debug("${ad.sourceName}: Revenue fell more than 20%", 3)
                    }
                }
            } else if (ad.revenuePrecision == 0) {
                errorFlag = 64
                if (debugUnit.isDebugLogEnabled(5)) {
                    debugUnit.debug("${ad.sourceName}: Revenue undisclosed", 5)
                }
            }

            sourceUnitId = ad.unitId
            creativeId = ad.creativeId
            revenuePrecision = ad.revenuePrecision
            updateCost(ad)
            applyExtras(ad)
        }

        // Gets the load-time cost captured above, even when the fields were just refreshed from
        // the ad.
        mainAdData.onImpression(this, cpm)

        if (errorFlag != 0) {
            val error = AdResultTask(
                errorFlag,
                casId,
                null,
                format,
                source.id,
                unitLabel
            )
            CASHandler.work(error)
        }

        AppServices.adExpiration.expireAd(ad)

        return true
    }

    fun onAdShown(ad: MediationAd, debugUnit: MediationAdListener): Boolean {
        if (markFlag(1)) return false

        // Once revenue has been reported, the show no longer overwrites the values that
        // reportRevenue settled.
        if (flags and 2 != 2) {
            sourceUnitId = ad.unitId
            creativeId = ad.creativeId
            revenuePrecision = ad.revenuePrecision
            updateCost(ad)
            applyExtras(ad)
        }
        if (debugUnit.isDebugLogEnabled(3)) {
            debugUnit.debug("${ad.sourceName}: Shown creative ${ad.creativeId} ", 3)
        }

        // When the source's irld_on_show parameter is 1, revenue is reported at show time; its own
        // flag keeps any later call from reporting again.
        if (source.config.getIntParameter("irld_on_show", 0) == 1) {
            reportRevenue(ad, debugUnit)
        }
        return true
    }
}
