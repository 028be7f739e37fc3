/*
 * Watches activity resumes while a fullscreen ad is pending and schedules a delayed show-failure
 * report when the ad's activity appears to be lost. handleActivityResume cancels any scheduled
 * check and remembers the first other activity class. For a later, different class it tells a
 * launcher single-task restart (code 1) from a return to the ad's recorded activityClass (code 2).
 * startImpressionTimeout keeps one job in ScreenAdController.pendingJob, replacing any earlier
 * one, and reportShowFailure acts only if the same controller is still current.
 */
package com.velvovik.internal.content.screen

import android.app.Activity
import android.content.Intent
import android.content.pm.ActivityInfo
import android.util.Log
import com.velvovik.internal.PackageActivityResolver
import com.velvovik.internal.content.AbstractMediationParameters
import com.velvovik.internal.services.SdkService
import com.velvovik.mediation.log
import com.velvovik.sdk.base.CASHandler
import com.cleversolutions.ads.AdError
import java.lang.ref.WeakReference

internal abstract class ScreenAdHelper {

    companion object {
        private fun reportShowFailure(reference: WeakReference<ScreenAdController>, resultCode: Int) {
            // The weak reference lets a released controller be collected; a controller that is
            // gone or no longer currentAd gets no report.
            val ad = reference.get()
            if (ad == null || ad !== ScreenAdController.currentAd) return
            val content = ad.currentContent ?: return
            val error = when (resultCode) {
                1 ->
                    AdError(13, "Ad Activity destroyed due to launcher activity restart")
                2 ->
                    AdError(0, "Ad Activity was destroyed, but the dismiss callback was not triggered")
                3 ->
                    AdError(0, "An unhandled error occurred, please check the logs for details")
                else -> return
            }
            ad.onAdFailedToShow(content, error)
        }

        /**
         * Schedules a check that reports a show failure of [ad] with [resultCode]
         * if it is still the current ad after [delayMs] milliseconds.
         * A non-positive delay skips the check.
         */
        fun startImpressionTimeout(delayMs: Int, resultCode: Int, ad: ScreenAdController) {
            if (SdkService.isDebugMode()) {
                ad.log(
                    "(D) Impression ad timeout #$resultCode ${
                        if (delayMs > 0) "began $delayMs ms" else "disabled by remote config"
                    }",
                    Log.VERBOSE
                )
            }
            if (delayMs <= 0) return

            val reference = WeakReference(ad)
            // Only one timeout exists at a time; scheduling a new one cancels the last.
            ScreenAdController.pendingJob?.cancelJob()
            ScreenAdController.pendingJob = CASHandler.post(delayMs) {
                reportShowFailure(reference, resultCode)
            }
        }

        fun handleActivityResume(activity: Activity) {
            // Every resume cancels a pending check, so if the ad activity comes back before the
            // delay ends, no failure is reported.
            ScreenAdController.pendingJob?.cancelJob()
            ScreenAdController.pendingJob = null

            val ad = ScreenAdController.currentAd ?: return
            val c = ad.pendingContent ?: return

            val activityClass = activity::class.java
            val isSameActivity = activityClass == ad.activityClass

            // The first other activity resumed during the ad is remembered
            val activityCache = ad.activityClassCache
            // On the first resume after the show, a different class is cached and the same class
            // caches nothing; either way no check starts yet.
            if (activityCache == null) {
                if (!isSameActivity) {
                    ad.activityClassCache = activityClass
                }
                return
            }

            // Resumes of the cached class never start a check.
            if (activityClass == activityCache) return

            val localUnit = (ad.request as ScreenAdRequest).mediationUnit
            // Units whose id starts with "Core" are excluded from the check.
            if (localUnit != null && localUnit.mediationUnitId.startsWith("Core")) {
                return
            }

            // Launcher single-task activity resumed while the app is in foreground
            val wasRestartSingle = SdkService.isAppInForeground()
                    && activity.intent?.hasCategory(Intent.CATEGORY_LAUNCHER) == true
                    && PackageActivityResolver.resolve(activity, 0).launchMode == ActivityInfo.LAUNCH_SINGLE_TASK

            if (wasRestartSingle) {
                ad.log("Launch single task ${activityClass.name}", Log.WARN)

                // With no_reward_abuse_restart enabled the reward flag is set now, so a later
                // grantReward returns without paying.
                if ((c.mainSource.mediationSettings as AbstractMediationParameters)
                        .isFlagEnabled("no_reward_abuse_restart")
                ) {
                    ad.log("Block user reward for Restart Single task activity abuse", Log.WARN)
                    c.testAndSetFlag(4)
                }
            } else if (isSameActivity) {
                // A return to the ad's own activity class is checked only when screenad_break_osaa
                // is enabled; any other activity stops here.
                if (!(c.mainSource.mediationSettings as AbstractMediationParameters)
                        .isFlagEnabled("screenad_break_osaa")
                ) {
                    return
                }
            } else {
                return
            }

            // Content with flag bit 16 set is never checked.
            if ((c.flags and 16) == 16) {
                return
            }

            // Example: with the default 1500 ms and no restart, if the controller is still current
            // 1500 ms later and no resume canceled the job, onAdFailedToShow receives the code-0
            // "dismiss callback was not triggered" error; a value of 0 or less disables the check.
            val stabilizationDelay = (c.mainSource.mediationSettings as AbstractMediationParameters)
                .getIntParameter("screenad_break_dfc", 1500)
            val resultCode = if (wasRestartSingle) {
                1
            } else {
                2
            }
            startImpressionTimeout(stabilizationDelay, resultCode, ad)
        }

    }
}
