package com.cleversolutions.ads.android

import android.app.Activity
import android.content.Context
import android.util.Log
import com.velvovik.internal.content.RevenueData
import com.velvovik.internal.integration.IntegrationValidator
import com.velvovik.internal.main.AdapterRegistry
import com.velvovik.internal.mediation.ManagerBuilderImpl
import com.velvovik.internal.services.AdsSettingsImpl
import com.velvovik.mediation.ContextService
import com.velvovik.mediation.log
import com.velvovik.sdk.base.CASHandler
import com.cleversolutions.ads.AdType
import com.cleversolutions.ads.AdsSettings
import com.cleversolutions.ads.ConsentFlow
import com.cleversolutions.ads.InitializationListener
import com.cleversolutions.ads.MediationManager
import com.cleversolutions.ads.TargetingOptions

/**
 * The Singleton class with methods for manage the SDK initialization.
 */
@Suppress("unused", "deprecation")
object CAS {

    /**
     * Build VelvoVik SDK with specified CAS ID.
     *
     * Example Kotlin:
     * ```
     * val manager = CAS.buildManager()
     *     .withCasId("your_CAS_ID") // Your CAS ID
     *     .withTestAdMode(BuildConfig.DEBUG) // Use test ads for debug build
     *     .build(context)
     * ```
     *
     * @return The builder for build new [MediationManager]
     */
    @JvmStatic
    fun buildManager(): ManagerBuilder = ManagerBuilderImpl()

    /**
     * The test CAS ID.
     */
    const val TEST_ID: String = "demo"

    /**
     * The global SDK settings.
     */
    @JvmField
    val settings: AdsSettings = AdsSettingsImpl()

    /**
     * Usage recommend Publisher Options to help ads serve more personalized.
     */
    @JvmField
    val targetingOptions = TargetingOptions()

    /**
     * Get or set current MediationManager.
     */
    @JvmField
    var manager: MediationManager? = null

    /**
     * Get current version of VelvoVik SDK
     */
    @JvmStatic
    fun getSDKVersion(): String {
        // The version is a fixed literal, so it has to be edited by hand for each release.
        return "4.6.0"
    }

    /**
     * Java callers see the same instance as the settings field; both accessors return one shared
     * object.
     */
    @JvmStatic
    fun getSettings(): AdsSettings = settings

    /**
     * Returns the shared targeting options; changes made through it are visible to every caller of
     * this singleton.
     */
    @JvmStatic
    fun getTargetingOptions(): TargetingOptions = targetingOptions

    /**
     * Returns null until a manager has been assigned to the manager field.
     */
    @JvmStatic
    fun getManager(): MediationManager? = manager

    /**
     * Use this helper function to validate your integration.
     *
     * Calling this will run a series of checks on your integration,
     * and log details on the results.
     *
     * ```java
     * CAS.validateIntegration(activity);
     * ```
     */
    @JvmStatic
    fun validateIntegration(activity: Activity) {
        // Validation runs later on the CASHandler queue rather than on the calling thread, so its
        // results are logged after this call returns.
        CASHandler.post(
            IntegrationValidator(activity)
        )
    }

    /**
     * Reports the revenue data from Custom Ad Network to the CAS SDK.
     *
     * Failures while processing the data are logged.
     *
     * @param json The revenue data in JSON object format.
     */
    @JvmStatic
    fun reportCustomRevenue(json: String) {
        // Without a registered adapter for adapterKey, or without its services, the revenue JSON
        // is silently dropped.
        AdapterRegistry.get(AdapterRegistry.adapterKey)?.services?.apply {
            // Any failure, including malformed JSON, is caught here so a bad report never throws
            // into the caller.
            try {
                RevenueData(json).apply {
                    // Reports the parsed data together with the cpm value parsed from that same
                    // JSON.
                    reportRevenue(this, cpm)
                }
            } catch (e: Throwable) {
                // The full stack trace is logged at error level through the services debug log.
                debugUnit.log("Log Revenue data failed ${Log.getStackTraceString(e)}", Log.ERROR)
            }
        }
    }

    /**
     * The manual Builder for creating Manager in code.
     *
     * This builder use in builder pattern for setup CAS before start initialization.
     */
    interface ManagerBuilder {

