/*
 * Collects manager settings through chained with* calls and turns them into a MediationManager in
 * build. build returns at once: outside the main process it hands back an inert
 * ConfigMediationManager, and otherwise it reuses the content loader already registered for the
 * CAS ID or creates a new AdLoadingConfig. It then publishes that loader as CAS.manager and posts
 * applyBuilder to CASHandler. applyBuilder copies extras, the framework tag, consent options and
 * test mode into AppServices, registers the completion listener and starts initialization. The
 * posted step reads the builder's fields when it runs, not when build is called.
 */
package com.velvovik.internal.mediation

import android.app.Activity
import android.content.Context
import android.util.Log
import com.velvovik.internal.main.AdapterRegistry
import com.velvovik.internal.services.AppServices
import com.velvovik.mediation.ContextService
import com.velvovik.mediation.debug
import com.velvovik.sdk.CASUtilities
import com.velvovik.sdk.base.CASHandler
import com.cleversolutions.ads.AdType
import com.cleversolutions.ads.ConsentFlow
import com.cleversolutions.ads.InitialConfiguration
import com.cleversolutions.ads.InitializationListener
import com.cleversolutions.ads.MediationManager
import com.cleversolutions.ads.android.CAS

internal class AdManagerBuilder : CAS.ManagerBuilder {

    var completionListener: InitializationListener? = null
    /**
     * Empty means unset; build replaces it with "demo" in test mode and rejects it otherwise.
     * withManagerId writes the same field, so whichever of the two is called last wins.
     */
    var casId = ""
    var testMode = false
    /**
     * Bit mask of enabled formats, either given raw or assembled by withAdTypes.
     */
    var adTypes = 0

    /**
     * Copied into AppServices.mediationExtras by applyBuilder; a repeated key keeps only its last
     * value.
     */
    val extras = HashMap<String, String>()

    var frameworkName: String? = null
    var frameworkVersion: String? = null
    var consentFlow: ConsentFlow? = null

    override fun withCasId(casId: String): CAS.ManagerBuilder {
        this.casId = casId
        return this
    }

    override fun withManagerId(managerId: String): CAS.ManagerBuilder {
        casId = managerId
        return this
    }

    override fun withConsentFlow(flow: ConsentFlow): CAS.ManagerBuilder {
        consentFlow = flow
        return this
    }

    override fun withCompletionListener(listener: InitializationListener): CAS.ManagerBuilder {
        completionListener = listener
        return this
    }

    override fun withTestAdMode(testMode: Boolean): CAS.ManagerBuilder {
        this.testMode = testMode
        return this
    }

    override fun withEnabledAdTypes(adTypes: Int): CAS.ManagerBuilder {
        this.adTypes = adTypes
        return this
    }

    override fun withAdTypes(vararg adTypes: AdType): CAS.ManagerBuilder {
        // Starts from zero, so earlier ad type settings are discarded, and a call with no
        // arguments leaves no format enabled.
        this.adTypes = 0
        for (adType in adTypes) {
            this.adTypes = this.adTypes or adType.toFlag()
        }
        return this
    }

    override fun withMediationExtras(key: String, value: String): CAS.ManagerBuilder {
        extras[key] = value
        return this
    }

    override fun withUserID(userID: String): CAS.ManagerBuilder {
        // Unlike the other settings, this is written to the global targeting options immediately
        // rather than during applyBuilder.
        CAS.targetingOptions.userID = userID
        return this
    }

    override fun withFramework(name: String, version: String): CAS.ManagerBuilder {
        frameworkName = name
        frameworkVersion = version
        return this
    }

