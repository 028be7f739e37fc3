/*
 * Sends a throwable's stack trace, appended to a caller's message, to a DebugUnit's debug output
 * at a given level. The level is checked first, so the trace is formatted only when it will be
 * printed.
 */
package com.velvovik.internal

import com.velvovik.mediation.DebugUnit
import com.velvovik.mediation.debug
import com.velvovik.mediation.isDebugLogEnabled

/**
 * Logs a caught throwable through the DebugUnit. The message comes as a started StringBuilder,
 * for example StringBuilder("Open url failed "), and the stack trace is appended to it only when
 * the level is enabled.
 */
object ErrorLogger {

    @JvmStatic
    fun log(error: Throwable, message: StringBuilder, unit: DebugUnit, level: Int) {
        if (unit.isDebugLogEnabled(level)) {
            unit.debug(ThrowableFormatter.format(error, message), level)
        }
    }

    /**
     * Same call as log, under another name.
     */
    @JvmStatic
    fun logError(error: Throwable, message: StringBuilder, unit: DebugUnit, level: Int) =
        log(error, message, unit, level)
}
