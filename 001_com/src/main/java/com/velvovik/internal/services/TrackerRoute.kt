/*
 * Batches tracking events, which are JSON strings, and posts them to one HTTP endpoint, keeping
 * pending and in-flight events in files. enqueue adds to an in-memory queue under a lock. Once the
 * queue reaches the tracker's batch size, or the caller marks the last event, it takes up to the
 * maximum batch and rewrites the pending file with what remains; when retries are on, it also
 * saves the taken batch to a temp file. The route is its own OkHttp callback: failure restores the
 * temp batch into the queue, and success clears it. The sending flag allows one request at a time.
 */
package com.velvovik.internal.services

import android.content.Context
import android.os.SystemClock
import android.util.Log
import androidx.core.content.edit
import com.velvovik.internal.CASUtils
import com.velvovik.internal.ErrorLogger
import com.velvovik.internal.JsonWriter
import com.velvovik.internal.http.HttpUtils
import com.velvovik.mediation.debug
import com.velvovik.mediation.isDebugLogEnabled
import com.cleversolutions.ads.android.CAS
import java.io.File
import java.io.IOException
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Request
import okhttp3.Response

internal class TrackerRoute(
    private val tracker: TrackingService,
    private val name: String,
    private var endpoint: String,
    val collectCount: Int,
    casSuffix: String
) : Callback {

    /**
     * Kotlin assert only runs when JVM assertions are enabled, so with them off these arguments
     * are not checked.
     */
    init {
        assert(endpoint.isNotEmpty()) {
            "$name Tracker Route endpoint is empty"
        }
        assert(collectCount > 0) {
            "$name Tracker Route collect nothing"
        }
        assert(casSuffix.isNotEmpty()) {
            "$name Tracker Route cas suffix is empty"
        }
    }

    private val lock = Any()
    private val queue = ArrayDeque<String>()
    /**
     * Set when a batch leaves the queue and cleared only by the HTTP callbacks or by a failed
     * request build, so later events wait in the queue meanwhile.
     */
    private var sending = false

    private val eventsFile: File
    private val tempFile: File

    init {
        // For name "a" and suffix "x" this gives "cas_a_track_events_x.dat" and
        // "cas_a_temp_track_events_x.dat"; an empty name drops the "_a" part.
        val name = if (name.isEmpty()) "" else "_$name"
        val casSuffix = "_track_events_$casSuffix.dat"
        val dir = AppServices.appContext.application.filesDir
        eventsFile = File(dir, "cas$name$casSuffix")
        tempFile = File(dir, "cas${name}_temp$casSuffix")
    }

    fun resetQueue() {
        synchronized(lock) {
            sending = false
            queue.clear()
            // The temp file is read before the pending file, so an in-flight batch is restored
            // ahead of pending events; with retries off it is discarded.
            if (tracker.retryEnabled) {
                tracker.restoreEvents(tempFile, queue)
            } else {
                tracker.clearStorage(tempFile)
            }
            tracker.restoreEvents(eventsFile, queue)
        }
    }

    fun enqueue(event: String?, lastEvent: Boolean) {
        // With no track params nothing is queued or saved, so the event is dropped.
        if (tracker.trackParams.isEmpty()) return

        val events = synchronized(lock) {
            if (event != null) queue.add(event)
            if (queue.isEmpty()) return

            // && binds tighter than ||. For trackerSize 10, 4 queued and lastEvent false, the
            // event is only stored; lastEvent true forces a send of all 4 unless a send is in
            // progress.
            if (sending || !lastEvent && queue.size < tracker.trackerSize) {
                if (isDebugLogEnabled(tracker, Log.VERBOSE)) {
                    val message = if (sending) {
                        "Another $name send in progress"
                    } else {
                        "Events in $name queue ${queue.size} less than ${tracker.trackerSize}"
                    }
                    debug(tracker, message, Log.VERBOSE)
                }
                // Only the new event is appended, because earlier queued events are already in the
                // file.
                event?.let { tracker.saveEvent(eventsFile, it) }
                return
            }
            sending = true
            // For trackerMaxSize 50 and 120 queued, 50 are sent and the other 70 are written back
            // to the pending file.
            val length = minOf(tracker.trackerMaxSize, queue.size)
            val events = ArrayList<String>(length)
            for (index in 0 until length) {
                events.add(queue.removeFirst())
            }
            if (queue.isEmpty()) {
                tracker.clearStorage(eventsFile)
            } else {
                tracker.saveEvents(eventsFile, queue)
            }
            if (tracker.retryEnabled) {
                tracker.saveEvents(tempFile, events)
            }
            events
        }

        try {
            // Request body: tracker params, privacy flags, session duration and events
            val writer = JsonWriter()
            writer.open(3, "{")
            writer.writeRawValue(tracker.trackParams)

            CAS.targetingOptions.userID?.let {
                writer.property("customer_user_id")
                writer.value(it)
            }

            val storageCAS = AppServices
            val privacy = storageCAS.privacy
            writer.property("coppa")
            writer.value(privacy.coppaState)
            val consent = privacy.hasConsent(33)
            writer.property("consent")
            // Three-state encoding: unknown 0, true 1, false 2.
            writer.value(if (consent == null) 0 else if (consent) 1 else 2)
            val usOptOutSale = privacy.isOptOutSaleUS()
            writer.property("us_privacy")
            writer.value(if (usOptOutSale == null) 0 else if (usOptOutSale) 1 else 2)

            // Visible time plus the current resumed period, in whole seconds: 90000 ms plus 30500
            // ms gives 120500 ms, which truncates to 120.
            val sessionDuration = storageCAS.activityTracker?.let {
                val millis = it.visibleDurationMillis
                val sessionStart = it.resumedAtMillis
                val currentPeriod = if (sessionStart == 0L) 0L
                else SystemClock.elapsedRealtime() - sessionStart
                val fullDuration = millis + currentPeriod
                fullDuration / 1000L
            } ?: 0L
            writer.property("session_duration")
            writer.value(sessionDuration)
            writer.property("events")
            writer.open(1, "[")
            for (eventItem in events) {
                // A malformed event is logged and skipped so the rest of the batch still goes out;
                // AssertionError is rethrown.
                try {
                    writer.writeRawValue(eventItem)
                } catch (e: AssertionError) {
                    throw e
                } catch (e: Throwable) {
                    debug(tracker, "Send event ${Log.getStackTraceString(e)}", Log.ERROR)
                }
            }
            writer.close(1, 2, "]")
            val json = writer.close(3, 5, "}").buffer.toString()
            CASUtils.debugJson(tracker, "Send $name", json)

            val request = Request.Builder()
            request.url(endpoint)

            if (tracker.trackerSecret.isNotEmpty()) {
                request.addHeader("X-API-KEY", tracker.trackerSecret)
            }
            HttpUtils.addUserAgent(request)
            HttpUtils.jsonBody(request, json, true)

            HttpUtils.enqueue2(request, this, tracker)
        } catch (e: Throwable) {
            debug(tracker, "Create $name request failed ${Log.getStackTraceString(e)}", Log.ERROR)
            // The taken batch goes back into the queue only when retries are on; otherwise it is
            // lost.
            synchronized(lock) {
                sending = false
                if (tracker.retryEnabled) {
                    tracker.restoreEvents(tempFile, queue)
                }
            }
            tracker.reportError(e)
        }

        // Save track number
        AppServices.appContext.context?.run {
            // Only reached after a send attempt, because the early returns above leave enqueue
            // before this point.
            try {
                getSharedPreferences("com.cleversolutions.ads.file", Context.MODE_PRIVATE)
                    .edit {
                        putInt("cas_track_number" + tracker.appId, tracker.trackNumber)
                    }
            } catch (e: AssertionError) {
                throw e
            } catch (e: Throwable) {
                ErrorLogger.log(e, StringBuilder("Edit CAS Prefs failed "), AppServices, Log.ERROR)
            }
        }
    }

    override fun onFailure(call: Call, e: IOException) {
        debug(tracker, "Http $name error ${Log.getStackTraceString(e)}", Log.VERBOSE)
        synchronized(lock) {
            sending = false
            if (tracker.retryEnabled) {
                tracker.restoreEvents(tempFile, queue)
            }
        }
        tracker.reportError(e)
    }

    override fun onResponse(call: Call, response: Response) {
        val code = response.code()
        // The body content is not used, so it is closed at once.
        response.body()?.close()
        // A 404 counts as delivered, so that batch is dropped rather than retried.
        if (!response.isSuccessful && code != 404) {
            return onFailure(call, IOException("Code $code"))
        }
        debug(tracker, "Http $name response $code", Log.VERBOSE)
        synchronized(lock) {
            sending = false
            if (tracker.retryEnabled) {
                tracker.clearStorage(tempFile)
            }
        }
        // Starts a new send without a new event when a full batch is already waiting, so a backlog
        // drains one request after another.
        if (queue.isNotEmpty() && queue.size >= tracker.trackerSize) {
            enqueue(null, false)
        }
    }
}