    override fun build(context: Context): MediationManager {
        // Any non-main process gets an inert ConfigMediationManager and log level 6 (errors only);
        // nothing else is set up.
        if (!CASUtilities.isMainProcess(context)) {
            Log.d(
                "CAS.AI",
                "Second process initialized!\nThe second process could be created by services such as App Metrica.\nThe code in the Application.onCreate() method runs for each processes.\nMake sure the third party libraries is initialized in the main process only."
            )
            AppServices.logLevel = 6
            return ConfigMediationManager(casId)
        }
        // In test mode an empty ID becomes "demo", which applyBuilder also treats as test mode.
        // Otherwise the failure is reported to the completion listener with an inert "Invalid"
        // manager, or thrown as a RuntimeException when no listener is set.
        if (casId.isEmpty()) {
            if (testMode) {
                casId = "demo"
            } else {
                val message =
                    "The CAS ID cannot be empty. You can use `CAS.buildManager().withCasId(BuildConfig.APPLICATION_ID)` to set CAS ID for your application."
                AppServices.debug(message, 6)
                val completionListener = completionListener
                if (completionListener != null) {
                    val adapter = ConfigMediationManager("Invalid")
                    completionListener.onCASInitialized(InitialConfiguration("Not registered ID",
                        adapter,
                        null,
                        false,
                        10))
                    return adapter
                }
                throw RuntimeException(message)
            }
        }

        // Reusing the registered adapter's loader means a second build with the same ID returns
        // the same manager instance.
        val newAdapter = AdapterRegistry.findAdapter(casId)?.contentLoader
            ?: AdLoadingConfig(casId, adTypes)
        // CAS.manager is assigned before the posted setup runs, so callers can see the manager
        // before initialization has started.
        CAS.manager = newAdapter
        CASHandler.post {
            applyBuilder(this, newAdapter, context)
        }
        return newAdapter
    }

    override fun initialize(context: Context): MediationManager {
        return build(context)
    }

    override fun initialize(activity: Activity): MediationManager {
        return build(activity)
    }

    override fun initialize(service: ContextService): MediationManager {
        // Prefers the service's activity and falls back to the application context when there is
        // none.
        return build(service.activityOrNull ?: service.application)
    }

    companion object {
        internal fun applyBuilder(
            builder: AdManagerBuilder,
            manager: AdLoadingConfig,
            context: Context
        ) {
            if (!builder.extras.isEmpty()) {
                for ((key, value) in builder.extras) {
                    AppServices.mediationExtras[key] = value
                }
            }
            // The tag is the name alone or "name_version" when a version is set, cut to 25
            // characters: "Unity" with "2022.3.1" gives "Unity_2022.3.1", which is kept whole,
            // while a 30 character tag loses its last 5.
            builder.frameworkName?.let { name ->
                var mediationTag = name
                builder.frameworkVersion?.let { version ->
                    mediationTag = "${name}_${version}"
                }
                AppServices.frameworkTag = mediationTag
                val maxLength = 25
                AppServices.frameworkTag = mediationTag.take(maxLength)
            }
            // The consent state is read only after setup has run.
            AppServices.setup(context)
            val consent = AppServices.consent
            val currentFlow = consent.pendingFlow
            val builderFlow = builder.consentFlow
            // Merging happens only when both a pending flow and a builder flow exist. An enabled
            // builder flow overrides only its non-null listener, UI context and policy URL, but
            // always copies debugGeography and forceTesting. A disabled flow drops the pending
            // flow, so nothing is shown automatically.
            if (currentFlow != null && builderFlow != null) {
                if (builderFlow.isEnabled) {
                    builderFlow.dismissListener?.let {
                        currentFlow.dismissListener = it
                    }
                    builderFlow.uiContext?.let {
                        currentFlow.uiContext = it
                    }
                    builderFlow.privacyPolicyUrl?.let {
                        currentFlow.privacyPolicyUrl = it
                    }
                    currentFlow.debugGeography = builderFlow.debugGeography
                    currentFlow.forceTesting = builderFlow.forceTesting
                } else {
                    consent.debug("Auto present disabled", 3)
                    consent.pendingFlow = null
                }
            }
            AppServices.setTestMode(builder.testMode || manager.managerID == "demo")
            // Storing this manager as the adapter's contentLoader is what lets a later build with
            // the same ID find it in build.
            val adapter = AdapterRegistry.getOrCreateAdapter(manager.managerID)
            adapter.contentLoader = manager
            // The listener list is created lazily, and each build appends its listener, so
            // building twice with one listener registers it twice.
            builder.completionListener?.let { listener ->
                if (adapter.initListeners == null) {
                    adapter.initListeners = ArrayList()
                }
                adapter.initListeners?.add(listener)
            }
            // initialize is skipped when addInitCallback returns null.
            val adConfig = adapter.config.addInitCallback(manager.managerID, null)
            adConfig?.initialize()
        }
    }
}
