/*
 * Runs Runnables on one Looper's thread, either inline, as a plain post, or as a delayed message
 * that stores its delay so that a still-active CASJob can repeat. postJob picks the path.
 * dispatchMessage hands each message's callback to runJob. runJob runs it, reposts it with the
 * same delay while the job stays active, and logs any Throwable instead of letting it reach the
 * looper.
 */
package com.velvovik.internal.threads

import android.os.Handler
import android.os.Looper
import android.os.Message
import android.os.SystemClock
import android.util.Log
import com.velvovik.internal.services.SdkService
import com.velvovik.mediation.DebugUnitLogger
import com.velvovik.sdk.base.CASHandler
import com.velvovik.sdk.base.CASJob

class JobHandler(
    looper: Looper
) : Handler(looper) {

    fun postJob(delay: Int, action: Runnable): CASJob? {
        // Delays under 50 ms are not tracked and return null. A delay below 1 on this handler's
        // own thread runs inline, and anything else is posted, so delay 0 from another thread
        // becomes a plain post.
        if (delay < 50) {
            if (delay < 1 && looper == Looper.myLooper()) {
                runJob(0, action)
            } else {
                post(action)
            }
            return null
        }
        // A CASJob is bound to this handler, and any other Runnable is wrapped in a WeakJob for
        // the caller. The message itself still carries the original action.
        val job = (action as? CASJob)?.apply {
            jobHandler = this@JobHandler
        } ?: WeakJob(action, this@JobHandler)
        val msg = Message.obtain(this@JobHandler, action)
        // The delay is kept in arg1 so that repeating jobs can be rescheduled
        msg.arg1 = delay
        try {
            return if (sendMessageAtTime(msg, SystemClock.uptimeMillis() + delay)) {
                job
            } else {
                DebugUnitLogger.log(
                    SdkService.instance,
                    "Send job failed. See warnings for information",
                    Log.ERROR
                )
                null
            }
        } catch (e: IllegalStateException) {
            DebugUnitLogger.log(
                SdkService.instance,
                "Send job failed " + Log.getStackTraceString(e),
                Log.ERROR
            )
            return null
        }
    }

    override fun dispatchMessage(msg: Message) {
        val action = msg.callback
        if (action != null) {
            runJob(msg.arg1, action)
            return
        }
    }

    @Suppress("SameParameterValue")
    fun runJob(repeat: Int, job: Runnable) {
        try {
            job.run()
            // Only delays above 40 repeat. Plain posts and inline runs pass 0, so they run once,
            // while a CASJob posted with 100 reruns every 100 ms until isJobActive turns false.
            if (repeat > 40 && (job as? CASJob)?.isJobActive == true) {
                postJob(repeat, job)
            }
        } catch (e: Throwable) {
            SdkService.logException(e, if (CASHandler.isMainThread()) "UI" else "BG")
        }
    }
}
