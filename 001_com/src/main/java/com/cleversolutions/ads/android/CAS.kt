package com.cleversolutions.ads.android

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.util.Log
import com.velvovik.internal.content.RevenueData
import com.velvovik.internal.integration.IntegrationPageActivity
import com.velvovik.internal.integration.IntegrationVerifier
import com.velvovik.internal.integration.IntegrationViews
import com.velvovik.internal.main.AdapterRegistry
import com.velvovik.internal.mediation.AdManagerBuilder
import com.velvovik.internal.services.AppServices
import com.velvovik.internal.services.CasSettings
import com.velvovik.mediation.ContextService
import com.velvovik.mediation.debug
import com.velvovik.sdk.PurchaseInfo
import com.velvovik.sdk.base.CASHandler
import com.cleversolutions.ads.AdType
import com.cleversolutions.ads.AdsSettings
import com.cleversolutions.ads.ConsentFlow
import com.cleversolutions.ads.InitializationListener
import com.cleversolutions.ads.MediationManager
import com.cleversolutions.ads.TargetingOptions

/**
 * Programmatic access to CAS SDK. This class can be used for initialize and
 * customize SDK and setup user targeting info.
 */
object CAS {

    /**
     * A constant that defines the identifier of the test (demo) mode of the Mediation Manager.
     */
    const val TEST_ID = "demo"

    /**
     * Builder used to create a new instance of CAS ads Mediation Manager.
     * Can be started with [buildManager] procedure.
     */
    interface ManagerBuilder {
        /**
         * Use test mode for all sessions.
         * On these settings will use default Test IDs for displaying ads from adapters.
         *
         * @return [ManagerBuilder] for chain calls.
         */
        fun withTestAdMode(test: Boolean): ManagerBuilder

        /**
         * Set the consent flow used by the manager.
         */
        fun withConsentFlow(flow: ConsentFlow): ManagerBuilder

        /**
         * Register new Mediation Manager by identifier.
         */
        @Deprecated(
            "Renamed to withCasId()",
            ReplaceWith("withCasId(managerId)")
        )
        fun withManagerId(managerId: String): ManagerBuilder

        /**
         * Register new Mediation Manager that configured for CAS ID.
         */
        fun withCasId(casId: String): ManagerBuilder

        /**
         * Extra Mediation Adapters usually supports additional settings.
         * You can pass extra settings for using all features of used Ad Mediation SDK.
         *
         * @param key Unique setting key
         * @param value The value for applying by ad source
         * @return [ManagerBuilder] for chain calls.
         **/
        fun withMediationExtras(key: String, value: String): ManagerBuilder

        /**
         * Select the Ad Types that will be used in your app.
         */
        @Deprecated(
            "Use a new, more intuitive function to select Ad Types.",
            ReplaceWith(
                "this.withAdTypes(AdType.Banner, AdType.Interstitial, AdType.Rewarded)",
                "com.cleversolutions.ads.AdType"
            )
        )
        fun withEnabledAdTypes(adTypes: Int): ManagerBuilder

        /**
         * Select the Ad Types that will be used in your app.
         */
        fun withAdTypes(vararg adTypes: AdType): ManagerBuilder

        /**
         * Indicate the App user identifier.
         */
        @Deprecated("Use CAS.targetingOptions.userId property instead.")
        fun withUserID(userID: String): ManagerBuilder

        /**
         * Build the selected Mediation Manager.
         */
        fun build(context: Context): MediationManager

        /**
         * Initialize selected Mediation Manager.
         */
        @Deprecated("Use build(context) instead", ReplaceWith("build(context)"))
        fun initialize(context: Context): MediationManager

        /**
         * Initialize selected Mediation Manager.
         */
        @Deprecated("Use build(context) instead", ReplaceWith("build(context)"))
        fun initialize(context: Activity): MediationManager

        /**
         * Initialize selected Mediation Manager.
         */
        @Deprecated("Use build(context) instead")
        fun initialize(contextService: ContextService): MediationManager

        /**
         * Will be called when manager initialization is complete.
         * After this event ads SDK ready to loading Ads.
         */
        fun withCompletionListener(listener: InitializationListener): ManagerBuilder

        /**
         * Set the name and version of the framework used by the app.
         */
        fun withFramework(name: String, version: String): ManagerBuilder
    }

