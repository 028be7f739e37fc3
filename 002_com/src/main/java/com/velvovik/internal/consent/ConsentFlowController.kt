/*
 * Decides whether and how the consent flow runs, and reports its outcome. loadConfig lets remote
 * config set consentPlatform. showIfNeeded uses up the stored pendingFlow once and then either
 * reports a status without UI or schedules show on the main thread. show picks a ConsentPlatform
 * and keeps it in platform, so a second call while one is active reports 13. finishWithStatus
 * clears that state and posts presentFlow, which resolves the final status and notifies the
 * listener on the main thread.
 */
package com.velvovik.internal.consent

import android.util.Log
import com.velvovik.internal.CASUtils
import com.velvovik.internal.main.ConfigListener
import com.velvovik.internal.main.ServiceContainer
import com.velvovik.internal.services.SdkService
import com.velvovik.mediation.DebugUnit
import com.velvovik.mediation.DebugUnitLogger
import com.velvovik.sdk.base.CASHandler
import com.cleversolutions.ads.ConsentFlow

internal class ConsentFlowController : DebugUnit, ConfigListener {

    override val logTag: String
        get() = "Consent Flow"

    /**
     * consentPlatform keeps its current value (2 by default) when there is no remote config or it
     * lacks the key.
     */
    override fun loadConfig(services: ServiceContainer) {
        val sdkConfig = services.sdk.remoteConfig
        if (sdkConfig != null) {
            consentPlatform = sdkConfig.optInt("consentPlatform",
                consentPlatform)
        }
    }

    /**
     * Takes and clears pendingFlow, so automatic presentation happens at most once per stored
     * flow. Returns true only when show was scheduled. For example, with consentPlatform 0 and
     * GDPR applying, the status becomes 5, the listener receives 5 and the result is false.
     */
    fun showIfNeeded(): Boolean {
        val flow = pendingFlow
        pendingFlow = null
        if (flow == null || !flow.isEnabled) return false

        // Platform 0 disables the consent dialog
        if (consentPlatform == 0) {
            val result = if (SdkService.privacyStore.isAppliesGDPR()) {
                5
            } else {
                4
            }
            status = result
            reportStatus(result, flow.dismissListener)
            return false
        }

        // Test mode is copied onto the flow before show reads forceTesting from it.
        if (SdkService.isTestMode()) {
            flow.forceTesting = true
        }

        DebugUnitLogger.log(this, "Presented automatically", Log.DEBUG)
        presented = true
        // The automatic path never demands consent and caps retries at 3.
        CASHandler.main { show(flow, needsConsent = false, limitRetries = true) }
        return true
    }

