/*
 * Registers every known network as one AdSource in two id-indexed arrays and binds each one lazily
 * to its adapter. The first getAdapter call resolves the adapter class, creates the adapter, links
 * its config back to it and caches it. When the class is missing or fails, it caches
 * InvalidAdapter.instance instead. config, isActive and setup all go through getAdapter, so any of
 * them may trigger this creation; setup then loads the network app id and starts initialization.
 */
package com.velvovik.internal.mediation

import android.util.Log
import com.velvovik.internal.content.AdConfig
import com.velvovik.internal.lastpagead.LastPageAdapter
import com.velvovik.internal.loadClassOrNull
import com.velvovik.internal.main.RemoteConfig
import com.velvovik.internal.services.AppServices
import com.velvovik.mediation.core.MediationAdapterBase
import com.velvovik.mediation.debug
import com.velvovik.sdk.android.BuildConfig
import java.lang.ref.WeakReference

/**
 * One known ad network (source) and the adapter that serves it.
 *
 * The registry is the companion: [sources] holds ids 0 to 33 (see [com.velvovik.sdk.AdSourceId]),
 * [sourceList] every id up to 78, with null for unused ids. Helper functions over it live in
 * [AdSourceRegistry].
 *
 * Adapter naming convention: a network's adapter is the class
 * `com.velvovik.mediation.adapters.<className>Adapter`, where [className] is the network [name]
 * (for example `AdMobAdapter`, `LiftoffMonetizeAdapter`, `DTExchangeAdapter`). It is resolved by
 * name with `Class.forName` and created with its no-argument constructor only when the app ships
 * it; otherwise the network gets [InvalidAdapter.instance]. The built-in LastPage source (id 31)
 * uses [LastPageAdapter] directly.
 *
 * @property id source id, see [com.velvovik.sdk.AdSourceId].
 * @property name display name of the network, also the [className].
 * @property adapterName name of the network in [com.cleversolutions.ads.AdNetwork] when it differs
 * from [name], otherwise null.
 * @property version recommended adapter version, or null when none is published for the network.
 */
