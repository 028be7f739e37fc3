/*
 * Tracks the app's activities for the SDK. While a fullscreen ad is active, it adds a back
 * callback (API 33+) at creation or hides system bars (API 35+) on resume for activities whose
 * names match pattern lists, which settings JSON may replace. Otherwise each resume stores the
 * activity as the current one and notifies the consent platform. A pause schedules run(), and an
 * earlier resume cancels it. When run() fires, it closes the visible-time interval, sets
 * pendingResume and, unless an ad is showing, flushes adapter stats and may upload the file log;
 * the next resume then reopens the interval and posts pauseTask.
 */
package com.velvovik.internal.services

import android.app.Activity
import android.app.Application
import android.os.Build
import android.os.Bundle
import android.os.SystemClock
import android.window.OnBackInvokedCallback
import android.window.OnBackInvokedDispatcher
import androidx.appcompat.app.AppCompatActivity
import com.velvovik.internal.CASUtils
import com.velvovik.internal.ErrorLogger
import com.velvovik.internal.runEvents
import com.velvovik.internal.content.screen.FullscreenAdChecker
import com.velvovik.internal.http.TrackingCallRequest
import com.velvovik.internal.http.HttpUtils
import com.velvovik.internal.main.AdapterRegistry
import com.velvovik.internal.main.DeviceInfoProvider
import com.velvovik.internal.main.SettingsManager
import com.velvovik.internal.threads.HandlerJob
import com.velvovik.mediation.debug
import com.velvovik.mediation.isDebugLogEnabled
import com.velvovik.mediation.api.MediationAdFactory
import com.velvovik.sdk.base.CASHandler
import okhttp3.HttpUrl
import okhttp3.MediaType
import okhttp3.Request
import okhttp3.RequestBody
import java.lang.ref.WeakReference

internal class ActivityLifecycleService : HandlerJob(), Application.ActivityLifecycleCallbacks, DeviceInfoProvider {

    /**
     * Elapsed-realtime start of the current visible interval, with 0 meaning no interval is open.
     * It starts at construction, so the first pause counts from then; run() adds the interval to
     * the total and resets this to 0.
     */
    var resumedAtMillis: Long = SystemClock.elapsedRealtime()
    /**
     * Running total of visible time, increased on each pause in run(). For example, resumed at
     * 5000 and paused at 65000 adds 60000.
     */
    var visibleDurationMillis: Long = 0
    /**
     * Empty by default, so no activity has its bars hidden until settings supply names. Entries
     * use the pattern syntax of matchesActivityList.
     */
    val hideBarsActivities = ArrayList<String>()
    val disableBackActivities = ArrayList<String>()
    /**
     * Set by run() and consumed by the next onActivityResumed, so return handling runs once per
     * completed pause rather than on every activity switch.
     */
    var pendingResume = false
    val pauseTask = Runnable { onPauseTimeout() }

