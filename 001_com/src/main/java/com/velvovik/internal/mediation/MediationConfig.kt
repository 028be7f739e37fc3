/*
 * Holds per-adapter mediation settings on top of AdRequestBase: an adapter id, app id, format bit
 * flags, initialization state and last error. Parameter lookups check the object's own parameters
 * before the attached MediationData. loadAppId fills configParams and appId, so it must run before
 * either is relied on.
 */
package com.velvovik.internal.mediation

import com.velvovik.internal.content.AdRequestBase
import com.velvovik.internal.content.ConfigParamsFactory
import com.velvovik.internal.main.RemoteConfig
import com.velvovik.sdk.AdFormat
import com.cleversolutions.ads.AdError

internal abstract class MediationConfig : AdRequestBase("") {

    // 10 marks the initialization in progress
    @Volatile
    @JvmField
    var initState = 1

    // 33 is the main mediation, not an adapter
    @JvmField
    var adapterId = 33

    @JvmField
    var lastError: AdError? = null

    @JvmField
    var appId = ""

    @JvmField
    var formatFlags = 0

    // Unit parameters read after the own parameters
    @JvmField
    var configParams: MediationData? = null

    /**
     * Recomputed on every read, so the tag follows adapterId and initState. For example, id 33
     * with initState 10 gives "Main > Initialization".
     */
    final override val logTag: String get() {
        val sb = if (adapterId == 33)
            StringBuilder("Main")
        else StringBuilder(AdSourceRegistry.getAdapterById(adapterId).className).append("Adapter")
        if (initState == 10) sb.append(" > Initialization")
        return sb.toString()
    }

    final override fun getParameter(key: String): Any? {
        // The own value wins, and configParams is consulted only when super returns null.
        return super.getParameter(key) ?: configParams?.getParameter(key)
    }

    fun loadAppId(remoteConfig: RemoteConfig?, data: MediationData?) {
        // Each assignment happens only once, so a set configParams or non-empty appId is kept on
        // later calls. Passed data takes priority over building params from remoteConfig.
        if (configParams == null) {
            configParams = data ?: ConfigParamsFactory(remoteConfig, adapterId).params
        }

        if (appId.isEmpty()) {
            // Ids 5 and 0 take the app id from remoteConfig fields, and a few other ids from a
            // named parameter. A null from any branch falls back to "appid", then to an empty
            // string.
            appId = when (adapterId) {
                5 -> remoteConfig?.applovinAppId
                0 -> remoteConfig?.admobAppId
                1 -> getParameter("ApplicationID")?.toString()
                4 -> getParameter("GameID")?.toString()
                10 -> getParameter("AccountID")?.toString()
                28 -> getParameter("publisherId")?.toString()
                else -> null
            } ?: getParameter("appid")?.toString() ?: ""
        }
    }

    fun addFormatFlag(format: AdFormat, testMark: Boolean) {
        // Nothing changes if the format bit is already set.
        if (formatFlags and format.bit != format.bit) {
            // Without testMark, a hybrid_flow value of 1 blocks the flag, and it defaults to 1 for
            // the listed ids. So adapter 3 with no such parameter only gets the flag when testMark
            // is true.
            if (!testMark && getIntParameter("hybrid_flow", when (adapterId) {
                    0, 1, 3, 19, 24, 27, 10, 11, 14, 15
                        -> 1
                    else -> 0
                }) == 1) return
            formatFlags = formatFlags or format.bit
        }
    }

}
