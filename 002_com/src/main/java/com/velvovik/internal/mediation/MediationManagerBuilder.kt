/*
 * Collects manager settings through chained setters and turns them into a MediationManager. build
 * returns inert ConfigMediationManager objects for secondary processes or a missing ID; otherwise
 * it reuses or creates an AdSettingsState, publishes it as CAS.manager and returns it at once. The
 * rest of setup runs later in initializeManager, posted to CASHandler, which copies extras,
 * framework and consent settings into SdkService, starts the session and registers the listener on
 * the shared adapter before starting its init request.
 */
package com.velvovik.internal.mediation

import android.app.Activity
import android.content.Context
import android.util.Log
import com.velvovik.internal.main.MainRegistry
import com.velvovik.internal.services.SdkService
import com.velvovik.mediation.ContextService
import com.velvovik.mediation.DebugUnitLogger
import com.velvovik.sdk.CASUtilities
import com.velvovik.sdk.base.CASHandler
import com.cleversolutions.ads.AdType
import com.cleversolutions.ads.ConsentFlow
import com.cleversolutions.ads.InitialConfiguration
import com.cleversolutions.ads.InitializationListener
import com.cleversolutions.ads.MediationManager
import com.cleversolutions.ads.android.CAS

class MediationManagerBuilder : CAS.ManagerBuilder {

    /**
     * Empty until withCasId or withManagerId is called; an empty value is replaced by "demo" in
     * test mode and rejected otherwise.
     */
    private var casId: String = ""
    private var initListener: InitializationListener? = null
    private var testAdMode = false
    private var enabledAdTypes = 0
    private val mediationExtras = HashMap<String, String>()
    private var frameworkName: String? = null
    private var frameworkVersion: String? = null
    private var consentFlow: ConsentFlow? = null

    override fun withCasId(casId: String) = apply {
        this.casId = casId
    }

    override fun withManagerId(managerId: String) = apply {
        // Writes the same field as withCasId, so whichever of the two is called last wins.
        this.casId = managerId
    }

    override fun withConsentFlow(flow: ConsentFlow) = apply {
        consentFlow = flow
    }

    override fun withCompletionListener(listener: InitializationListener) = apply {
        initListener = listener
    }

    override fun withTestAdMode(enabled: Boolean) = apply {
        testAdMode = enabled
    }

    override fun withEnabledAdTypes(flags: Int) = apply {
        enabledAdTypes = flags
    }

    override fun withAdTypes(vararg types: AdType) = apply {
        // Replaces earlier flags rather than adding to them; e.g. two types give the OR of their
        // two flags.
        enabledAdTypes = 0
        for (i in types)
            enabledAdTypes = enabledAdTypes or i.toFlag()
    }

    override fun withMediationExtras(key: String, value: String) = apply {
        mediationExtras[key] = value
    }

    override fun withUserID(userID: String) = apply {
        // Applied to the global targeting options immediately, not kept in the builder.
        CAS.targetingOptions.setUserID(userID)
    }

    override fun withFramework(name: String, version: String) = apply {
        frameworkName = name
        frameworkVersion = version
    }

    override fun build(context: Context): MediationManager {
        // Secondary processes get an inert manager and SdkService.logLevel 4, and no
        // initialisation is scheduled.
        if (!CASUtilities.isMainProcess(context))
            return ConfigMediationManager(casId).also {
                Log.d(
                    "CAS.AI", "Second process initialized!" +
                            "\nThe second process could be created by services such as Yandex App Metric." +
                            "\nThe code in the Application.onCreate() method runs for each processes." +
                            "\nMake sure the third party libraries is initialized in the main process only."
                )
                SdkService.logLevel = 4
            }

        if (casId.isEmpty()) {
            if (!testAdMode) {
                val message =
                    "The CAS ID cannot be empty. You can use `CAS.buildManager().withCasId(BuildConfig.APPLICATION_ID)` to set CAS ID for your application."
                DebugUnitLogger.log(SdkService.instance, message, Log.ERROR)
                // With a listener the failure is reported through it together with an inert
                // manager; without one, build throws.
                if (initListener != null) {
                    return ConfigMediationManager("Invalid").also {
                        initListener?.onCASInitialized(
                            InitialConfiguration(
                                "Not registered ID",
                                it,
                                null,
                                false,
                                10
                            )
                        )
                    }
                }
                throw RuntimeException(message)
            } else {
                casId = "demo"
            }
        }
        // An adapter already registered for this ID supplies its existing settings object instead
        // of a new one.
        val initManager =
            MainRegistry.findAdapter(casId)?.adSettings ?: AdSettingsState(casId, enabledAdTypes)
        CAS.manager = initManager

        // The builder itself is captured, so setter calls made after build but before this task
        // runs still affect initialisation.
        CASHandler.post {
            initializeManager(this, initManager, context)
        }

        return initManager
    }

    override fun initialize(context: Context): MediationManager {
        return build(context)
    }

    override fun initialize(activity: Activity): MediationManager {
        return build(activity)
    }

    override fun initialize(context: ContextService): MediationManager {
        // Prefers the current activity and falls back to the application when there is none.
        val source = context.activityOrNull as? Context ?: context.application
        return build(source)
    }

    companion object {

        fun initializeManager(
            withSettings: MediationManagerBuilder,
            manager: AdSettingsState,
            context: Context
        ) {
            val sdk = SdkService.instance
            withSettings.apply {
                if (mediationExtras.isNotEmpty()) {
                    for ((key, value) in mediationExtras) {
                        SdkService.metadata[key] = value
                    }
                }
                // Builds the user agent as name_version, cut to 25 characters; e.g. name "Engine"
                // and version "1.2" give "Engine_1.2".
                frameworkName?.let {
                    var userAgent = it
                    if (frameworkVersion != null) userAgent += "_$frameworkVersion"
                    SdkService.userAgent = userAgent
                    SdkService.userAgent = userAgent.take(25)
                }
            }
            sdk.applyContext(context)
            SdkService.gdprState.apply {
                val pendingAction = pendingFlow
                val forAction = withSettings.consentFlow
                // Consent settings are merged only when both a pending flow and a builder flow
                // exist: an enabled flow copies its non-null listener, context and policy URL plus
                // both debug flags onto the pending one, while a disabled flow drops the pending
                // flow.
                if (pendingAction != null && forAction != null) {
                    if (forAction.isEnabled) {
                        forAction.dismissListener?.let { pendingAction.dismissListener = it }
                        forAction.uiContext?.let { pendingAction.uiContext = it }
                        forAction.privacyPolicyUrl?.let { pendingAction.privacyPolicyUrl = it }
                        pendingAction.debugGeography = forAction.debugGeography
                        pendingAction.forceTesting = forAction.forceTesting
                    } else {
                        DebugUnitLogger.log(this, "Auto present disabled", Log.DEBUG)
                        pendingFlow = null
                    }
                }
            }

            // Test mode also follows from the "demo" ID substituted in build.
            val testMode = withSettings.testAdMode || manager.managerID == "demo"
            sdk.initSession(testMode)

            val commonAdapter = MainRegistry.getOrCreateAdapter(manager.managerID)
            commonAdapter.adSettings = manager
            withSettings.initListener?.let { listener ->
                commonAdapter.initListeners = commonAdapter.initListeners ?: arrayListOf()
                commonAdapter.initListeners?.add(listener)
            }

            // Starts initialisation only when the config returns an init request for this ID.
            commonAdapter.config.getInitRequest(manager.managerID, null)?.initialize()
        }

    }
}
