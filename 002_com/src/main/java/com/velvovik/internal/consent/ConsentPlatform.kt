/*
 * Base for consent flows that run as a Runnable. run() calls show() or prepare(), depending on
 * showRequested, and only while this instance is the platform held by SdkService.gdprState; any
 * throw ends in complete(10). Subclasses call findActivity() before opening UI. complete() either
 * retries, keeps the flow open, or finishes through gdprState.finishWithStatus.
 * fallbackToSimpleGdpr hands the flow to a SimpleGdprConsentPlatform that copies every setting of
 * this instance.
 */
package com.velvovik.internal.consent

import android.app.Activity
import android.util.Log
import com.velvovik.internal.content.screen.ScreenAdController
import com.velvovik.internal.services.SdkService
import com.velvovik.mediation.log
import com.cleversolutions.ads.ConsentFlow
import com.velvovik.sdk.base.CASHandler

abstract class ConsentPlatform : Runnable {

    var showRequested = false
    var retryOnError = true

    var activity: Activity? = null
    var dismissListener: ConsentFlow.OnDismissListener? = null

    var platformName: String? = null

    var needsConsent: Boolean = false
    var forceTesting = false
    var debugGeography = 1
    var retryCount = 0

    override fun run() {
        // Once gdprState points at another platform, such as the replacement made by
        // fallbackToSimpleGdpr, this stale instance does nothing.
        if (SdkService.gdprState.platform != this) return
        try {
            if (showRequested) {
                show()
            } else {
                prepare()
            }
        } catch (e: Throwable) {
            SdkService.gdprState.log(
                (if (showRequested) "Show failed" else "Prepare failed") + " "
                        + Log.getStackTraceString(e),
                Log.WARN
            )
            complete(10)
        }
    }

    abstract fun prepare()

    abstract fun show()

    fun findActivity(): Activity? {
        // The activity passed in is preferred. Only when it is null is the app context asked for
        // the current activity.
        val activity = activity
            ?: SdkService.appContext.getActivityOrNull()

        if (activity == null) {
            SdkService.gdprState.log("Activity is null", Log.ERROR)
            complete(12)
            return null
        }

        if (activity.window == null) {
            SdkService.gdprState.log(
                "Activity with null windows is passed in.", Log.ERROR
            )
            complete(12)
            return null
        }

        if (activity.isDestroyed) {
            SdkService.gdprState.log("Activity is destroyed", Log.ERROR)
            complete(12)
            return null
        }

        // No consent UI is started while a fullscreen ad is current; this ends with code 12, like
        // the other failures here.
        if (ScreenAdController.currentAd != null) {
            SdkService.gdprState.log("Fullscreen Ad is visible", Log.WARN)
            complete(12)
            return null
        }

        // The result is cached, so later calls reuse the same activity until complete() clears it.
        this.activity = activity
        return activity
    }

    fun fallbackToSimpleGdpr() {
        SdkService.gdprState.let { gdpr ->
            if (gdpr.platform != this) return
            // A simple platform that fails again finishes with 10 instead of creating yet another
            // replacement.
            if (this is SimpleGdprConsentPlatform) {
                gdpr.finishWithStatus(10, dismissListener)
                return
            }

            gdpr.status = 1
            gdpr.log("Create Simple GDPR platform", Log.DEBUG)

            val platform = SimpleGdprConsentPlatform().also {
                it.dismissListener = dismissListener
                it.activity = activity
                it.platformName = platformName
                it.retryOnError = retryOnError
                it.needsConsent = needsConsent
                it.forceTesting = forceTesting
                it.debugGeography = debugGeography
                it.retryCount = retryCount
            }
            // This must be assigned before run(), because run() ignores any instance that is not
            // gdprState.platform.
            gdpr.platform = platform
            platform.run()
        }
    }

    open fun complete(code: Int) {
        val gdpr = SdkService.gdprState
        if (gdpr.platform != this) return

        when (code) {
            11 -> {
                // The retry count decides how many reruns happen. For example, with retryCount 3
                // the runnable is handed back to CASHandler.main twice (3→2, 2→1); at 1 the code
                // falls through and finishes.
                if (retryCount > 1 && SdkService.privacyStore.ageStatus != 1) {
                    retryCount--
                    CASHandler.main(1000, this)
                    return
                }
            }
            12 -> {
                // With retryOnError set, gdprState is not finished. Only the cached activity is
                // dropped, so the next findActivity() looks one up again.
                if (retryOnError) {
                    activity = null
                    return
                }
            }
        }

        gdpr.finishWithStatus(code, dismissListener)
        activity = null
        dismissListener = null
    }
}
