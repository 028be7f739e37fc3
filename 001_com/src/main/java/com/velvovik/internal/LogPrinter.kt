/*
 * Writes one logcat line at the given android.util.Log priority and tag, with the message and the
 * detail simply joined.
 */
package com.velvovik.internal

import android.util.Log

/**
 * Prints to logcat without a DebugUnit, for screens that run outside the services.
 */
object LogPrinter {

    /**
     * The detail is written straight after the message, so it carries its own separator.
     */
    @JvmStatic
    fun print(message: String, detail: String, level: Int, tag: String) {
        Log.println(level, tag, message + detail)
    }
}
