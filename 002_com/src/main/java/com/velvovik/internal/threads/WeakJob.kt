/*
 * Wraps a Runnable through a weak reference, so a scheduled job does not keep the work alive. The
 * job counts as active only while the work is still reachable and a handler is set. Running or
 * cancelling it clears both, so it then reports inactive.
 */
package com.velvovik.internal.threads

import android.os.Handler
import com.velvovik.internal.AdapterHolder
import com.velvovik.sdk.base.CASJob
import java.lang.ref.WeakReference

class WeakJob(
    work: Runnable,
    handler: JobHandler?

) : CASJob, Runnable {

    override var jobHandler: Handler? = handler

    private val holder = AdapterHolder(WeakReference(work))

    override val isJobActive: Boolean
        get() = holder.reference?.get() != null && jobHandler != null

    override fun cancelJob() {
        // Callbacks are removed only if the work is still reachable, but the handler is cleared in
        // either case.
        holder.reference?.get()?.let {
            jobHandler?.removeCallbacks(it)
            holder.reference = null
        }
        jobHandler = null
    }

    override fun run() {
        holder.reference?.get()?.run()
        holder.reference = null
        jobHandler = null
    }
}
