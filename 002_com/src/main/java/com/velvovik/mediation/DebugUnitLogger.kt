/*
 * Adds level-filtered Logcat output to any DebugUnit, prefixing each message with its logTag.
 */
package com.velvovik.mediation

import android.util.Log
import com.velvovik.internal.services.SdkService

/**
 * Reads SdkService.logLevel on each call, so level changes take effect immediately.
 */
internal fun DebugUnit.isLoggable(logLevel: Int) = logLevel >= SdkService.logLevel

internal fun DebugUnit.log(msg: String, logLevel: Int) {
    if (isLoggable(logLevel))
        Log.println(logLevel, "CAS.AI", "$logTag > $msg")
}
