package com.cleversolutions.ads

import com.velvovik.internal.mediation.AdSource
import com.velvovik.internal.mediation.AdSourceRegistry

/**
 * The network names are not dictionary words. They are passed as lookup keys to AdSourceRegistry.
 */
@Suppress("SpellCheckingInspection")
object AdNetwork {

    /**
     * The name of the AdMob/Google ad network.
     */
    const val GOOGLEADS = "AdMob"

    const val VUNGLE = "Vungle"

    const val KIDOZ = "Kidoz"

    const val UNITYADS = "Unity"

    const val APPLOVIN = "AppLovin"

    const val META = "Facebook"

    const val INMOBI = "InMobi"

    const val CROSSPROMO = "PSVTarget"

    const val IRONSOURCE = "IronSource"

    const val YANGOADS = "Yandex"

    const val MINTEGRAL = "Mintegral"

    const val PANGLE = "Pangle"

    const val PRADO = "Prado"

    const val CHARTBOOST = "Chartboost"

    const val DT_EXCHANGE = "DTExchange"

    const val BIGO = "Bigo"

    /**
     * Reported as active when [GOOGLEADS] is active.
     */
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

    const val DISPLAYIO = "DisplayIO"

    const val BIDEASE = "Bidease"

    const val BLUESEA = "BlueSea"

    const val MOLOCO = "Moloco"

    const val FACEBOOK_DATA_PROCESSING = "FB_dp"

    /**
     * Get the display name of the ad network - used to view the network in the logs or Debug screen.
     *
     * @param sourceId local source identificator.
     */
    @JvmStatic
    fun getDisplayName(sourceId: Int): String {
        return AdSourceRegistry.getAdapterById(sourceId).name
    }

    /**
     * Get the adapter name of the ad network - used view the adapter version in the logs.
     *
     * @param sourceId local source identificator.
     */
    @JvmStatic
    fun getAdapterName(sourceId: Int): String {
        val source = AdSourceRegistry.getAdapterById(sourceId)
        // Falls back to the display name when the adapter has no separate adapter name.
        return source.adapterName ?: source.name
    }

    /**
     * Get the display name of the ad network - used to view the network in the logs or Debug screen.
     *
     * @param net of the AdNetwork partner.
     */
    @JvmStatic
    @Deprecated("Use AdSourceId instead")
    fun getDisplayName(net: String): String {
        val source = AdSourceRegistry.getAdapterByName(net)
        // An unknown name is returned unchanged rather than as null.
        return source?.name ?: net
    }

    /**
     * Get the source ID for the given network name.
     *
     * @param net name of the AdNetwork partner
     * @return the source ID, or 32 if the network is unknown
     */
    @JvmStatic
    fun getAdapterId(net: String): Int {
        // An unknown name gives 32, as the doc states, instead of null.
        return AdSourceRegistry.getAdapterByName(net)?.id ?: 32
    }

    /**
     * String pattern for the logs to display the names and status of the active ad networks.
     */
    @JvmStatic
    val activeNetworkPattern: String
        get() = AdSourceRegistry.getAdaptersStatus()

    /**
     * Get the list of names of the active adapters.
     */
    @JvmStatic
    val activeNetworks: List<String>
        get() {
            val result = arrayListOf<String>()
            // Null entries are skipped. An adapter counts only when its adapterClass is present
            // and it reports active. Its adapter name is preferred over its display name.
            AdSource.sourceList.forEach {
                if (it?.adapterClass != null && it.isActive()) {
                    result += it.adapterName ?: it.name
                }
            }
            return result
        }

    /**
     * Check if the specified network is active.
     *
     * @param network the name of the ad network.
     */
    @JvmStatic
    fun isActiveNetwork(network: String): Boolean {
        // An empty name is rejected before any registry lookup.
        if (network.isEmpty()) return false
        // DSP_EXCHANGE is never looked up itself. Its status mirrors GOOGLEADS, as its doc says.
        if (network == DSP_EXCHANGE) return isActiveNetwork(GOOGLEADS)
        val source = AdSourceRegistry.getAdapterByName(network)
        // A name the registry does not know gives false.
        return source?.isActive() == true
    }

    /**
     * Get an array of network names.
     */
    @JvmStatic
    fun values(): List<String> {
        // This iterates sources, not adapters as activeNetworks does. Null entries map to an empty
        // string, so the list keeps the same length and positions as the sources.
        return AdSource.sources.map { value ->
            value?.adapterName ?: value?.name ?: ""
        }
    }

    /**
     * Always returns null.
     */
    @JvmStatic
    @Deprecated("No longer supported")
    fun getAdapterMinVersion(sourceId: Int): String? {
        return null
    }

    /**
     * Always returns an empty map, whatever adapters are present.
     */
    @JvmStatic
    @Deprecated("No longer supported")
    fun requiredAdapterVersions(): Map<String, String> {
        return emptyMap()
    }
}
