/*
 * Tracks whether the app is in the foreground from activity callbacks, and while a full-screen ad
 * is showing it adjusts matching ad activities: it hides system bars on API 35+ and disables
 * predictive back on API 33+. Each pause schedules this object to run after 700 ms. A resume
 * inside that window cancels the job, so only a real leave reaches run(). run() sets wasPaused,
 * adds the foreground time to accumulatedTime, opens a 10-second skip window and, if no screen ad
 * is current, flushes the session trackers. The next resume clears wasPaused, restarts resumedAt
 * and posts resumeTask.
 */
package com.velvovik.internal.services

import android.app.Activity
import android.app.Application
import android.os.Build
import android.os.Bundle
import android.os.SystemClock
import com.velvovik.internal.CASUtils
import com.velvovik.internal.ErrorLogger
import com.velvovik.internal.PackageActivityResolver
import com.velvovik.internal.content.screen.ScreenAdController
import com.velvovik.internal.content.screen.ScreenAdHelper
import com.velvovik.internal.main.ConfigListener
import com.velvovik.internal.main.MainRegistry
import com.velvovik.internal.main.ServiceContainer
import com.velvovik.internal.threads.ThreadJob
import com.velvovik.mediation.DebugUnitLogger
import com.velvovik.mediation.api.MediationAdFactory
import com.velvovik.sdk.base.CASHandler
import java.lang.ref.WeakReference

internal class ActivityLifecycleObserver : ThreadJob(), Application.ActivityLifecycleCallbacks, ConfigListener {

    /**
     * Elapsed-realtime milliseconds of the first resume after a confirmed pause; 0 means no span
     * is being measured, and elapsedSinceResumed then returns 0.
     */
    var resumedAt = 0L
    /**
     * Running total of foreground spans, grown by run() each time a pause is confirmed.
     */
    var accumulatedTime = 0L
    /**
     * Class-name patterns for ad activities whose system bars are hidden on resume; consulted only
     * on API 35 and above.
     */
    private val hideBarsActivities = ArrayList<String>()
    /**
     * Class-name patterns for ad activities whose predictive back gesture is disabled on resume;
     * consulted only on API 33 and above.
     */
    private val disableBackActivities = ArrayList<String>()
    /**
     * Set only by run() once a pause outlasts the delay; the next resume clears it, and that
     * resume is the only one that posts resumeTask.
     */
    var wasPaused = false

    /**
     * Posted on the first resume after a confirmed pause.
     */
    private val resumeTask = Runnable { runDelayedReset() }

    init {
        val SDK_INT = Build.VERSION.SDK_INT

        if (SDK_INT >= 35) {
            if (SDK_INT >= 36) {
                hideBarsActivities.add(".gms.ads.AdActivity")
            }

            hideBarsActivities.add("com.unity3d.ads.*")
            hideBarsActivities.add("com.unity3d.services.ads.adunit.*")
            hideBarsActivities.add("com.maticoo.sdk.core.*")
        }

        if (SDK_INT >= 33) {
            disableBackActivities.add(".CBImpressionActivity")
            // This pattern is a default only on API 33 through 35.
            if (SDK_INT <= 35) disableBackActivities.add(".AudienceNetworkActivity")
            disableBackActivities.add("com.mbridge.msdk.*")
            disableBackActivities.add("com.monetrix.adsdk.*")
            disableBackActivities.add(".KPAdPlayerActivity")
            disableBackActivities.add("com.pubmatic.sdk.*")
            disableBackActivities.add("com.startapp.sdk.ads.*")
            disableBackActivities.add(".VungleActivity")
        }
    }

    /**
     * For each key, an absent value keeps the current list, a present value replaces it, and an
     * empty string clears it so nothing matches. For example, "com.a.*,.B" becomes the two
     * patterns "com.a.*" and ".B". Splitting does not trim, so spaces stay in the patterns, and
     * keys below the API level are ignored.
     */
    override fun applyConfig(services: ServiceContainer) {
        val json = services.config.json
        if (json != null) {
            val SDK_INT = Build.VERSION.SDK_INT

            if (SDK_INT >= 35) {
                val hidePatterns = json.opt("activityHideBars")?.toString()
                if (hidePatterns != null) {
                    hideBarsActivities.clear()
                    if (hidePatterns.isNotEmpty()) {
                        hideBarsActivities.addAll(hidePatterns.split(","))
                    }
                }
            }

            if (SDK_INT >= 33) {
                val disablePatterns = json.opt("activityDisableBack")?.toString()
                if (disablePatterns != null) {
                    disableBackActivities.clear()
                    if (disablePatterns.isNotEmpty()) {
                        disableBackActivities.addAll(disablePatterns.split(","))
                    }
                }
            }
        }
    }

    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {
        if (MediationAdFactory.isDevLogsEnabled()) {
            DebugUnitLogger.log(SdkService, "(D) Activity created: ${activity.javaClass.name}", 2)
        }
    }

