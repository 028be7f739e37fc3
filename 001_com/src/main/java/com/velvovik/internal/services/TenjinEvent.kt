/*
 * Builds one JSON event record step by step and hands it to a tracker route when run. The
 * constructor starts the record and writes the event name and number. The append methods then add
 * ad format, source, unit and price fields. run() adds a UTC timestamp, writes the closing brace
 * and enqueues the finished string on route. Any append calls must come before run(), because
 * run() ends the record.
 */
package com.velvovik.internal.services

import android.util.Log
import com.velvovik.internal.JsonWriter
import com.velvovik.internal.content.AdInfo
import com.velvovik.internal.content.AdLoadRequest
import com.velvovik.mediation.debug
import com.velvovik.sdk.AdFormat
import java.util.Calendar
import java.util.TimeZone
import kotlin.math.roundToInt

internal class TenjinEvent(
    @JvmField val owner: TrackingService,
    @JvmField val route: TrackerRoute,
    event: Int,
    eventNum: Int
) : Runnable {

    @JvmField
    val builder = JsonWriter()

    /**
     * Returns the same builder, so anything written through writer ends up in this record.
     */
    val writer: JsonWriter
        get() = builder

    init {
        builder.write(3, "{")
        // Codes 12 to 16 and any other unlisted value map to "wrong", so an unexpected code still
        // produces a record instead of failing.
        builder.keyValue("event_name", when (event) {
            0 -> "load"
            1 -> "load_fail"
            2 -> "loaded"
            3 -> "impression"
            4 -> "click"
            5 -> "reward"
            6 -> "start"
            7 -> "show"
            8 -> "show_fail"
            9 -> "showed"
            10 -> "purchase"
            11 -> "attribution"
            17 -> "source_load"
            18 -> "source_fill"
            19 -> "source_win"
            20 -> "source_loss"
            else -> "wrong"
        })
        builder.keyValue("event_num", eventNum)
    }

    fun appendFormat(format: AdFormat) {
        // Any unlisted format value returns early, and the record then has no "format" key at all.
        val value = when (format.value) {
            0 -> "B"
            1 -> "I"
            2 -> "R"
            3 -> "O"
            4 -> "N"
            5 -> "M"
            6 -> "IB"
            else -> return
        }
        builder.keyValue("format", value)
    }

    fun appendImpression(data: AdInfo, bid: Double?) {
        appendFormat(data.format)

        // Ad Source ID
        builder.keyValue("source_id", data.sourceId)

        // Unit Label
        data.unitLabel?.let {
            builder.keyValue("label", it)
        }

        // The unit id is written under "handler" and the source unit id under "unit_id".
        data.unitId?.let {
            builder.keyValue("handler", it)
        }
        data.sourceUnitId?.let {
            builder.keyValue("unit_id", it)
        }

        // Cost, scaled by 1000
        if (bid != null) {
            builder.keyValue("revenue", (data.revenue * 1000).roundToInt())
            builder.keyValue("cost", (bid * 1000).roundToInt())
        } else {
            builder.keyValue("cost", (data.revenue * 1000).roundToInt())
        }
        // Any precision code outside 0 to 3 is written as "?".
        builder.keyValue("precision", when (data.revenuePrecision) {
            0 -> "U"
            1 -> "P"
            2 -> "F"
            3 -> "E"
            else -> "?"
        })

        data.creativeId?.let {
            builder.keyValue("creative_id", it)
        }
        data.placement?.let {
            builder.keyValue("placement", it)
        }
    }

    fun appendRequest(request: AdLoadRequest) {
        appendFormat(request.format)
        // A request with no mediation source is reported with source_id 0.
        val sourceId = request.mediationData?.source?.id ?: 0
        builder.keyValue("source_id", sourceId)
        builder.keyValue("label", request.unitLabel)
        request.unitId?.let {
            builder.keyValue("unit_id", it)
        }
        builder.keyValue("cost", (request.floor * 1000).roundToInt())
        // Requests always use the fixed handler "cas", whereas impressions put the unit id under
        // "handler".
        builder.keyValue("handler", "cas")
    }

    override fun run() {
        // If the calendar lookup fails with anything other than AssertionError, the error is
        // logged and the time is written as 0.
        val timeMillis = try {
            Calendar.getInstance(TimeZone.getTimeZone("UTC")).timeInMillis
        } catch (e: AssertionError) {
            throw e
        } catch (e: Throwable) {
            owner.debug("time failed ${Log.getStackTraceString(e)}", Log.ERROR)
            null
        }
        builder.keyValue("time", timeMillis ?: 0L)
        builder.forceComma(3, 5, "}")
        route.enqueue(builder.buffer.toString(), false)
    }

    /**
     * Before run() this returns the record without its time or closing brace.
     */
    override fun toString(): String {
        return builder.buffer.toString()
    }

}
