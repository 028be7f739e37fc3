/*
 * Cancellable handle that holds its Runnable only weakly, so a queued job does not keep its work
 * alive. Once it has run or been cancelled, the handle reports itself inactive.
 */
package com.velvovik.internal.threads

import android.os.Handler
import com.velvovik.internal.CallbackRef
import com.velvovik.sdk.base.CASJob
import java.lang.ref.WeakReference

internal class WeakJob(
    work: Runnable,
    handler: JobHandler?
) : CASJob {

    private var handler: Handler? = handler

    override var jobHandler: Handler?
        get() = handler
        set(value) {
            handler = value
        }

    private val jobRef = CallbackRef(WeakReference(work))

    override val isJobActive: Boolean
        get() {
            return jobRef.ref?.get() != null && handler != null
        }

    override fun cancelJob() {
        (jobRef.ref?.get())?.also { work ->
            handler?.removeCallbacks(work)
            jobRef.ref = null
        }
        handler = null
    }

    /**
     * Clearing both references after one run makes isJobActive false, so JobHandler.runJob never
     * reschedules a WeakJob.
     */
    override fun run() {
        jobRef.ref?.get()?.run()
        jobRef.ref = null
        handler = null
    }
}
