package com.velvovik.internal.content

import com.velvovik.sdk.AdFormat
import org.json.JSONObject

/**
 * Missing fields default to an empty string, 0 or 0.0. Malformed JSON throws JSONException from
 * the constructor.
 */
internal class JsonAdSource(json: String) : AdInfo {

    private val source: String
    private val sourceCode: Int

    override val format: AdFormat
    override val sourceUnitId: String
    override val creativeId: String?
    override val cpm: Double
    override val revenuePrecision: Int
    override val placement: String?

    init {
        val obj = JSONObject(json)
        source = obj.optString("source")
        sourceCode = obj.optInt("sourceCode")
        // A missing or unknown formatCode falls back to BANNER.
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
        // Stays null when the key is absent. An explicit JSON null becomes the string "null".
        creativeId = obj.opt("creative")?.toString()
        cpm = obj.optDouble("cpm", 0.0)
        revenuePrecision = obj.optInt("precision", 0)
        placement = obj.opt("placement")?.toString()
    }

    override val networkName: String
        get() = source
    override val sourceId: Int
        get() = sourceCode
    /**
     * Always "custom", and unitLabel is always null.
     */
    override val unitId: String
        get() = "custom"
    override val unitLabel: String?
        get() = null
    /**
     * Reports cpm unchanged as revenue.
     */
    override val revenue: Double
        get() = cpm
    override val logTag: String
        get() = format.label
}