    /**
     * Creates a new CAS ads Mediation Manager builder.
     */
    @JvmStatic
    fun buildManager(): ManagerBuilder = AdManagerBuilder()

    /**
     * Ready to use settings for all content types.
     */
    @JvmField
    val settings: AdsSettings = CasSettings()

    /**
     * The gateway to application settings for passing user information to the ad network.
     */
    @JvmField
    val targetingOptions = TargetingOptions()

    /**
     * Get first created [MediationManager] or null if no created managers.
     */
    @JvmField
    var manager: MediationManager? = null

    @JvmStatic
    fun getSettings(): AdsSettings = settings

    @JvmStatic
    fun getTargetingOptions(): TargetingOptions = targetingOptions

    @JvmStatic
    fun getManager(): MediationManager? = manager

    /**
     * Report purchases with [Product Details](https://developer.android.com/reference/com/android/billingclient/api/ProductDetails)
     * (Only supports Google Play Billing).
     *
     * Can be called on any thread.
     */
    @JvmStatic
    fun reportPurchase(purchase: PurchaseInfo) {
        // An empty first CAS ID means no manager has registered yet, so no adapter lookup is
        // attempted.
        val managerId = AdapterRegistry.firstCasId
        val adapter = if (managerId.isNotEmpty())
            AdapterRegistry.findAdapter(managerId)
        else null
        // Reporting goes straight to the initializer only once the adapter is initialized;
        // otherwise the purchase is queued.
        if (adapter != null && adapter.isInitialized()) {
            adapter.initializer.reportPurchase(purchase)
        } else {
            // Queue a copy of the purchase for later reporting
            val info = PurchaseInfo(purchase)
            // The pending list is created lazily and shared across threads, so both creation and
            // append happen under adaptersLock to avoid losing an entry on concurrent calls.
            synchronized(AdapterRegistry.adaptersLock) {
                AdapterRegistry.adapterList?.also {
                    it.add(info)
                } ?: kotlin.run {
                    AdapterRegistry.adapterList = mutableListOf(info)
                }
            }
        }
    }

    /**
     * You can collect custom revenue from non-CAS partners
     * and report impressions to CAS.
     *
     * A [RevenueData] is created from JSON structure.
     * Logging errors with stack trace in console/debugger.
     */
    @JvmStatic
    fun reportCustomRevenue(json: String) {
        // Without a registered CAS ID, this falls back to the first known adapter, so revenue can
        // still be reported before a manager ID is set.
        val managerId = AdapterRegistry.firstCasId
        val adapter = if (managerId.isEmpty()) {
            AdapterRegistry.adapters.firstOrNull()
        } else AdapterRegistry.findAdapter(managerId)
        // With no adapter at all, the report is dropped with an error log and nothing is queued,
        // unlike reportPurchase.
        if (adapter == null) {
            AppServices.logger.debug("Report Custom Revenue not allowed before CAS initialization", Log.ERROR)
            return
        }
        val initializer = adapter.initializer
        val config = initializer.config
        try {
            val revenueData = RevenueData(json)
            initializer.onImpression(revenueData, revenueData.revenue)
        } catch (error: AssertionError) {
            throw error
        } catch (error: Throwable) {
            config.debug("Log Revenue data failed ${Log.getStackTraceString(error)}", Log.ERROR)
        }
    }

    /**
     * Gets the SDK version of the VelvoVik package.
     */
    @JvmStatic
    fun getSDKVersion(): String = "4.8.2-beta1"

    /**
     * Manual control of the integration page.
     *
     * @param context Activity or [Context] of Application that starts the integration page.
     * @param casId is ID of target mediation that creating the integration screen.
     */
    @JvmStatic
    fun showIntegrationPage(context: Context, casId: String) {
        // Clears any prepared view so the page builds fresh content for the given casId.
        IntegrationViews.activeTestAd = null
        val intent = Intent(context, IntegrationPageActivity::class.java)
            .putExtra("com.cas.prop.manager.id", casId)
        // Starting an activity from a non-Activity context requires FLAG_ACTIVITY_NEW_TASK, or
        // startActivity throws.
        if (context !is Activity) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        }
        context.startActivity(intent)
    }

    @JvmStatic
    fun validateIntegration(activity: Activity) {
        // Validation is posted to CASHandler instead of running inline on the caller's thread.
        CASHandler.post(IntegrationVerifier(activity))
    }
}
