/*
 * Sends one OkHttp request asynchronously and acts as its own callback. run takes the stored
 * builder and enqueues it. onFailure saves a fresh builder from the failed request, then either
 * posts itself after retryDelay and quadruples the delay, or hands itself to the network manager
 * to wait for connectivity. The URL constructor starts at 2000 ms and reports each response that
 * arrives to the tracking callback.
 */
package com.velvovik.internal.http

import android.util.Log
import com.velvovik.internal.addSeparator
import com.velvovik.internal.services.SdkService
import com.velvovik.mediation.DebugUnit
import com.velvovik.mediation.DebugUnitLogger
import com.velvovik.mediation.api.MediationTrackingURLCallback
import com.velvovik.sdk.base.CASHandler
import java.io.IOException
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Request
import okhttp3.Response

internal class HttpCallTask : Runnable, Callback {

    constructor(requestBuilder: Request.Builder?, log: DebugUnit, retryDelay: Int) {
        this.requestBuilder = requestBuilder
        this.log = log
        this.retryDelay = retryDelay
        this.trackingCallback = null
    }

    constructor(requestBuilder: Request.Builder?, log: DebugUnit) {
        this.requestBuilder = requestBuilder
        this.log = log
        this.retryDelay = 0
        this.trackingCallback = null
    }

    constructor(url: String, trackingCallback: MediationTrackingURLCallback?) {
        this.requestBuilder = Request.Builder().url(url).addUserAgent()
        this.log = SdkService
        this.retryDelay = 2000
        this.trackingCallback = trackingCallback
    }

    private var requestBuilder: Request.Builder?
    private val log: DebugUnit
    private var retryDelay: Int
    private val trackingCallback: MediationTrackingURLCallback?

    override fun run() {
        // Clearing the builder makes a second run do nothing unless a retry has stored a new one.
        val requestBuilder = requestBuilder ?: return
        this.requestBuilder = null
        requestBuilder.enqueueRequest(this, log)
    }

    override fun onResponse(call: Call, response: Response) {
        val host = call.request().url()
        DebugUnitLogger.log(log, "Http response ${response.code()} from ${host.host()}", 2)
        response.body()?.close()
        // Called for every response that arrives, whatever its status code.
        trackingCallback?.onTrackingURLSuccess("$host")
    }

    override fun onFailure(call: Call, e: IOException) {
        val url = call.request().url()
        DebugUnitLogger.log(
            log,
            "Http response error from ${url.host()}".addSeparator(' ').append(Log.getStackTraceString(e)).toString(),
            2
        )
        // Retry with growing delay while the delay stays within the limit
        if (retryDelay in 1..150000) {
            // A new builder is needed because run cleared the field, and storing it lets run send
            // again.
            requestBuilder = call.request().newBuilder()
            if (SdkService.networkManager.isOnline()) {
                CASHandler.post(retryDelay, this)
                // Starting from 2000, the posted delays are 2000, 8000, 32000 and 128000. The next
                // value, 512000, fails the range check, so retries stop. A delay of 0 never
                // retries.
                retryDelay *= 4
            } else {
                // Offline waits leave retryDelay unchanged, so they do not count toward the limit.
                SdkService.networkManager.waitForNetwork(this)
            }
        }
    }
}