class AdSource private constructor(
    @JvmField val id: Int,
    @JvmField val name: String,
    @JvmField val adapterName: String?,
    @JvmField val version: String?,
    private val builtInClass: Class<*>? = null
) {

    /**
     * Prefix of the adapter class name and of the log tag ("<className>Adapter").
     */
    val className: String
        get() = name

    /**
     * The adapter instance once resolved, or [InvalidAdapter.instance] when the adapter is missing
     * or disabled by [AdSourceRegistry.disableAdapters].
     */
    @Volatile
    @JvmField
    var adapter: MediationAdapterBase? = null

    /**
     * The adapter class shipped with the app, or null when it is not included.
     */
    val adapterClass: Class<*>? by lazy {
        // A built-in class skips the lookup by name. The lazy block runs once, so a missing class
        // is never looked up again.
        builtInClass ?: loadClassOrNull(ADAPTERS_PACKAGE + className + "Adapter")
    }

    /**
     * Per-network configuration, held by the network's adapter.
     */
    internal val config: AdConfig
        get() = getAdapter(false).config

    /**
     * Returns the adapter of this network, creating it on first use. Never returns null: a
     * missing adapter gives [InvalidAdapter.instance].
     *
     * @param log write a debug line when the adapter is not available.
     */
    fun getAdapter(log: Boolean): MediationAdapterBase {
        // Double-checked locking: the volatile read skips the lock once an adapter is set, and the
        // second read inside the lock keeps two threads from creating two adapters. The lock is
        // shared by all sources, so creations run one at a time. A cached InvalidAdapter.instance
        // is final, and the adapter is never retried.
        var result = adapter
        if (result == null) {
            synchronized(lock) {
                result = adapter
                if (result == null) {
                    result = createAdapter()
                    adapter = result
                }
            }
        }
        // Non-null here, as both branches above assign it.
        val base = result!!
        // Only the missing case is logged, and only when asked, so routine lookups stay quiet.
        if (log && base === InvalidAdapter.instance) {
            AppServices.debug("$className Adapter not found", Log.DEBUG)
        }
        return base
    }

    private fun createAdapter(): MediationAdapterBase {
        val adapterClass = adapterClass ?: return InvalidAdapter.instance
        return try {
            val base = adapterClass.getDeclaredConstructor().newInstance() as MediationAdapterBase
            val config = base.config
            // The config learns its source id and refers back to its adapter only through a weak
            // reference.
            config.adapterId = id
            config.adapterRef.ref = WeakReference(base)
            base
        } catch (e: AssertionError) {
            throw e
        } catch (e: Throwable) {
            AppServices.debug("$className Adapter create failed " + Log.getStackTraceString(e), Log.WARN)
            InvalidAdapter.instance
        }
    }

    /**
     * True when the adapter is included in the app and not disabled.
     */
    fun isActive(): Boolean {
        // The first call creates the adapter as a side effect.
        return getAdapter(false) !== InvalidAdapter.instance
    }

    /**
     * Loads the app id of the network from the remote config and begins its initialization.
     *
     * @param earlyInit true when the init is asked for explicitly (Test Suit), which logs a
     * missing adapter.
     */
    fun setup(remoteConfig: RemoteConfig?, casId: String, earlyInit: Boolean) {
        val base = getAdapter(earlyInit)
        // Missing networks are skipped without loading an app id.
        if (base === InvalidAdapter.instance) return
        val config = base.config
        config.loadAppId(remoteConfig, null)
        // addInitCallback may return null, and then no initialization is started here.
        config.addInitCallback(casId, null)?.initialize()
    }

    override fun toString(): String = name

    companion object {
        private const val ADAPTERS_PACKAGE = "com.velvovik.mediation.adapters."

        /**
         * Guards adapter creation for every source; there is no separate lock per source.
         */
        @JvmField
        val lock = Any()

        /**
         * Sources by id for ids 0 to 33.
         */
        @JvmField
        val sources = arrayOfNulls<AdSource>(34)

        /**
         * Sources by id for every id up to 78, including [sources].
         */
        @JvmField
        val sourceList = arrayOfNulls<AdSource>(79)

        /**
         * Ids below 34 go into both arrays, higher ones only into sourceList; for example, id 73
         * is stored at sourceList[73] and sources stays untouched. An id of 79 or more throws,
         * since sourceList has 79 slots.
         */
        private fun add(id: Int, name: String, adapterName: String?, version: String?,
                        builtInClass: Class<*>? = null): AdSource {
            val source = AdSource(id, name, adapterName, version, builtInClass)
            if (id < sources.size) sources[id] = source
            sourceList[id] = source
            return source
        }

        /**
         * Companion initializers and init blocks run in text order, so the arrays above must be
         * declared before the first add. The named constants are ordinary sources whose reference
         * is also kept.
         */
        @JvmField
        val ADMOB = add(0, "AdMob", null, BuildConfig.ADAPTER_GOOGLE)

        init {
            add(1, "LiftoffMonetize", "Vungle", BuildConfig.ADAPTER_VUNGLE)
            add(2, "Kidoz", null, BuildConfig.ADAPTER_KIDOZ)
            add(3, "Chartboost", null, BuildConfig.ADAPTER_CHARTBOOST)
            add(4, "Unity", null, BuildConfig.ADAPTER_UNITY)
        }

        /**
         * AppLovin, used when a unit asks for the "max" mediation.
         */
        @JvmField
        val MAX = add(5, "AppLovin", null, BuildConfig.ADAPTER_APPLOVIN)

        init {
            add(6, "SuperAwesome", null, BuildConfig.ADAPTER_SUPERAWESOME)
            add(7, "StartIO", null, BuildConfig.ADAPTER_STARTIO)
            add(8, "CASExchange", null, BuildConfig.ADAPTER_EXCHANGE)
            add(9, "AudienceNetwork", "Facebook", BuildConfig.ADAPTER_FACEBOOK)
            add(10, "InMobi", null, BuildConfig.ADAPTER_INMOBI)
            add(11, "DTExchange", null, BuildConfig.ADAPTER_FYBER)
            // A null version means no recommended adapter version for this network.
            add(12, "myTarget", null, null)
        }

        /**
         * CrossPromo, which also serves the "Endless" unit.
         */
        @JvmField
        val ENDLESS = add(13, "CrossPromo", "PSVTarget", BuildConfig.ADAPTER_PROMO)

        @JvmField
        val IRONSOURCE = add(14, "IronSource", null, BuildConfig.ADAPTER_IRONSOURCE)

        init {
            add(15, "YangoAds", "Yandex", BuildConfig.ADAPTER_YANGO)
            add(16, "HyprMX", null, BuildConfig.ADAPTER_HYPRMX)
            // No source is added with id 17, so both arrays keep null there.
            add(18, "Smaato", null, BuildConfig.ADAPTER_SMAATO)
            add(19, "Bigo", null, BuildConfig.ADAPTER_BIGO)
            add(20, "Ogury", null, BuildConfig.ADAPTER_OGURY)
            add(21, "Madex", null, null)
            add(22, "Monetrix", null, BuildConfig.ADAPTER_MONETRIX)
            add(23, "Mintegral", null, BuildConfig.ADAPTER_MINTEGRAL)
            add(24, "Pangle", null, BuildConfig.ADAPTER_PANGLE)
            add(25, "YsoNetwork", null, BuildConfig.ADAPTER_YSONETWORK)
            add(26, "Prado", null, BuildConfig.ADAPTER_PRADO)
            add(27, "Maticoo", null, BuildConfig.ADAPTER_MATICOO)
            add(28, "PubMatic", null, BuildConfig.ADAPTER_PUBMATIC)
            add(29, "Verve", null, BuildConfig.ADAPTER_VERVE)
            add(30, "DSPExchange", null, null)
        }

        /**
         * The built-in LastPage source.
         */
        @JvmField
        val OWN = add(31, "LastPage", null, null, LastPageAdapter::class.java)

        init {
            add(32, "Custom", null, null)
        }

        /**
         * Id 33, returned for ids that no network uses.
         */
        @JvmField
        val defaultSource = add(33, "Unknown", null, null)

        init {
            // Ids 34 to 72, 75 and 77 stay null in sourceList.
            add(73, "DisplayIO", null, BuildConfig.ADAPTER_DISPLAYIO)
            add(74, "Bidease", null, BuildConfig.ADAPTER_BIDEASE)
            add(76, "Moloco", null, BuildConfig.ADAPTER_MOLOCO)
            add(78, "BlueSea", null, BuildConfig.ADAPTER_BLUESEA)
        }

        /**
         * The source with this id, or [defaultSource].
         */
        @JvmStatic
        operator fun get(id: Int): AdSource = AdSourceRegistry.getAdapterById(id)
    }
}
