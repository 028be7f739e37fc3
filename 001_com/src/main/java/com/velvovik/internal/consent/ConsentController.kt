/*
 * Decides whether and how a consent flow runs, builds the platform that shows it, and reports the
 * final status to the flow's dismiss listener. A flow starts either through tryAutoPresent, which
 * takes pendingFlow once, or through show. show posts a ConsentTask when the flow carries a UI
 * context and otherwise calls dispatch directly. dispatch prefers the Google User Messaging
 * platform when consentPlatform is 2 and its class loads, falls back to SimpleGdprPlatform, stores
 * the platform in activePlatform and hands it to CASHandler.main. finishFlow clears activePlatform
 * so a later show can run again, and reportStatus turns a status code into a log line and a
 * listener call.
 */
package com.velvovik.internal.consent

import android.util.Log
import com.velvovik.internal.CASUtils
import com.velvovik.internal.main.DeviceInfoProvider
import com.velvovik.internal.main.SettingsManager
import com.velvovik.internal.services.AppServices
import com.velvovik.mediation.DebugUnit
import com.velvovik.mediation.debug
import com.velvovik.sdk.base.CASHandler
import com.cleversolutions.ads.ConsentFlow

internal class ConsentController : DebugUnit, DeviceInfoProvider {

    override val logTag: String
        get() = "Consent Flow"

    @JvmField
    var pendingFlow: ConsentFlow? = ConsentFlow()
    @JvmField
    var privacyPolicyUrl: String? = null
    // 0 turns the flow off, 2 prefers the Google User Messaging platform.
    @JvmField
    var consentPlatform = 2
    @JvmField
    var status = 0
    @JvmField
    var activePlatform: ConsentPlatform? = null
    @JvmField
    var isPresented = false

    /**
     * Reads consentPlatform and privacyPolicyUrl from the settings JSON when present. A missing
     * key keeps the current value, so consentPlatform stays 2 unless the config overrides it, and
     * the URL is trimmed before it is stored.
     */
    override fun initServices(services: SettingsManager) {
        services.settings.json?.let { config ->
            consentPlatform = config.optInt("consentPlatform", consentPlatform)
            config.opt("privacyPolicyUrl")?.toString()?.let {
                this.privacyPolicyUrl = it.trim()
                debug("Default privacy policy URL: $it", Log.DEBUG)
            }
        }
    }

    /**
     * Runs the pending flow at most once: pendingFlow is cleared before any check, so a second
     * call returns false. With the flow off it only reports 5 when GDPR applies or 4 otherwise and
     * returns false. Otherwise it marks the flow presented, hands show to CASHandler.main as a
     * retry and returns true.
     */
    fun tryAutoPresent(): Boolean {
        val flow = pendingFlow ?: return false
        pendingFlow = null
        if (!flow.isEnabled) return false

        if (consentPlatform == 0) {
            status = if (AppServices.privacyFlags.isAppliesGDPR())
                5
            else
                4

            reportStatus(status, flow.dismissListener)
            return false
        }

        debug("Presented automatically", Log.DEBUG)
        isPresented = true
        CASHandler.main {
            show(flow, false, true)
        }
        return true
    }

    fun show(
        flow: ConsentFlow,
        privacyOptional: Boolean,
        isRetry: Boolean
    ) {
        pendingFlow = null
        // Only one platform may run at a time; while activePlatform is set, the new flow is
        // answered with status 13 and nothing is shown.
        if (activePlatform != null) {
            reportStatus(13, flow.dismissListener)
            return
        }

        if (consentPlatform == 0) {
            finishFlow(5, null)
            status = if (AppServices.privacyFlags.isAppliesGDPR())
                5
            else
                4

            reportStatus(status, flow.dismissListener)
            return
        }

        // When bit 0 of AppServices.stateFlags is set, the flow's UI context is ignored and the
        // flow goes straight to dispatch.
        val uiContext = if ((AppServices.stateFlags and 1) == 1) null else flow.uiContext
        if (uiContext != null) {
            CASHandler.post(ConsentTask(uiContext, flow, privacyOptional, isRetry))
            return
        }
        dispatch(flow, privacyOptional, isRetry)
    }

