/*
 * Builds a read-only AdInfo from a JSON string, parsing every field once in init and returning it
 * from plain getters. The format, network and revenue figures come from the JSON, while the unit
 * ID is always "custom" and the unit label is null.
 */
package com.velvovik.internal.content

import com.velvovik.sdk.AdFormat
import org.json.JSONObject

internal class RevenueData(json: String) : AdInfo {

    private val source: String
    private val sourceCode: Int

    private val format: AdFormat
    private val sourceUnitId: String
    private val creativeId: String?
    private val cpm: Double
    private val revenuePrecision: Int
    private val placement: String?

    init {
        // JSONObject throws on malformed JSON, so construction fails instead of yielding partial
        // data.
        val obj = JSONObject(json)
        source = obj.optString("source")
        sourceCode = obj.optInt("sourceCode")
        // A missing formatCode reads as 0, and any unlisted code also falls back to BANNER.
        format = when (obj.optInt("formatCode")) {
            0 -> AdFormat.BANNER
            1 -> AdFormat.INTERSTITIAL
            2 -> AdFormat.REWARDED
            3 -> AdFormat.APP_OPEN
            4 -> AdFormat.NATIVE
            5 -> AdFormat.MEDIUM_RECTANGLE
            6 -> AdFormat.INLINE_BANNER
            else -> AdFormat.BANNER
        }
        sourceUnitId = obj.optString("unit")
        // opt returns null for a missing key, so creative and placement stay null; any other value
        // is turned into a string.
        creativeId = obj.opt("creative")?.toString()
        cpm = obj.optDouble("cpm", 0.0)
        revenuePrecision = obj.optInt("precision", 0)
        placement = obj.opt("placement")?.toString()
    }

    override fun getFormat(): AdFormat = format
    override fun getSourceUnitId(): String = sourceUnitId
    override fun getCreativeId(): String? = creativeId
    override fun getCpm(): Double = cpm
    override fun getRevenuePrecision(): Int = revenuePrecision
    override fun getPlacement(): String? = placement
    override fun getNetworkName(): String = source
    override fun getSourceId(): Int = sourceCode
    override fun getUnitId(): String = "custom"
    override fun getUnitLabel(): String? = null
    /**
     * Reports the revenue of a single impression, derived from cpm.
     */
    override fun getRevenue(): Double = cpm / 1000.0
    override val logTag: String
        get() = format.label
}
