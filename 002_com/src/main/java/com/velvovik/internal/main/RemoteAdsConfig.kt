/*
 * Parses a remote ads config JSON into per-format eCPM tables, load options, mediation provider
 * units and app-level settings. The init walks the six letters of "bironm" as slots 0 to 5,
 * reading "<letter>Ecpm" arrays and "<letter>LoadOptions" ints. It then fills slot 6 from slot 0,
 * and fills slot 5 from slot 0 when slot 5 is missing. As it does so, it updates
 * MainRegistry.isEcpmFallback. Missing numeric settings default to -1 and load options default to
 * 2. loadState starts as STATE_EMPTY and is set by the caller, as readCache does.
 */
package com.velvovik.internal.main

import com.velvovik.internal.ErrorLogger
import com.velvovik.internal.StringUtils
import com.velvovik.internal.mediation.MediationUnit
import com.velvovik.internal.services.SdkService
import org.json.JSONArray
import org.json.JSONObject

internal class RemoteAdsConfig(
    var json: JSONObject,
    casId: String
) {
    var admobAppId: String?
    val admobAppOpenAd: String?
    val applovinAppId: String?
    val ecpmTable = arrayOfNulls<FloatArray>(7)
    /**
     * Only slots 0 to 5 are written, so slot 6 always stays 0.
     */
    val loadOptions = IntArray(7)
    val allowEndless: Int
    var bannerRefresh: Int
    var interDelay: Int
    val providers: Array<MediationUnit>

    var location: String?
    var userIp: String?

    var loadState = STATE_EMPTY

    constructor(json: String, casId: String) : this(JSONObject(json), casId)

    init {
        "bironm".forEachIndexed { index, s ->
            val ecpmName = "${s}Ecpm"
            // A non-array value gives null. A non-numeric element throws, is logged, and drops the
            // whole table.
            val table = (json.opt(ecpmName) as? JSONArray)?.let { array ->
                try {
                    FloatArray(array.length()) { i -> array.getDouble(i).toFloat() }
                } catch (e: Throwable) {
                    ErrorLogger.log(
                        e,
                        StringUtils.builderOf("Opt Array failed for name $ecpmName", ' '),
                        SdkService,
                        6
                    )
                    null
                }
            }
            // A table without any positive value is treated as missing
            ecpmTable[index] = table?.takeIf { values -> values.any { it > 0f } }
            loadOptions[index] = json.optInt("${s}LoadOptions", 2)
        }
        // Slot 6 always mirrors slot 0, even when slot 0 is null.
        ecpmTable[6] = ecpmTable[0]
        // A table for "m" sets the fallback flag. Without one, the flag is cleared only when casId
        // equals ecpmFallbackId, so any other id leaves the flag unchanged.
        if (ecpmTable[5] != null) {
            MainRegistry.isEcpmFallback = true
        } else {
            if (casId == MainRegistry.ecpmFallbackId) {
                MainRegistry.isEcpmFallback = false
            }
            ecpmTable[5] = ecpmTable[0]
        }
        // One malformed provider entry discards the whole list, leaving it empty.
        providers = (json.opt("providers") as? JSONArray)?.let { array ->
            try {
                Array(array.length()) { index -> MediationUnit(array.getJSONObject(index)) }
            } catch (e: Throwable) {
                ErrorLogger.log(e, StringBuilder("Opt Array failed for name providers "), SdkService, 6)
                null
            }
        } ?: emptyArray()
        admobAppId = json.opt("admob_app_id")?.toString()
        admobAppOpenAd = json.opt("admob_app_open_ad")?.toString()
        applovinAppId = json.opt("applovin_app_id")?.toString()
        allowEndless = json.optInt("allow_endless", -1)
        bannerRefresh = json.optInt("banner_refresh", -1)
        interDelay = json.optInt("inter_delay", -1)
        userIp = json.opt("userIP")?.toString()
        location = json.opt("Location")?.toString()
    }

    companion object {

        const val STATE_EMPTY = 0
        const val FRESH_CACHE = 1
        const val EXPIRE_CACHE = 2
    }
}
