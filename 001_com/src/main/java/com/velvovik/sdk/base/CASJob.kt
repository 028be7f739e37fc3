package com.velvovik.sdk.base

import android.os.Handler

/**
 * A runnable scheduled on a handler by [CASHandler]. While [jobHandler] is set the job counts as
 * scheduled; a job posted with a delay repeats with that delay for as long as [isJobActive] stays
 * true.
 */
interface CASJob : Runnable {
    /**
     * The handler the job is posted to, or null when it is not scheduled.
     */
    var jobHandler: Handler?

    val isJobActive: Boolean

    /**
     * Removes the pending posts of this job and marks it inactive.
     */
    fun cancelJob()
}
