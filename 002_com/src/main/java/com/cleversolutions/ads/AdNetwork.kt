package com.cleversolutions.ads

import com.velvovik.internal.mediation.MediationNetwork
import kotlin.jvm.JvmStatic

/**
 * [AdNetwork] name constants and network lookups.
 */
object AdNetwork {

    const val GOOGLEADS = "AdMob"
    const val VUNGLE = "Vungle"
    const val KIDOZ = "Kidoz"
    const val UNITYADS = "Unity"
    const val APPLOVIN = "AppLovin"
    const val META = "Facebook"
    const val INMOBI = "InMobi"

    const val FACEBOOK_DATA_PROCESSING = "FB_dp"

    const val CROSSPROMO = "PSVTarget"

    const val IRONSOURCE = "IronSource"
    const val YANGOADS = "Yandex"
    const val MINTEGRAL = "Mintegral"
    const val PANGLE = "Pangle"
    const val PRADO = "Prado"
    const val CHARTBOOST = "Chartboost"
    const val DT_EXCHANGE = "DTExchange"
    const val BIGO = "Bigo"
    const val DSP_EXCHANGE = "DSPExchange"
    const val HYPRMX = "HyprMX"
    const val SMAATO = "Smaato"
    const val STARTIO = "StartIO"

    const val CAS_EXCHANGE = "CASExchange"
    const val MADEX = "Madex"
    const val MATICOO = "Maticoo"
    const val OGURY = "Ogury"
    const val VERVE = "Verve"
    const val YSO_NETWORK = "YsoNetwork"

    const val LASTPAGEAD = "LastPage"
    const val SUPERAWESOME = "SuperAwesome"

    /**
     * Returns the standard string name description of a network.
     * @param sourceId Network identifier.
     */
    @JvmStatic
    fun getDisplayName(sourceId: Int): String {
        return MediationNetwork.findNetwork(sourceId).displayName
    }

    /**
     * Returns the adapter name of a network.
     * @param sourceId Network identifier.
     */
    @JvmStatic
    fun getAdapterName(sourceId: Int): String {
        return MediationNetwork.findNetwork(sourceId).adapterName()
    }

    /**
     * Returns the display name of a network found by its name, or the given name if none is found.
     * @param net Network name.
     */
    @Deprecated("Use AdSourceId instead")
    @JvmStatic
    fun getDisplayName(net: String): String {
        return MediationNetwork.findNetwork(net)?.displayName ?: net
    }

    /**
     * Find network identifier by standard string name description.
     * @param net Network name.
     */
    @JvmStatic
    fun getAdapterId(net: String): Int {
        // Unknown names give 32 instead of an ordinal.
        return MediationNetwork.findNetwork(net)?.ordinal ?: 32
    }

    @JvmStatic
    fun getActiveNetworkPattern(): String {
        val networks = MediationNetwork.networks
        // One character per slot of MediationNetwork.networks, '1' when its module is present, '0'
        // otherwise or for a null slot. Example: three slots with only the second present give
        // "010".
        return CharArray(networks.size) { idx ->
            if (networks[idx]?.hasModule() == true) '1' else '0'
        }.concatToString()
    }

    @JvmStatic
    fun getActiveNetworks() = buildList {
        for (network in MediationNetwork.networks) {
            // Null slots and networks without their module are skipped, so this list can be
            // shorter than values().
            if (network?.hasModule() == true) {
                add(network.adapterName())
            }
        }
    }

    @JvmStatic
    fun isActiveNetwork(network: String): Boolean {
        // Empty names return false before any lookup.
        if (network.isEmpty()) return false
        // DSP_EXCHANGE has no check of its own; it counts as active whenever GOOGLEADS does.
        if (network == DSP_EXCHANGE) return isActiveNetwork(GOOGLEADS)
        return MediationNetwork.findNetwork(network)?.hasModule() ?: false
    }

    @JvmStatic
    fun values() = buildList(MediationNetwork.networks.size) {
        for (network in MediationNetwork.networks) {
            // Null slots become empty strings, so the list keeps one entry per slot of
            // MediationNetwork.networks.
            add(network?.adapterName().orEmpty())
        }
    }

    /**
     * Required adapter version.
     * @param sourceId Network identifier.
     */
    @Deprecated("No longer supported")
    @JvmStatic
    fun getAdapterMinVersion(sourceId: Int): String? {
        return null
    }

    @Deprecated("No longer supported")
    @JvmStatic
    fun requiredAdapterVersions(): Map<String, String> {
        return emptyMap()
    }
}
