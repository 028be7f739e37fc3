/*
 * Parses a remote mediation config JSON into per-type eCPM arrays, load options, a provider list
 * and app-level settings. All parsing happens in the constructor, which also writes
 * AdapterRegistry.lastPageAdsAllowed, so building an instance has a global side effect. Missing
 * numeric keys fall back to -1 and missing string keys to null. cacheStatus starts at 0 until
 * ConfigLoader sets it.
 */
package com.velvovik.internal.main

import com.velvovik.internal.ErrorLogger
import com.velvovik.internal.StringUtils
import com.velvovik.internal.mediation.MediationData
import com.velvovik.internal.services.AppServices
import org.json.JSONArray
import org.json.JSONObject

class RemoteConfig(json: JSONObject, casId: String) {

    constructor(json: String, casId: String) : this(JSONObject(json), casId)

    /**
     * Indexes 0 to 5 follow the letters of the loop below in order; index 6 holds the ib array.
     */
    val ecpmByType = arrayOfNulls<FloatArray>(7)
    val loadOptions = IntArray(7)
    var json: JSONObject? = json
        internal set
    val providers: Array<MediationData>
    var admobAppId: String?
    val admobAppOpenAdId: String?
    val applovinAppId: String?
    val allowEndless: Int
    var bannerRefreshSeconds: Int
    var interDelay: Int
    var userIp: String?
    var location: String?
    var cacheStatus: Int
    var debugBridge: JSONObject?

    init {
        var index = 0
        // Each letter c reads the keys cEcpm and cLoadOptions; a missing load option defaults to
        // 2.
        for (c in "bironm") {
            ecpmByType[index] = parseEcpm(c.toString(), json)
            loadOptions[index] = json.optInt("${c}LoadOptions", 2)
            index++
        }

        // Falls back to the index 0 array when ibEcpm is absent or has no positive value.
        ecpmByType[6] =
            parseEcpm("ib", json)
                ?: ecpmByType[0]

        // Example: mEcpm [0, 0] parses to null, so for the first registered casId last-page ads
        // are switched off and index 5 reuses index 0; a config for any other casId leaves the
        // flag as it was.
        if (ecpmByType[5] != null) {
            AdapterRegistry.lastPageAdsAllowed = true
        } else {
            val isDefaultId = casId == AdapterRegistry.firstCasId
            if (isDefaultId) {
                AdapterRegistry.lastPageAdsAllowed = false
            }
            ecpmByType[5] = ecpmByType[0]
        }

        // A missing or non-array providers value gives an empty array, and a single bad element
        // discards the whole list after logging.
        providers = (json.opt("providers") as? JSONArray)
            ?.let { array ->
                try {
                    Array(array.length()) { i ->
                        MediationData(array.getJSONObject(i))
                    }
                } catch (e: AssertionError) {
                    throw e
                } catch (e: Throwable) {
                    ErrorLogger.logError(
                        e,
                        StringBuilder("Opt Array failed for name providers "),
                        AppServices.instance,
                        6
                    )
                    null
                }
            }
            ?: emptyArray()

        admobAppId = json.opt("admob_app_id")?.toString()
        admobAppOpenAdId = json.opt("admob_app_open_ad")?.toString()
        applovinAppId = json.opt("applovin_app_id")?.toString()

        allowEndless = json.optInt("allow_endless", -1)
        bannerRefreshSeconds = json.optInt("banner_refresh", -1)
        interDelay = json.optInt("inter_delay", -1)

        userIp = json.opt("userIP")?.toString()
        location = json.opt("Location")?.toString()

        // Null unless debugBridge holds a JSON object.
        debugBridge = json.optJSONObject("debugBridge")

        cacheStatus = 0
    }

    companion object {
        @JvmStatic
        fun parseEcpm(type: String, json: JSONObject): FloatArray? {
            val name = "${type}Ecpm"
            return (json.opt(name) as? JSONArray)
                ?.let { array ->
                    try {
                        FloatArray(array.length()) { i ->
                            array.getDouble(i).toFloat()
                        }
                    } catch (e: AssertionError) {
                        throw e
                    } catch (e: Throwable) {
                        ErrorLogger.logError(
                            e,
                            StringUtils.builderOf("Opt Array failed for name $name", ' '),
                            AppServices.instance,
                            6
                        )
                        null
                    }
                }
                // No ECPM if none of the values is positive
                ?.takeIf { array -> array.find { it > 0.0f } != null }
        }
    }
}
