/*
 * Fires a tracking request asynchronously and retries it when it fails. run sends the stored
 * builder through HttpUtils.enqueue2, with this object as the callback, and then clears the
 * builder. onFailure rebuilds the builder from the failed call and schedules the same object
 * again. onResponse reports success to the optional tracking callback.
 */
package com.velvovik.internal.http

import android.util.Log
import com.velvovik.internal.StringUtils
import com.velvovik.internal.services.AppServices
import com.velvovik.mediation.DebugUnit
import com.velvovik.mediation.api.MediationTrackingURLCallback
import com.velvovik.mediation.debug
import com.velvovik.sdk.base.CASHandler
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Request
import okhttp3.Response
import java.io.IOException

internal class TrackingCallRequest private constructor(
    private var requestBuilder: Request.Builder?,
    private val logger: DebugUnit,
    private var retryDelay: Int,
    private val trackingCallback: MediationTrackingURLCallback?
) : Runnable, Callback {

    constructor(requestBuilder: Request.Builder?, logger: DebugUnit, retryDelay: Int) : this(
        requestBuilder,
        logger,
        retryDelay,
        null
    )

    /**
     * Uses the device user agent, AppServices for logging, and a first retry delay of 2000.
     */
    constructor(url: String, trackingCallback: MediationTrackingURLCallback?) : this(
        HttpUtils.addUserAgent(Request.Builder().url(url)),
        AppServices,
        2000,
        trackingCallback
    )

    override fun run() {
        // The builder is empty after a send until onFailure restores it, so any runs in between do
        // nothing.
        val builder = requestBuilder ?: return
        requestBuilder = null
        HttpUtils.enqueue2(builder, this, logger)
    }

    override fun onResponse(call: Call, response: Response) {
        val url = call.request().url()
        debug(logger, "Http response ${response.code()} from ${url.host()}", 2)
        // Any status code that reaches this method counts as success. The body is only closed,
        // never read.
        response.body()?.close()
        trackingCallback?.onTrackingURLSuccess(url.toString())
    }

    override fun onFailure(call: Call, e: IOException) {
        val url = call.request().url()
        debug(
            logger,
            StringUtils.ensureEndsWith("Http response error from ${url.host()}", ' ')
                .append(Log.getStackTraceString(e)).toString(),
            2
        )
        // Retry the request with a growing delay while the delay stays within the limit
        if (retryDelay in 1..150_000) {
            // Starting from 2000, the delays go 2000, 8000, 32000 and 128000. The next value,
            // 512000, is over the limit, so a fifth failure stops retrying. A delay of 0 or less
            // never retries.
            requestBuilder = call.request().newBuilder()
            if (AppServices.DebugFlags.isRetryAllowed()) {
                CASHandler.post(retryDelay, this)
                retryDelay *= 4
            } else {
                // On this path the delay is not multiplied.
                AppServices.DebugFlags.enqueue(this)
            }
        }
    }
}
