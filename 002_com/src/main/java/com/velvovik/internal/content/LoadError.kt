/*
 * Builds an AdError with code 0 that carries a throwable, and its string form adds the cause's
 * stack trace.
 */
package com.velvovik.internal.content

import android.util.Log
import com.cleversolutions.ads.AdError

class AdErrorWithCause(title: String, val cause: Throwable): AdError(0, title) {

    override fun toString(): String {
        return "$message\nCause: ${Log.getStackTraceString(cause)}"
    }
}
