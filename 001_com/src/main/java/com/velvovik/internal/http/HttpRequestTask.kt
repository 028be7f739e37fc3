/*
 * Runs one HTTP call and passes its outcome to a listener through the CASHandler. A task built
 * from a request builder performs the call when run. It then posts a second task that carries the
 * finished HttpResponse. Running that second task only hands the stored response to the listener.
 * The builder is cleared on the first run, so running the same task again does nothing.
 */
package com.velvovik.internal.http

import com.velvovik.internal.ErrorLogger
import com.velvovik.internal.StringUtils
import com.velvovik.internal.services.AppServices
import com.velvovik.mediation.api.MediationAdFactory
import com.velvovik.mediation.debug
import com.velvovik.sdk.base.CASHandler
import okhttp3.CacheControl
import okhttp3.Request

internal class HttpRequestTask private constructor(
    private var requestBuilder: Request.Builder?,
    private val listener: HttpResponseListener?,
    private val result: HttpResponse?
) : Runnable {

    constructor(listener: HttpResponseListener?, result: HttpResponse?)
            : this(null, listener, result)

    constructor(requestBuilder: Request.Builder, listener: HttpResponseListener?)
            : this(requestBuilder, listener, null)

    override fun run() {
        if (result != null) {
            listener?.onReceiveHttpResponse(result)
        } else {
            performCall()
        }
    }

    private fun performCall() {
        val builder = requestBuilder ?: return
        // Cleared before sending so that a repeated run returns at the line above instead of
        // sending the request twice.
        requestBuilder = null
        builder.header("Accept-Language", "en-US")
        builder.cacheControl(CacheControl.FORCE_NETWORK)
        var request = builder.build()
        // The JSON headers are added only when the built request carries a body, so a request
        // without a body keeps its own defaults.
        if (request.body() != null) {
            val contentBuilder = request.newBuilder()
            contentBuilder.header("Content-Type", "application/json; charset=utf-8")
            contentBuilder.header("Accept", "application/json")
            request = contentBuilder.build()
        }
        if (MediationAdFactory.isDevLogsEnabled) {
            debug(AppServices, "(D) Request: ${request.url()}", 2)
        }
        // Stays 0 if execute throws before a response exists. If reading the body throws
        // afterwards, the error result keeps the real status code.
        var responseCode = 0
        try {
            val response = AppServices.client.newCall(request).execute()
            response.use {
                responseCode = it.code()
                debug(AppServices,
                    "Http response $responseCode from ${request.url().host()}", 2)
                listener?.let { listener ->
                    val data = if (responseCode != 204 && responseCode != 304)
                        it.body()?.bytes() else ByteArray(0)
                    CASHandler.post(HttpRequestTask(listener, HttpResponse(responseCode, data)))
                }
            }
        } catch (e: Throwable) {
            // When there is no listener, the failure is only logged.
            listener?.also {
                CASHandler.post(HttpRequestTask(it, HttpResponse(responseCode, null, e)))
            } ?: ErrorLogger.log(e, StringUtils.ensureEndsWith(
                "Http response error from ${request.url().host()}", ' '
            ), AppServices, 2)
        }
    }
}
