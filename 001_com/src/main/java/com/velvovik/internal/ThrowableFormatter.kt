/*
 * Appends the stack trace of a throwable to a message builder and returns the result as a string.
 */
package com.velvovik.internal

import android.util.Log

/**
 * Appends the stack trace of a throwable to a message that is already started.
 */
object ThrowableFormatter {

    /**
     * Returns the builder text followed by the stack trace, for example ": java.lang.Exception...".
     */
    @JvmStatic
    fun format(error: Throwable, message: StringBuilder): String {
        // The caller's builder is changed in place as well as being read for the result.
        return message.append(Log.getStackTraceString(error)).toString()
    }
}
