/*
 * Compresses a byte array to gzip in memory; closing the stream through use writes the trailer
 * first.
 */
package com.velvovik.internal.http

import java.io.ByteArrayOutputStream
import java.util.zip.GZIPOutputStream

internal fun ByteArray.gzip(): ByteArray {
    val outputStream = ByteArrayOutputStream(size)
    GZIPOutputStream(outputStream).use { zipout ->
        zipout.write(this)
    }
    return outputStream.toByteArray()
}
