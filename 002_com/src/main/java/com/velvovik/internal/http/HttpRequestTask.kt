/*
 * Runs an HTTP request synchronously and delivers the outcome through a second instance of itself
 * posted to CASHandler. The builder constructor makes a worker: it sets headers, blocks on the
 * call, and wraps the status code and body, or the thrown error, in an HttpResult. The result
 * constructor makes a carrier whose run only passes that result to the listener. Without a
 * listener, responses are just logged and errors go to ErrorLogger.
 */
package com.velvovik.internal.http

import com.velvovik.internal.ErrorLogger
import com.velvovik.internal.addSeparator
import com.velvovik.internal.services.SdkService
import com.velvovik.mediation.DebugUnitLogger
import com.velvovik.mediation.api.MediationAdFactory
import com.velvovik.sdk.base.CASHandler
import java.net.HttpURLConnection.HTTP_NOT_MODIFIED
import java.net.HttpURLConnection.HTTP_NO_CONTENT
import okhttp3.CacheControl
import okhttp3.Request

internal class HttpRequestTask : Runnable {

    constructor(listener: HttpListener?, response: HttpResult?) {
        this.requestBuilder = null
        this.listener = listener
        this.response = response
    }

    constructor(requestBuilder: Request.Builder, listener: HttpListener?) {
        this.requestBuilder = requestBuilder
        this.listener = listener
        this.response = null
    }

    private var requestBuilder: Request.Builder?
    private val listener: HttpListener?
    private val response: HttpResult?

    override fun run() {
        val response = response
        // A stored result means delivery only and never a network call.
        if (response != null) {
            listener?.onReceiveHttpResponse(response)
            return
        }
        val requestBuilder = requestBuilder ?: return
        // Nulling the builder makes a repeated run a no-op.
        this.requestBuilder = null

        requestBuilder.header("Accept-Language", "en-US")
        requestBuilder.cacheControl(CacheControl.FORCE_NETWORK)
        var request = requestBuilder.build()
        // JSON headers are added only when the request has a body.
        if (request.body() != null) {
            request = request.newBuilder()
                .header("Content-Type", "application/json; charset=utf-8")
                .header("Accept", "application/json")
                .build()
        }
        if (MediationAdFactory.isDevLogsEnabled()) {
            DebugUnitLogger.log(SdkService, "(D) Request: ${request.url()}", 2)
        }

        // Stays 0 if execute throws before a response arrives, so an error result with code 0
        // means no status was received.
        var statusCode = 0
        try {
            SdkService.httpClient.newCall(request).execute().use { response ->
                statusCode = response.code()

                DebugUnitLogger.log(SdkService, "Http response $statusCode from ${request.url().host()}", 2)

                val listener = listener
                if (listener != null) {
                    // 204 and 304 responses yield an empty array without reading the body. Other
                    // codes read the body, which may be null.
                    val data = if (statusCode == HTTP_NO_CONTENT || statusCode == HTTP_NOT_MODIFIED) {
                        ByteArray(0)
                    } else {
                        response.body()?.bytes()
                    }
                    CASHandler.post(HttpRequestTask(listener, HttpResult(statusCode, data)))
                }
            }
        } catch (e: Throwable) {
            val listener = listener
            if (listener != null) {
                // This also covers failures while reading the body, in which case statusCode
                // already holds the server's code.
                CASHandler.post(HttpRequestTask(listener, HttpResult(statusCode, null, e)))
            } else {
                ErrorLogger.logError(
                    e,
                    "Http response error from ${request.url().host()}".addSeparator(' '),
                    SdkService,
                    2
                )
            }
        }
    }
}
