/*
 * Reads the tracker settings, keeps the per-CAS-ID event counter and the common request fields,
 * and gives routes the file helpers for their queues. initServices must run first, because it
 * builds the routes and startSession only resets the queues of routes that already exist.
 * createEvent picks a route and numbers the event under the lock on this object. Every file helper
 * takes fileLock, so appends, rewrites, reads and deletes of a queue file never overlap.
 */
package com.velvovik.internal.services

import android.content.Context
import android.os.Build
import android.util.Log
import com.velvovik.internal.CASUtils
import com.velvovik.internal.main.DeviceInfoProvider
import com.velvovik.internal.main.SettingsManager
import com.velvovik.mediation.DebugUnit
import com.velvovik.mediation.debug
import com.cleversolutions.ads.android.CAS
import java.io.File
import org.json.JSONObject

/**
 * Collects tracking events of one CAS ID and hands each one to the route that collects its code:
 * primeTracker first, then collectTracker. A route collects event code N when bit (1 shl N) is
 * set in its collectCount. Events are queued in files under filesDir, one JSON event a line, so
 * they survive a restart.
 *
 * Remote settings read (keys of the settings JSON): "primeTracker" and "collectTracker", each an
 * object with "endpoint" and "events" (the collect bits); "trackerSize" (events that trigger a
 * send), "trackerMaxSize" (events per request), "trackerSecret" (X-API-KEY header) and
 * "trackerRetry" (1 keeps an unconfirmed batch for a later retry).
 */
internal class TrackingService : DeviceInfoProvider, DebugUnit {

    override val logTag: String
        get() = "Tracking service"

    var primeTracker: TrackerRoute? = null
        private set
    var collectTracker: TrackerRoute? = null
        private set

    /**
     * Common request fields as raw JSON members without braces. Events are only sent once a
     * session has started and this is not empty.
     */
    @Volatile
    var trackParams = ""
        private set

    var trackerSize = 10
        private set
    var trackerMaxSize = 50
        private set
    var trackerSecret = ""
        private set
    var retryEnabled = false
        private set

    var appId = ""
        private set
    var trackNumber = 0
        private set

    private val fileLock = Any()

    override fun initServices(services: SettingsManager) {
        // Without settings JSON nothing changes: the limits, secret, retry flag, appId and both
        // routes keep their current values.
        val json = services.settings.json ?: return
        appId = services.config.casId
        // A missing key keeps the current value, and anything below 1 becomes 1, so a setting of 0
        // or -5 gives a size of 1.
        trackerSize = json.optInt("trackerSize", trackerSize).coerceAtLeast(1)
        trackerMaxSize = json.optInt("trackerMaxSize", trackerMaxSize).coerceAtLeast(1)
        trackerSecret = json.optString("trackerSecret", trackerSecret)
        // The current flag is turned back into 1 or 0 as the default, so a missing key keeps it;
        // any value but 1, such as 2, turns retry off.
        retryEnabled = json.optInt("trackerRetry", if (retryEnabled) 1 else 0) == 1
        val suffix = CASUtils.toPrefSuffix(appId)
        primeTracker = createRoute(json.optJSONObject("primeTracker"), "prime", suffix)
        collectTracker = createRoute(json.optJSONObject("collectTracker"), "", suffix)
    }

    private fun createRoute(config: JSONObject?, name: String, suffix: String): TrackerRoute? {
        config ?: return null
        val endpoint = config.optString("endpoint")
        val events = config.optInt("events", 0)
        // A route needs an endpoint and a positive collect mask. An empty endpoint or an events
        // value of 0 gives null, so createEvent never picks that route.
        if (endpoint.isEmpty() || events <= 0) return null
        return TrackerRoute(this, name, endpoint, events, suffix)
    }

    /**
     * Builds the common fields, restores the track number and the events stored by an earlier
     * session.
     */
    fun startSession(services: SettingsManager) {
        val casId = services.config.casId
        appId = casId
        val application = AppServices.appContext.application
        // The counter is stored per CAS ID; without a stored value the one in memory is kept,
        // which is 0 in a new process.
        trackNumber = application
            .getSharedPreferences("com.cleversolutions.ads.file", Context.MODE_PRIVATE)
            .getInt("cas_track_number$casId", trackNumber)
        val deviceInfo = AppServices.deviceInfo
        val params = JSONObject()
        params.put("cas_id", casId)
        params.put("bundle", application.packageName)
        params.put("app_version", deviceInfo.appVersion)
        params.put("install_id", AppServices.installId)
        params.put("session", AppServices.sessionCount)
        params.put("sdk", CAS.getSDKVersion())
        params.put("os", "android")
        params.put("os_version", Build.VERSION.RELEASE)
        params.put("device_model", Build.MODEL)
        // Serializing and dropping the outer braces turns {"cas_id":"x","os":"android"} into
        // "cas_id":"x","os":"android", ready to be placed inside another object.
        trackParams = params.toString().removeSurrounding("{", "}")
        primeTracker?.resetQueue()
        collectTracker?.resetQueue()
    }

    /**
     * A new event for the code, or null when no route collects it. The event is sent by running
     * it.
     */
    fun createEvent(event: Int): TenjinEvent? {
        val bit = 1 shl event
        // Example: event 3 gives bit 8, and a prime route with collectCount 12 (binary 1100) takes
        // it; collectTracker is checked only when the prime route is missing or lacks the bit.
        val route = primeTracker?.takeIf { it.collectCount and bit == bit }
            ?: collectTracker?.takeIf { it.collectCount and bit == bit }
            ?: return null
        // Incremented under the lock on this object so concurrent calls get distinct numbers;
        // after a stored value of 41 the next event gets 42.
        val number = synchronized(this) { ++trackNumber }
        return TenjinEvent(this, route, event, number)
    }

    /**
     * getEvent, getCollector and createTask are other names for createEvent and behave the same.
     */
    fun getEvent(event: Int): TenjinEvent? = createEvent(event)

    fun getCollector(event: Int): TenjinEvent? = createEvent(event)

    fun createTask(event: Int): TenjinEvent? = createEvent(event)

    fun restoreEvents(file: File, queue: ArrayDeque<String>) {
        synchronized(fileLock) {
            try {
                if (!file.exists()) return
                // A missing file leaves the queue as it is, and empty lines are skipped; on a read
                // error the lines read so far stay queued and the error is only logged.
                file.forEachLine { if (it.isNotEmpty()) queue.add(it) }
            } catch (e: Throwable) {
                debug("Restore events failed ${Log.getStackTraceString(e)}", Log.ERROR)
            }
        }
    }

    fun saveEvent(file: File, event: String) {
        synchronized(fileLock) {
            try {
                file.appendText(event + "\n")
            } catch (e: Throwable) {
                debug("Save event failed ${Log.getStackTraceString(e)}", Log.ERROR)
            }
        }
    }

    fun saveEvents(file: File, events: Collection<String>) {
        synchronized(fileLock) {
            try {
                // The trailing newline lets later appends start on their own line; an empty
                // collection writes a single newline, which restoreEvents skips.
                file.writeText(events.joinToString(separator = "\n", postfix = "\n"))
            } catch (e: Throwable) {
                debug("Save events failed ${Log.getStackTraceString(e)}", Log.ERROR)
            }
        }
    }

    fun clearStorage(file: File) {
        synchronized(fileLock) {
            try {
                if (file.exists()) file.delete()
            } catch (e: Throwable) {
                debug("Clear events failed ${Log.getStackTraceString(e)}", Log.ERROR)
            }
        }
    }

    fun reportError(error: Throwable) {
        debug("Tracking failed: $error", Log.WARN)
    }
}
