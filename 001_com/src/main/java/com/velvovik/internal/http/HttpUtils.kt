/*
 * Builds and sends HTTP requests through the shared AppServices client and reads their replies.
 * Callers prepare a Request.Builder and may give it a JSON or byte body with setBody, which can
 * gzip it. They then send it either blocking with execute2 or asynchronously with enqueue2. Both
 * send paths force a network fetch and add fixed language and charset headers. readBody turns a
 * Response into text, unzipping it when the server marks it gzip and the bytes really are gzip.
 * The top-level functions forward to the same object methods.
 */
package com.velvovik.internal.http

import com.velvovik.internal.ErrorLogger
import com.velvovik.internal.services.AppServices
import com.velvovik.mediation.DebugUnit
import com.velvovik.mediation.api.MediationAdFactory
import com.velvovik.mediation.debug
import com.velvovik.mediation.isDebugLogEnabled
import okhttp3.CacheControl
import okhttp3.Callback
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.Response
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.util.zip.GZIPInputStream

/**
 * The same calls in the top-level form that the bid requests import.
 */
internal fun execute(builder: Request.Builder, unit: DebugUnit): Response = HttpUtils.execute2(builder, unit)

internal fun Request.Builder.jsonBody(body: String, gzip: Boolean): Request.Builder =
    HttpUtils.jsonBody(this, body, gzip)

internal fun readBody(response: Response): String? = HttpUtils.readBody(response)

internal object HttpUtils {

    // The header is set only when the device user agent is known. Otherwise the builder is
    // returned unchanged.
    fun addUserAgent(builder: Request.Builder): Request.Builder {
        AppServices.deviceInfo.userAgent?.let {
            builder.header("User-Agent", it)
        }
        return builder
    }

    // Blocks the calling thread until the reply arrives. The caller owns the returned Response and
    // must close it, for example by reading it through readBody.
    fun execute2(builder: Request.Builder, unit: DebugUnit): Response {
        builder.header("Accept-Language", "en-US")
        builder.header("Accept-Charset", "UTF-8")
        builder.cacheControl(CacheControl.FORCE_NETWORK)
        val request = builder.build()
        if (MediationAdFactory.isDevLogsEnabled) {
            debug(unit, "(D) Request: ${request.url()}", 2)
        }
        return AppServices.client.newCall(request).execute()
    }

    // Returns at once. OkHttp later calls the callback with either the response or the
    // IOException.
    fun enqueue2(builder: Request.Builder, callback: Callback, unit: DebugUnit) {
        builder.header("Accept-Language", "en-US")
        builder.header("Accept-Charset", "UTF-8")
        builder.cacheControl(CacheControl.FORCE_NETWORK)
        val request = builder.build()
        if (MediationAdFactory.isDevLogsEnabled) {
            debug(unit, "(D) Request: ${request.url()}", 2)
        }
        AppServices.client.newCall(request).enqueue(callback)
    }

    fun jsonBody(builder: Request.Builder, body: String, gzip: Boolean): Request.Builder {
        // Kotlin's toByteArray encodes the string as UTF-8, which matches the declared charset.
        return setBody(builder, body.toByteArray(), gzip, "application/json; charset=utf-8")
    }

    fun setBody(
        builder: Request.Builder,
        body: ByteArray,
        gzip: Boolean,
        contentType: String
    ): Request.Builder {
        var outData = body
        // These headers are set before compression, so they stay in place even when gzip fails.
        builder.header("Content-Type", contentType)
        builder.header("Accept", "application/json")
        if (gzip) {
            try {
                outData = body.gzip()
                // The encoding header is added only after gzip succeeds. A failed compression is
                // logged, and the original bytes are sent without claiming gzip.
                builder.header("Content-Encoding", "gzip")
            } catch (e: AssertionError) {
                throw e
            } catch (e: Throwable) {
                ErrorLogger.log(e, StringBuilder("GZip body "), AppServices, 6)
            }
        }
        // The media type passed here is null, so the Content-Type header set above is what
        // describes the body.
        return builder.post(RequestBody.create(null, outData))
    }

    fun readBody(response: Response): String? {
        val unit = AppServices
        if (isDebugLogEnabled(unit, 2)) {
            debug(unit, "Http response ${response.code()} from ${response.request().url().host()} "
                    + "[${System.currentTimeMillis() - response.sentRequestAtMillis()} ms]", 2)
        }
        val body = response.body() ?: return null
        // Only the exact lowercase value "gzip" takes this branch. Any other value is read
        // directly by body.string().
        return if (response.header("content-encoding") == "gzip") {
            val bytes = body.bytes()
            // Decompress only when the data starts with the gzip magic bytes
            val decompressedBytes = if (
                bytes.size >= 2 && bytes[0] == 31.toByte() && bytes[1] == (-117).toByte()
            ) {
                val byteArrayOutputStream = ByteArrayOutputStream()
                GZIPInputStream(ByteArrayInputStream(bytes)).use {
                    val buffer = ByteArray(1024)
                    var len: Int
                    // read returns -1 at the end of the stream, which ends the loop. Each chunk of
                    // up to 1024 bytes is appended to the output.
                    while (it.read(buffer).also { len = it } > 0) {
                        byteArrayOutputStream.write(buffer, 0, len)
                    }
                }
                byteArrayOutputStream.toByteArray()
            } else {
                bytes
            }
            // The charset comes from the reply's Content-Type and falls back to UTF-8.
            String(decompressedBytes, body.contentType()?.charset(Charsets.UTF_8) ?: Charsets.UTF_8)
        } else body.string()
    }
}
