/*
 * Builds fixed impression data from a JSON string for entries that come from outside mediation.
 * Missing keys fall back to defaults. The label is always null and the network tag is always
 * "custom".
 */
package com.velvovik.internal.content

import com.velvovik.sdk.AdFormat
import org.json.JSONObject

internal class JsonAdSourceInfo(json: String) : AdData {

    @JvmField
    val source: String
    @JvmField
    val sourceCode: Int
    @JvmField
    val format: AdFormat
    @JvmField
    val sourceUnitId: String
    @JvmField
    val creativeId: String?
    @JvmField
    val cpm: Double
    @JvmField
    val revenuePrecision: Int

    init {
        // JSONObject throws JSONException when the string is not a JSON object.
        val obj = JSONObject(json)
        source = obj.optString("source")
        sourceCode = obj.optInt("sourceCode")
        // An unknown or missing formatCode becomes BANNER, the same result as 0.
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
        // A missing "unit" gives an empty string, not null.
        sourceUnitId = obj.optString("unit")
        // Any value type is turned into text with toString, and an absent key gives null.
        creativeId = obj.opt("creative")?.toString()
        // Missing cpm and precision both default to 0.
        cpm = obj.optDouble("cpm", 0.0)
        revenuePrecision = obj.optInt("precision", 0)
    }

    override fun getSourceDisplayName(): String = source

    override fun getSourceCode(): Int = sourceCode

    override fun getFormat(): AdFormat = format

    override fun getSourceUnitId(): String = sourceUnitId

    override fun getCpm(): Double = cpm

    override fun getRevenuePrecision(): Int = revenuePrecision

    override fun getCreativeId(): String? = creativeId

    override fun getUnitLabel(): String? {
        return null
    }

    override fun getNetworkTag(): String {
        return "custom"
    }
}