        /**
         * Set specified CAS ID for this instance of manager.
         *
         * see [TEST_ID]
         *
         * @param casId Provide to manager unique preset identifier from your app on CAS or Other SDK.
         */
        fun withCasId(casId: String): ManagerBuilder

        /**
         * Set enable showing test ads for built [MediationManager].
         *
         * @param test Set true to serve test ads.
         */
        fun withTestAdMode(test: Boolean): ManagerBuilder

        /**
         * Set extra parameter `String` value for builded Mediation.
         * @param key extra key used as parameter name.
         * @param value extra value used as parameter value.
         */
        fun withMediationExtras(key: String, value: String): ManagerBuilder

        /**
         * Set project framework.
         * @param name Project framework name. Example: Unity, Unreal, Xamarin, Native
         * @param version Project framework version. Example: 1.0.0
         */
        fun withFramework(name: String, version: String): ManagerBuilder

        /**
         * Set completion listener to receive callback for finish initialize the Manager.
         */
        fun withCompletionListener(listener: InitializationListener): ManagerBuilder

        /**
         * Set Consent Flow for the manager.
         * @see ConsentFlow
         */
        fun withConsentFlow(flow: ConsentFlow): ManagerBuilder

        /**
         * Set specified Ad Types for use.
         *
         * @param adTypes list of Specified [AdType] for use.
         */
        fun withAdTypes(vararg adTypes: AdType): ManagerBuilder

        /**
         * Set Ad Types to enable loading in the `MediationManager` as a bit mask.
         *
         * @param adTypes ad type mask
         */
        @Deprecated(
            message = "Use a new, more intuitive function to select Ad Types.",
            replaceWith = ReplaceWith(
                "this.withAdTypes(AdType.Banner, AdType.Interstitial, AdType.Rewarded)",
                "com.cleversolutions.ads.AdType"
            )
        )
        /**
         * Takes a raw bit mask, so no check ties it to the AdType values; withAdTypes takes AdType
         * values instead.
         */
        fun withEnabledAdTypes(adTypes: Int): ManagerBuilder

        /**
         * Set user ID for this manager.
         *
         * @param userID User ID.
         */
        @Deprecated(
            message = "Use CAS.targetingOptions.userId property instead."
        )
        /**
         * Kept for compatibility; the replacement lives on the shared targeting options.
         */
        fun withUserID(userID: String): ManagerBuilder

        /**
         * Set CleverAds Manager ID for this instance of manager.
         *
         * @param managerId Provide to manager unique preset identifier from your app on CAS or Other SDK.
         */
        @Deprecated(
            message = "Renamed to withCasId()",
            replaceWith = ReplaceWith("withCasId(managerId)")
        )
        /**
         * Same purpose as withCasId under the old name.
         */
        fun withManagerId(managerId: String): ManagerBuilder

        /**
         * Build [MediationManager] and start initialization.
         *
         * @param context suggest to use Application Context,
         * also can use Activity Context but do not keep the built instance of manager for him.
         *
         * @return new manager instance with specified CasId.
         */
        fun build(context: Context): MediationManager

        /**
         * Builds and initializes the `MediationManager`.
         *
         * @param context The context for tracking the application's lifecycle. Use an application context
         * or ensure the builder instance is not retained by an activity context.
         */
        @Deprecated(
            message = "Use build(context) instead",
            replaceWith = ReplaceWith("build(context)")
        )
        /**
         * Kept for compatibility; build(context) is the replacement.
         */
        fun initialize(context: Context): MediationManager

        /**
         * Builds and initializes the `MediationManager` with the given [ContextService].
         */
        @Deprecated(
            message = "Use build(context) instead"
        )
        /**
         * Takes a ContextService in place of a Context; no direct replacement is given.
         */
        fun initialize(contextService: ContextService): MediationManager

        /**
         * Builds and initializes the `MediationManager` with the given [Activity].
         */
        @Deprecated(
            message = "Use build(context) instead",
            replaceWith = ReplaceWith("build(context)")
        )
        /**
         * Kept for compatibility; build(context) is the replacement.
         */
        fun initialize(context: Activity): MediationManager
    }
}