    /** Creates the platform and posts it; a flow with a UI context comes here from [ConsentTask]. */
    fun dispatch(flow: ConsentFlow, privacyOptional: Boolean, isRetry: Boolean) {
        val application = AppServices.appContext.application

        // Without an application no platform can be built, so the flow ends with status 12.
        if (application == null) {
            finishFlow(12, null)
            reportStatus(12, flow.dismissListener)
            return
        }

        var platform: ConsentPlatform? = null

        if (consentPlatform == 2) {
            // The UMP platform is tried only when its class is on the classpath. A creation
            // failure is logged and leaves platform null, so the simple GDPR dialog is used
            // instead.
            if (CASUtils.loadClassOrNull("com.google.android.ump.UserMessagingPlatform") != null) {
                debug("Create Google User Messaging platform", Log.DEBUG)
                try {
                    platform = ConsentPlatformFactory.create(application)
                } catch (e: Exception) {
                    debug("Failed ${Log.getStackTraceString(e)}", Log.WARN)
                }
            }
            if (platform == null) {
                debug("Google User Messaging platform not included in build", Log.DEBUG)
            }
        }

        if (platform == null) {
            debug("Create Simple GDPR platform", Log.DEBUG)
            platform = SimpleGdprPlatform()
        }
        platform.privacyOptional = privacyOptional
        platform.activity = flow.uiContext
        platform.dismissListener = flow.dismissListener
        platform.sourceName = flow.privacyPolicyUrl
        platform.debugGeography = flow.debugGeography
        // Testing is forced when the flow asks for it; otherwise it follows the SDK's test mode.
        platform.forceTesting = if (flow.forceTesting) true else AppServices.isTestMode()
        // A retry gets retryCount 3, while a first attempt instead sets enabled to whether the
        // flow has no UI context.
        if (isRetry) {
            platform.retryCount = 3
        } else {
            platform.enabled = flow.uiContext == null
        }
        // A blank URL from the flow falls back to the default read in initServices.
        if (platform.sourceName.isNullOrBlank()) {
            platform.sourceName = privacyPolicyUrl
        }

        // activePlatform is set before the platform runs, so show calls made meanwhile report 13
        // until finishFlow clears it.
        activePlatform = platform
        isPresented = true
        CASHandler.main(platform)
    }

    /**
     * Clears the active platform at once. The posted callback then stores the status returned by
     * setGdprConsent, reports it, and runs AppServices.pendingActions while the session is not
     * ready.
     */
    fun finishFlow(newStatus: Int, listener: ConsentFlow.OnDismissListener?) {
        activePlatform = null
        isPresented = false
        CASHandler.post {
            status = AppServices.privacyFlags.setGdprConsent(newStatus)
            isPresented = false
            reportStatus(status, listener)

            if (!AppServices.isSessionReady()) {
                CASUtils.runEvents(AppServices.pendingActions)
            }
        }
    }

    /**
     * Unknown codes log as failed internal, and a null listener only logs. The listener runs
     * through CASHandler.main; an AssertionError from it is rethrown, and any other Throwable is
     * logged and swallowed.
     */
    fun reportStatus(newStatus: Int, listener: ConsentFlow.OnDismissListener?) {
        val statsText = when (newStatus) {
            3 -> "obtained"
            4 -> "not required"
            5 -> "unavailable"
            11 -> "no internet connection"
            12 -> "failed without UI Context"
            13 -> "failed due to another dialog already shown"
            else -> "failed internal"
        }
        debug("Status: $statsText", Log.DEBUG)
        listener ?: return
        CASHandler.main {
            try {
                listener.onConsentFlowDismissed(newStatus)
            } catch (e: AssertionError) {
                throw e
            } catch (t: Throwable) {
                debug("On dismiss listener ${Log.getStackTraceString(t)}", Log.ERROR)
            }
        }
    }

}