    override fun onActivityStarted(activity: Activity) {
        val sdk = SdkService
        try {
            // Errors are logged here so a failure in the screen ad helper does not escape the
            // activity's lifecycle callback.
            ScreenAdHelper.handleActivityResume(activity)
        } catch (e: Throwable) {
            ErrorLogger.logError(e, StringBuilder("On Activity started "), sdk, 6)
        }
    }

    override fun onActivityResumed(activity: Activity) {
        val sdk = SdkService
        try {
            // Cancels a pending pause job, so moving between two activities of the app is not
            // counted as leaving it.
            cancelJob()

            // While a screen ad is current, the resumed activity is checked against the ad
            // patterns; otherwise it becomes the app activity seen by ContextProvider and the GDPR
            // state.
            if (ScreenAdController.currentAd != null) {
                val SDK_INT = Build.VERSION.SDK_INT
                if (SDK_INT >= 35 && activity.matchesActivityPattern(hideBarsActivities)) {
                    CASUtils.hideSystemBars(activity.window)
                    if (DebugUnitLogger.isLoggable(sdk, 3)) {
                        DebugUnitLogger.log(sdk, "System bars hidden for " + activity.javaClass.name, 3)
                    }
                }

                if (SDK_INT >= 33 && activity.matchesActivityPattern(disableBackActivities)) {
                    PackageActivityResolver.disableBack(activity)
                    if (DebugUnitLogger.isLoggable(sdk, 3)) {
                        DebugUnitLogger.log(
                            sdk,
                            "Predictive Back Gesture disabled for " + activity.javaClass.name,
                            3
                        )
                    }
                }
            } else {
                // A weak reference lets the activity be collected after it is destroyed.
                SdkService.appContext.activityRef.reference =
                    (if (activity != null) WeakReference(activity) else null)
                SdkService.gdprState.onResumeActivity(activity)

                SdkService.appRegistry?.connect()
            }

            if (wasPaused) {
                wasPaused = false

                DebugUnitLogger.log(sdk, "Resumed", 3)

                // Starts a new foreground span measured from this resume.
                resumedAt = SystemClock.elapsedRealtime()
                SdkService.adsSettings.onReturnToApp(activity)

                CASHandler.post(resumeTask)
            }
        } catch (e: Throwable) {
            ErrorLogger.logError(e, StringBuilder("On Activity resumed "), sdk, 6)
        }
    }

    override fun onActivityPaused(activity: Activity) {
        // Delayed so that switching between activities is not treated as leaving the app.
        CASHandler.main(700, this)
    }

    override fun onActivityStopped(activity: Activity) {
    }

    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {
    }

    override fun onActivityDestroyed(activity: Activity) {
        if (MediationAdFactory.isDevLogsEnabled()) {
            DebugUnitLogger.log(SdkService, "(D) Activity destroyed: ${activity.javaClass.name}", 2)
        }
        val sdk = SdkService
        try {
            SdkService.gdprState.onDestroyActivity(activity)
        } catch (e: Throwable) {
            ErrorLogger.logError(e, StringBuilder("On Activity Destroyed "), sdk, 6)
        }
    }

    override fun run() {
        // Skip when the job was cancelled by a resume
        if (!isJobActive) return
        job = null
        wasPaused = true

        DebugUnitLogger.log(SdkService, "Paused", 3)

        // Example: a resume at 5000 ms and a pause confirmed at 65000 ms add 60000, which includes
        // the 700 ms delay.
        accumulatedTime += elapsedSinceResumed()

        resumedAt = 0
        // Wait 10 seconds to return to the application from another.
        SdkService.adsSettings.skipUntilTime = System.currentTimeMillis() + 10_000
        // While a screen ad is current, only the pause state and skip window above are updated;
        // the session trackers are left alone.
        if (ScreenAdController.currentAd != null) return

        // Each registered adapter first flushes its session tracker, then updates its lifecycle
        // session state.
        MainRegistry.adapters.forEach { adapter ->
            adapter.services.sessionTracker.flush()
            adapter.services.lifecycle.updateSessionState(null, true)
        }
    }

    private fun elapsedSinceResumed(): Long {
        return if (resumedAt == 0L) 0 else (SystemClock.elapsedRealtime() - resumedAt)
    }

    // Patterns ending with '*' match a class name prefix, others match its suffix.
    private fun Activity.matchesActivityPattern(patterns: ArrayList<String>): Boolean {
        // Example: "com.unity3d.ads.*" matches "com.unity3d.ads.X" by prefix, and
        // ".VungleActivity" matches any class name ending with it.
        if (patterns.isEmpty()) return false

        val name = javaClass.name
        return patterns.any {
            if (it.last() == '*') name.startsWith(it.dropLast(1))
            else name.endsWith(it)
        }
    }

    companion object {

        /**
         * The pending actions run only if the app is still not in the foreground when this task
         * runs; the session store is reset in either case.
         */
        @JvmStatic
        fun runDelayedReset() {
            if (!SdkService.isAppInForeground()) {
                CASUtils.runAll(SdkService.pendingActions)
            }
            SdkService.sessionStore.reset(null)
        }

    }
}