    /**
     * Clearing pendingFlow here stops a later showIfNeeded from presenting again after a manual
     * call.
     */
    fun show(flow: ConsentFlow, needsConsent: Boolean, limitRetries: Boolean) {
        pendingFlow = null
        if (platform != null) {
            reportStatus(13, flow.dismissListener)
            return
        }
        if (consentPlatform == 0) {
            finishWithStatus(5, null)
            val result = if (SdkService.privacyStore.isAppliesGDPR()) {
                5
            } else {
                4
            }
            status = result
            reportStatus(result, flow.dismissListener)
            return
        }

        // When bit 0 of SdkService.flags is set, the flow's UI context is ignored and the
        // application-based platform path below is taken.
        val context = if ((SdkService.flags and 1) == 1) {
            null
        } else {
            flow.uiContext
        }
        if (context == null) {
            // Without an application there is nothing to build a platform on, so the flow ends
            // with status 12 (failed without UI Context).
            val application = SdkService.appContext.application ?: run {
                finishWithStatus(12, null)
                reportStatus(12, flow.dismissListener)
                return
            }
            var flowController: ConsentPlatform? = null
            // Platform 2 prefers Google User Messaging Platform when it is available
            if (consentPlatform == 2) {
                if (CASUtils.findClass("com.google.android.ump.UserMessagingPlatform") != null) {
                    DebugUnitLogger.log(this, "Create Google User Messaging platform", Log.DEBUG)
                    try {
                        // A factory exception is only logged, which leaves flowController null so
                        // the simple GDPR platform is used instead.
                        flowController = ConsentPlatformFactory.create(application)
                    } catch (e: Exception) {
                        DebugUnitLogger.log(this, "Failed ${Log.getStackTraceString(e)}", Log.WARN)
                    }
                }
                if (flowController == null) {
                    DebugUnitLogger.log(this, "Google User Messaging platform not included in build", Log.DEBUG)
                }
            }
            if (flowController == null) {
                DebugUnitLogger.log(this, "Create Simple GDPR platform", Log.DEBUG)
                flowController = SimpleGdprConsentPlatform()
            }
            flowController.needsConsent = needsConsent
            flowController.activity = flow.uiContext
            flowController.dismissListener = flow.dismissListener
            flowController.platformName = flow.privacyPolicyUrl
            flowController.debugGeography = flow.debugGeography
            flowController.forceTesting = flow.forceTesting
            // A fixed limit of 3 retries applies to automatic shows; otherwise the platform
            // retries on error only when the flow has no activity.
            if (limitRetries) {
                flowController.retryCount = 3
            } else {
                flowController.retryOnError = flow.uiContext == null
            }
            // platform is set before the platform is posted, so any show call made before
            // finishWithStatus hits the status 13 branch.
            this.platform = flowController
            presented = true
            CASHandler.main(flowController)
            return
        }
        // With a UI context, the work goes to a posted ConsentTask, and platform is not set on
        // this path.
        CASHandler.post(ConsentTask(context, flow, needsConsent, limitRetries))
    }

    /**
     * Starts with a default ConsentFlow, so one automatic show can happen before the app supplies
     * its own flow.
     */
    internal var pendingFlow: ConsentFlow? = ConsentFlow()
    internal var consentPlatform = 2
    internal var status = 0
    internal var presented = false
    internal var platform: ConsentPlatform? = null

    /**
     * Clears platform and presented right away, and defers the status lookup and listener call to
     * a posted task.
     */
    fun finishWithStatus(
        result: Int, listener: ConsentFlow.OnDismissListener?
    ) {
        platform = null
        presented = false
        CASHandler.post { presentFlow(result, this, listener) }
    }

    /**
     * Codes other than the six listed are logged as "failed internal". The listener is called on
     * the main thread only when it is non-null.
     */
    fun reportStatus(
        result: Int, dismissListener: ConsentFlow.OnDismissListener?
    ) {
        val message = when (result) {
            4 -> "not required"
            5 -> "unavailable"
            11 -> "no internet connection"
            3 -> "obtained"
            12 -> "failed without UI Context"
            13 -> "failed due to another dialog already shown"
            else -> "failed internal"
        }
        DebugUnitLogger.log(this, "Status: $message", Log.DEBUG)

        if (dismissListener == null) return
        CASHandler.main { notifyDismissed(dismissListener, result) }
    }

    /**
     * Exceptions from the app's listener are caught and logged so they do not escape the
     * main-thread task.
     */
    private fun notifyDismissed(listener: ConsentFlow.OnDismissListener, status: Int) {
        try {
            listener.onConsentFlowDismissed(status)
        } catch (t: Throwable) {
            DebugUnitLogger.log(this, "On dismiss listener ${Log.getStackTraceString(t)}", Log.ERROR)
        }
    }

    companion object {
        fun presentFlow(
            targetStatus: Int,
            controller: ConsentFlowController,
            dismissListener: ConsentFlow.OnDismissListener?
        ) {
            // statusFor turns the requested status into the one stored on the controller before
            // the listener hears it. Pending actions are processed only when isAppInForeground
            // returns false.
            val status = SdkService.privacyStore.statusFor(targetStatus)
            controller.status = status
            controller.presented = false
            controller.reportStatus(status, dismissListener)
            if (SdkService.isAppInForeground() == false) {
                CASUtils.processPending(SdkService.pendingActions)
            }
        }
    }
}
