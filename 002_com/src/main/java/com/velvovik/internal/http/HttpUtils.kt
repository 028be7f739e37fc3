/*
 * Extension helpers that prepare, send and read OkHttp requests through SdkService's shared
 * client. enqueueRequest and executeRequest apply the same language, charset and force-network
 * settings before building. The first hands the call to a callback; the second blocks and returns
 * the open Response. setJsonBody can gzip the payload, and readResponseBody logs timing and
 * decodes a gzip-encoded body by hand.
 */
package com.velvovik.internal.http

import com.velvovik.internal.ErrorLogger
import com.velvovik.internal.services.SdkService
import com.velvovik.mediation.DebugUnit
import com.velvovik.mediation.DebugUnitLogger
import com.velvovik.mediation.api.MediationAdFactory
import java.io.ByteArrayOutputStream
import java.util.zip.GZIPInputStream
import okhttp3.CacheControl
import okhttp3.Callback
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.Response
import okhttp3.internal.Util

internal fun Request.Builder.addUserAgent(): Request.Builder {
    // No User-Agent header is set when the device info has none.
    SdkService.deviceInfo.userAgent?.let {
        header("User-Agent", it)
    }
    return this
}

internal fun Request.Builder.enqueueRequest(callback: Callback, log: DebugUnit) {
    header("Accept-Language", "en-US")
    header("Accept-Charset", "UTF-8")
    cacheControl(CacheControl.FORCE_NETWORK)
    val request = build()
    if (MediationAdFactory.isDevLogsEnabled()) {
        DebugUnitLogger.log(log, "(D) Request: ${request.url()}", 2)
    }
    SdkService.httpClient.newCall(request).enqueue(callback)
}

/**
 * The caller owns the returned Response and has to close it.
 */
internal fun Request.Builder.executeRequest(log: DebugUnit): Response {
    header("Accept-Language", "en-US")
    header("Accept-Charset", "UTF-8")
    cacheControl(CacheControl.FORCE_NETWORK)
    val request = build()
    if (MediationAdFactory.isDevLogsEnabled()) {
        DebugUnitLogger.log(log, "(D) Request: ${request.url()}", 2)
    }
    return SdkService.httpClient.newCall(request).execute()
}

internal fun Request.Builder.setJsonBody(json: String, withCompression: Boolean) {
    var data = json.toByteArray()
    if (withCompression) {
        try {
            data = data.gzip()
            // The header is set only after compression succeeds. On failure the raw bytes are sent
            // with no Content-Encoding.
            header("Content-Encoding", "gzip")
        } catch (e: Throwable) {
            ErrorLogger.logError(e, StringBuilder("GZip body "), SdkService, 6)
        }
    }
    header("Content-Type", "application/json; charset=utf-8")
    header("Accept", "application/json")
    // The body carries no media type; Content-Type comes from the header set above.
    post(RequestBody.create(null, data))
}

internal fun Response.readResponseBody(): String? {
    val log = SdkService
    // Elapsed time is measured from when the request was sent, and is computed only when the
    // message would be logged.
    if (DebugUnitLogger.isLoggable(log, 2)) {
        DebugUnitLogger.log(
            log,
            "Http response ${code()} from ${request().url().host()} [${System.currentTimeMillis() - sentRequestAtMillis()} ms]",
            2
        )
    }
    val bodyStream = body() ?: return null
    if (header("content-encoding") == "gzip") {
        var bytes = bodyStream.bytes()
        // Bytes without the gzip magic are decoded as they are.
        if (bytes.size >= 2 && bytes[0] == GZIP_MAGIC_FIRST_BYTE && bytes[1] == GZIP_MAGIC_SECOND_BYTE) {
            val writer = ByteArrayOutputStream()
            GZIPInputStream(bytes.inputStream()).use { inputStream ->
                val scratch = ByteArray(1024)
                while (true) {
                    val read = inputStream.read(scratch)
                    if (read <= 0) break
                    writer.write(scratch, 0, read)
                }
            }
            bytes = writer.toByteArray()
        }
        // Uses the Content-Type charset, falling back to UTF-8 when none is declared.
        val charset = bodyStream.contentType()?.charset(Util.UTF_8) ?: Util.UTF_8
        return String(bytes, charset)
    }
    return bodyStream.string()
}

/**
 * GZIP_MAGIC stores the header as a little-endian short, so its low byte comes first in the
 * stream.
 */
private const val GZIP_MAGIC_FIRST_BYTE = (GZIPInputStream.GZIP_MAGIC and 0xFF).toByte()
private const val GZIP_MAGIC_SECOND_BYTE = (GZIPInputStream.GZIP_MAGIC shr 8 and 0xFF).toByte()
