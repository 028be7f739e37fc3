/*
 * Retries a call exactly once when it fails with one of several dropped-connection errors. A
 * failure on the retry, or any other error, is thrown to the caller.
 */
package com.velvovik.internal.http

import okhttp3.Interceptor
import okhttp3.Response
import okhttp3.internal.http2.ConnectionShutdownException
import okhttp3.internal.http2.StreamResetException
import java.io.EOFException
import java.net.SocketException
import javax.net.ssl.SSLException

internal class RetryInterceptor : Interceptor {

    override fun intercept(chain: Interceptor.Chain): Response {
        val request = chain.request()
        try {
            return chain.proceed(request)
        } catch (e: Throwable) {
            // Repeat the call once when the connection was dropped
            if (e is EOFException
                || e.cause is EOFException || e is SocketException
                && e.message?.contains("Connection reset") == true
                || e is StreamResetException
                && e.message?.contains("REFUSED_STREAM") == true
                || e is ConnectionShutdownException
                || e is SSLException
                && e.message?.contains("Connection reset by peer") == true) {
                return chain.proceed(request)
            }
            throw e
        }
    }
}