    init {
        // Defaults are filled only on API 33+, where OnBackInvokedDispatcher exists. A leading-dot
        // entry matches a class-name suffix, and a trailing '*' entry matches a package prefix.
        disableBackActivities.also { list ->
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                // This entry is added only on API levels 33 through 35.
                if (Build.VERSION.SDK_INT <= 35) {
                    list.add(".AudienceNetworkActivity")
                }
                list.add("com.monetrix.adsdk.*")
                list.add(".KPAdPlayerActivity")
                list.add("com.pubmatic.sdk.*")
                list.add("com.startapp.sdk.ads.*")
                list.add(".DioInterstitialActivity")
                list.add(".DioVideoInterstitialActivity")
            }
        }
    }

    override fun initServices(services: SettingsManager) {
        // Without settings JSON, both lists keep their current contents, including the built-in
        // back defaults.
        val extras = services.settings.json ?: return
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM) {
            // A present key replaces the whole list with its comma-split parts, which are not
            // trimmed. An empty string clears the list, and an absent key leaves it unchanged.
            extras.opt("activityHideBars")?.toString()?.let { names ->
                hideBarsActivities.apply {
                    clear()
                    if (names.isNotEmpty()) addAll(names.split(","))
                }
            }
        }
        // Uses the same API 33 gate that onActivityCreated needs for the dispatcher.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            extras.opt("activityDisableBack")?.toString()?.let { names ->
                disableBackActivities.apply {
                    clear()
                    if (names.isNotEmpty()) addAll(names.split(","))
                }
            }
        }
    }

    override fun onActivityPaused(activity: Activity) {
        // Queues this job on CASHandler. onActivityResumed calls cancelJob first, and run() exits
        // when isJobActive is false, so a quick move to another activity does not count as a
        // pause.
        CASHandler.main(700, this)
    }

    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {
        if (MediationAdFactory.isDevLogsEnabled) {
            debug(AppServices.debugUnit, "(D) Activity created: ${activity.javaClass.name}", 2)
        }

        val debugUnit = AppServices.debugUnit
        try {
            // Checked only at creation, so an activity created before an ad became active never
            // gets the callback.
            if (FullscreenAdChecker.hasActiveAd() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                if (matchesActivityList(activity, disableBackActivities)) {
                    val dispatcher = activity.onBackInvokedDispatcher
                    // The callback is never unregistered and stays for the activity's lifetime.
                    // handleBackPress forwards to onBackPressed only for non-AppCompat activities,
                    // so for an AppCompatActivity a back gesture does nothing.
                    val callback = OnBackInvokedCallback { handleBackPress(activity) }
                    dispatcher.registerOnBackInvokedCallback(
                        OnBackInvokedDispatcher.PRIORITY_DEFAULT, callback
                    )

                    if (isDebugLogEnabled(debugUnit, 3)) {
                        debug(debugUnit, "Predictive Back Gesture disabled for ${activity.javaClass.name}", 3)
                    }
                }
            }
        } catch (e: AssertionError) {
            throw e
        } catch (t: Throwable) {
            ErrorLogger.logError(t, StringBuilder("On Activity created "), debugUnit, 6)
        }
    }


    override fun onActivityStarted(activity: Activity) {
        try {
            FullscreenAdChecker.checkActivityRestart(activity)
        } catch (e: AssertionError) {
            throw e
        } catch (t: Throwable) {
            ErrorLogger.logError(t, StringBuilder("On Activity started "), AppServices.debugUnit, 6)
        }
    }

    override fun onActivityResumed(activity: Activity) {
        val debugUnit = AppServices.debugUnit
        try {
            // Cancelling first means a resume inside the delay after a pause stops run() from
            // treating the switch as leaving the app.
            cancelJob()

            // While an ad is active, the ad's activity is not stored, so activityRef keeps
            // pointing at the last activity resumed without an ad.
            if (FullscreenAdChecker.hasActiveAd()) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM && matchesActivityList(
                        activity,
                        hideBarsActivities
                    )
                ) {
                    CASUtils.hideSystemBars(activity.window)
                    if (isDebugLogEnabled(debugUnit, 3)) {
                        debug(debugUnit, "System bars hidden for ${activity.javaClass.name}", 3)
                    }
                }
            } else {
                // Held weakly so a destroyed activity can be collected.
                AppServices.appContext.activityRef.reference = WeakReference(activity)
                AppServices.consentState.activePlatform?.onActivityResumed(activity)
                AppServices.tenjin?.connect()
            }

            // True only after run() has fired since the last resume, so this runs once per return
            // to the app.
            if (pendingResume) {
                pendingResume = false
                debug(debugUnit, "Resumed", 3)
                // Opens a new visible interval that run() closes on the next pause.
                resumedAtMillis = SystemClock.elapsedRealtime()
                AppServices.sessionTracker.showOnReturn(activity)

                // Posted rather than called, so onPauseTimeout runs after this callback returns.
                CASHandler.post(pauseTask)
            }
        } catch (e: AssertionError) {
            throw e
        } catch (t: Throwable) {
            ErrorLogger.logError(t, StringBuilder("On Activity resumed "), debugUnit, 6)
        }
    }

    override fun onActivityStopped(activity: Activity) {
    }

    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {
    }

    override fun onActivityDestroyed(activity: Activity) {
        if (MediationAdFactory.isDevLogsEnabled) {
            debug(AppServices.debugUnit, "(D) Activity destroyed: ${activity.javaClass.name}", 2)
        }

        val debugUnit = AppServices.debugUnit
        try {
            // Does nothing when no consent platform is active.
            val consent = AppServices.consentState.activePlatform ?: return
            // If the destroyed activity is the one the consent platform holds, result 12 is
            // dispatched so the flow still gets a result.
            if (AppServices.consentState.activePlatform === consent && activity == consent.activity) {
                consent.dispatchResult(12)
            }
        } catch (e: AssertionError) {
            throw e
        } catch (t: Throwable) {
            ErrorLogger.logError(t, StringBuilder("On Activity Destroyed "), debugUnit, 6)
        }
    }

    /**
     * Runs pending events only when the session is not ready yet, and always expires ads with a
     * null argument.
     */
    fun onPauseTimeout() {
        if (!AppServices.isSessionReady()) {
            AppServices.pendingActions.runEvents()
        }

        AppServices.adExpiration.expireAd(null)
    }

    // Runs 700 ms after an activity pause, unless another activity resumes first.
    override fun run() {
        // Skips the run when the job has been cancelled.
        if (!isJobActive) return
        jobHandler = null
        pendingResume = true
        val debugUnit = AppServices.debugUnit
        debug(debugUnit, "Paused", 3)

        // If no interval is open (resumedAtMillis is 0), nothing is added, so two pauses without a
        // resume between them are not double-counted.
        visibleDurationMillis += if (resumedAtMillis == 0L) 0
        else SystemClock.elapsedRealtime() - resumedAtMillis
        resumedAtMillis = 0L

        // Uses wall-clock time, not elapsed realtime. A pause at T sets minReturnTime to T +
        // 10000.
        val returnTime = System.currentTimeMillis() + 10000L
        AppServices.sessionTracker.minReturnTime = returnTime

        // While an ad is showing, the pause bookkeeping above still happens, but flushing and log
        // upload are skipped.
        if (FullscreenAdChecker.hasActiveAd()) {
            return
        }

        // For every registered adapter, flushes impression revenue and enqueues a null entry with
        // true on each tracker that exists.
        for (adapter in AdapterRegistry.adapters) {
            adapter.initializer.apply {
                stats.flushImpressionRevenue()
                collectors.let { collectors ->
                    collectors.collectTracker?.enqueue(null, true)
                    collectors.primeTracker?.enqueue(null, true)
                }
            }
        }

        AppServices.fileLogger.apply {
            // Upload is skipped when collection is off or the endpoint string does not parse as an
            // HTTP URL.
            if (!collectEnabled) return@apply
            val endpoint = HttpUrl.parse(endpoint) ?: return@apply
            val snapshot: ByteArray
            synchronized(lock) {
                val buffer = this.logBuffer ?: return@apply
                // For example, if lastRequestTime is 1000, a size of 1300 is skipped and a size of
                // 1450 is sent, setting lastRequestTime to 1450.
                val size = buffer.size()
                // The log is uploaded only when it has grown by more than 400 bytes since the last
                // upload, or when its size is zero or negative. lastRequestTime holds the last sent
                // size and is updated under the lock, so concurrent runs do not send the same
                // snapshot twice.
                if (size <= 0L || size > lastRequestTime + 400) {
                    lastRequestTime = size
                    // The snapshot is copied inside the lock, so the network call below runs
                    // without holding it.
                    snapshot = buffer.snapshot().toByteArray()
                } else return@apply
            }
            // The request carries the package name, the device user id and p=0 as query
            // parameters, plus the API key header.
            val paramId = AppServices.appContext.application.packageName
            val paramUserId = AppServices.deviceInfo.userId
            val requestEndpoint = endpoint.newBuilder()
                .addQueryParameter("p", "0")
                .addQueryParameter("id", paramId)
                .addQueryParameter("userid", paramUserId)
                .build()
            val contentType = "text/plain"
            val tempBuilder = Request.Builder()
                .url(requestEndpoint)
                .addHeader("X-Api-Key", apiKey)
                .addHeader("Content-Type", contentType)
                .post(RequestBody.create(MediaType.parse(contentType), snapshot))
            val callRequest = TrackingCallRequest(
                HttpUtils.setBody(tempBuilder, snapshot, true, contentType),
                this,
                0
            )
            // Called directly, so the request runs on whichever thread runs this job.
            callRequest.run()
        }
    }

    companion object {

        /**
         * Forwards the back event only for activities that are not AppCompatActivity, and does
         * nothing otherwise.
         */
        fun handleBackPress(activity: Activity) {
            if (activity !is AppCompatActivity) {
                @Suppress("DEPRECATION")
                activity.onBackPressed()
            }
        }

        /**
         * An entry ending in '*' matches names starting with the rest of the entry, and any other
         * entry matches names ending with it. An empty list never matches. For example, "com.a.*"
         * matches "com.a.b.X", and ".X" matches "com.a.X".
         */
        fun matchesActivityList(activity: Activity, list: ArrayList<String>): Boolean {
            if (list.isEmpty()) return false
            val name = activity.javaClass.name
            return list.any { activityName ->
                if (activityName.last() == '*') {
                    name.startsWith(activityName.dropLast(1))
                } else {
                    name.endsWith(activityName)
                }
            }
        }
    }
}
