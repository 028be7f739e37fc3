/*
 * Keeps a fullscreen ad that is on screen from going silently missing when activities restart.
 * checkActivityRestart is called with an activity while FullscreenAd.activeScreenAd is set. The
 * first activity of a different class is recorded as pending. A later, different arrival starts a
 * timeout: either a singleTask launcher activity or the activity that showed the ad. If the
 * timeout expires while the same ad is still active, failPendingShow reports a show failure with
 * an error chosen by reason code. FullscreenAd.dismissJob holds the single pending timeout and is
 * cancelled before any new one is posted.
 */
package com.velvovik.internal.content.screen

import android.app.Activity
import android.content.Intent
import android.content.pm.ActivityInfo
import com.velvovik.internal.getActivityInfoCompat
import com.velvovik.internal.services.AppServices
import com.velvovik.mediation.debug
import com.velvovik.sdk.base.CASHandler
import com.cleversolutions.ads.AdError
import java.lang.ref.WeakReference

internal abstract class FullscreenAdChecker {
    companion object {
        @JvmStatic
        fun hasActiveAd(): Boolean {
            return FullscreenAd.activeScreenAd != null
        }

        @JvmStatic
        fun checkActivityRestart(activity: Activity) {
            // Any pending timeout is dropped first, so every call cancels the previous wait even
            // when no new one is started.
            FullscreenAd.dismissJob?.cancelJob()
            FullscreenAd.dismissJob = null

            val screenAd = FullscreenAd.activeScreenAd ?: return
            val tracker = screenAd.impressionTracker ?: return

            val newActivityClass = activity.javaClass
            val sameActivity = newActivityClass == screenAd.showedActivityClass
            val pendingClass = screenAd.pendingActivityClass
            // This is the first call after showing. A different activity class is recorded as
            // pending and no timeout starts. The same class is ignored.
            if (pendingClass == null) {
                if (!sameActivity) {
                    screenAd.pendingActivityClass = newActivityClass
                }
                return
            }

            val mediationData = screenAd.adUnit.mediationData

            // Either the pending activity coming back or a mediation label starting with Core ends
            // the check without a timeout.
            if (newActivityClass == pendingClass ||
                mediationData != null && mediationData.label.startsWith("Core")
            ) {
                return
            }

            // === Restart single task detection ===
            val launchSingleTask = AppServices.isSessionReady()
                    && activity.intent?.hasCategory(Intent.CATEGORY_LAUNCHER) == true
                    && activity.getActivityInfoCompat().launchMode ==
                    ActivityInfo.LAUNCH_SINGLE_TASK
            val config = tracker.mainAdData.config

            if (launchSingleTask) {
                debug(screenAd, "Launch single task ${newActivityClass.name}", 5)

                val param = config.getIntParameter("no_reward_abuse_restart", -1)
                // Flag 4 is marked unless the parameter is exactly 0. An absent parameter reads as
                // -1 and also marks it.
                if (param < 0 || param != 0) {
                    debug(screenAd, "Block user reward for Restart Single task activity abuse", 5)
                    tracker.markFlag(4)
                }
            } else {
                // Without singleTask, only the return of the activity that showed the ad
                // continues. A parameter of exactly 0 turns this path off.
                if (!sameActivity) return
                val param = config.getIntParameter("screenad_break_osaa", -1)
                if (param >= 0 && param == 0) return
            }

            // If bit 16 is already set in the tracker flags, no timeout is started.
            if ((tracker.flags and 16) == 16) {
                return
            }

            // The wait defaults to 1500 ms unless remote config overrides it. Reason 1 is used for
            // a singleTask restart, reason 2 otherwise.
            val delay = config.getIntParameter("screenad_break_dfc", 1500)
            startImpressionTimeout(
                delay,
                if (launchSingleTask) 1
                else 2,
                screenAd
            )
        }

        /**
         * Starts a wait for ad impression.
         *
         * @param delay Value 0 or less means not waiting.
         * @param reasonCode Selects the error passed to onAdFailedToShow when the wait expires.
         */
        @JvmStatic
        fun startImpressionTimeout(delay: Int, reasonCode: Int, screenAd: FullscreenAd) {
            if (AppServices.isDeveloperMode) {
                debug(
                    screenAd, "(D) Impression ad timeout #$reasonCode ${
                        if (delay <= 0) "disabled by remote config"
                        else "began $delay ms"
                    }", 2
                )
            }

            if (delay <= 0) return

            // The weak reference keeps the posted job from holding the ad in memory after it is
            // released.
            val reference = WeakReference<FullscreenAd>(screenAd)
            FullscreenAd.dismissJob?.cancelJob()
            FullscreenAd.dismissJob = CASHandler.post(delay) {
                failPendingShow(reference, reasonCode)
            }
        }

        private fun failPendingShow(reference: WeakReference<FullscreenAd>, reasonCode: Int) {
            val screenAd = reference.get() ?: return
            // This identity check means a timeout left over from an earlier ad does nothing once a
            // different ad has become active.
            if (screenAd !== FullscreenAd.activeScreenAd) return

            val currentAd = screenAd.currentAd ?: return
            // Reason 1 maps to code 13, and reasons 2 and 3 map to code 0. Any other reason code
            // reports nothing.
            val error = when (reasonCode) {
                1 ->
                    AdError(13, "Ad Activity destroyed due to launcher activity restart")
                2 ->
                    AdError(0, "Ad Activity was destroyed, but the dismiss callback was not triggered")
                3 ->
                    AdError(0, "An unhandled error occurred, please check the logs for details")
                else -> return
            }
            screenAd.onAdFailedToShow(currentAd, error)
        }
    }
}
