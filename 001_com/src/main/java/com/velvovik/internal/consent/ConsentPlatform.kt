/*
 * Runs one consent flow step by step on behalf of a shared consent state, acting only while that
 * state names this instance as its active platform. Each run() either requests consent info or
 * shows the form, depending on infoUpdated, and subclasses supply both steps. Every outcome goes
 * through dispatchResult, which may retry after a delay, wait for the next resumed Activity, or
 * finish the flow and release the Activity and listener. When the current platform cannot proceed,
 * switchToSimplePlatform hands all settings to a SimpleGdprPlatform and makes it the active
 * platform.
 */
package com.velvovik.internal.consent

import android.app.Activity
import android.util.Log
import com.velvovik.internal.content.screen.FullscreenAdChecker
import com.velvovik.internal.services.AppServices.appContext
import com.velvovik.internal.services.AppServices.consentState
import com.velvovik.internal.services.AppServices.privacyFlags
import com.velvovik.mediation.debug
import com.velvovik.sdk.base.CASHandler
import com.cleversolutions.ads.ConsentFlow
import com.google.android.ump.ConsentDebugSettings

internal abstract class ConsentPlatform : Runnable {

    /**
     * When true, a newly resumed Activity restarts the flow, and result 12 keeps the flow open
     * instead of finishing it.
     */
    var enabled = true
    /**
     * Chooses the step run() takes: false requests consent info first, true goes straight to
     * showing the form.
     */
    var infoUpdated = false

    var sourceName: String? = null

    var privacyOptional = false
    var forceTesting = false
    var debugGeography = ConsentDebugSettings.DebugGeography.DEBUG_GEOGRAPHY_EEA
    /**
     * Remaining attempts for result 11; a value of 3 allows two delayed retries (3→2, 2→1) before
     * the flow finishes.
     */
    var retryCount = 0

    var activity: Activity? = null
    var dismissListener: ConsentFlow.OnDismissListener? = null

    fun onActivityResumed(activity: Activity) {
        // Comparing with the cached Activity keeps the same Activity from reopening the dialog;
        // dispatchResult(12) clears the cache so that any later resume passes.
        if (enabled && activity != this.activity) {
            debug(consentState, "Open new dialog on Activity resumed", Log.DEBUG)
            this.activity = activity
            run()
        }
    }

    final override fun run() {
        // A platform that was replaced or has finished ignores delayed or late calls, such as the
        // 1000 ms retry posted in dispatchResult.
        if (consentState.activePlatform != this) return
        try {
            if (infoUpdated) showForm()
            else requestConsentInfo()
        } catch (e: Throwable) {
            // Any exception from either step ends the flow with result 10, unless the flow is
            // later retried by the caller.
            debug(consentState,
                (if (infoUpdated) "Show failed" else "Prepare failed") +
                    ' ' + Log.getStackTraceString(e), Log.WARN)
            dispatchResult(10)
        }
    }

    fun resolveActivity(): Activity? {
        // Falls back to the app's current Activity when none was given; each rejected case reports
        // 12 and returns null, so callers just stop.
        val checkActivity = activity ?: appContext.activityOrNull
        if (checkActivity == null) {
            debug(consentState, "Activity is null", Log.ERROR)
            dispatchResult(12)
            return null
        }
        if (checkActivity.window == null) {
            debug(consentState, "Activity with null windows is passed in.", Log.ERROR)
            dispatchResult(12)
            return null
        }
        if (checkActivity.isDestroyed) {
            debug(consentState, "Activity is destroyed", Log.ERROR)
            dispatchResult(12)
            return null
        }
        if (FullscreenAdChecker.hasActiveAd()) {
            debug(consentState, "Fullscreen Ad is visible", Log.WARN)
            dispatchResult(12)
            return null
        }
        // Caching the accepted Activity makes onActivityResumed skip it later.
        activity = checkActivity
        return checkActivity
    }

    abstract fun requestConsentInfo()

    abstract fun showForm()

    fun switchToSimplePlatform() {
        val controller = consentState
        if (controller.activePlatform != this)
            return

        if (this is SimpleGdprPlatform) {
            controller.finishFlow(10, dismissListener)
        } else {
            controller.consentPlatform = 1
            debug(controller, "Create Simple GDPR platform", Log.DEBUG)
            SimpleGdprPlatform().apply {
                dismissListener = this@ConsentPlatform.dismissListener
                activity = this@ConsentPlatform.activity
                sourceName = this@ConsentPlatform.sourceName
                enabled = this@ConsentPlatform.enabled
                privacyOptional = this@ConsentPlatform.privacyOptional
                forceTesting = this@ConsentPlatform.forceTesting
                debugGeography = this@ConsentPlatform.debugGeography
                retryCount = this@ConsentPlatform.retryCount
                // Must be set before run(), which returns early for any platform that is not the
                // active one.
                controller.activePlatform = this
                run()
            }
        }
    }

    /**
     * Results 11 and 12 may return early without finishing; everything else ends the flow through
     * finishFlow.
     */
    open fun dispatchResult(result: Int) {
        val controller = consentState
        if (controller.activePlatform != this)
            return

        when (result) {
            // Retry the flow after a delay while attempts remain
            11 -> if (retryCount > 1 && !privacyFlags.isUnderAge()) {
                retryCount--
                CASHandler.main(1000, this)
                return
            }
            // Keep the flow open to retry on the next resumed Activity
            12 -> if (enabled) {
                activity = null
                return
            }
        }

        controller.finishFlow(result, dismissListener)
        // Clearing both references after finishing keeps the finished platform from holding the
        // Activity or calling the listener again.
        activity = null
        dismissListener = null
    }
}
