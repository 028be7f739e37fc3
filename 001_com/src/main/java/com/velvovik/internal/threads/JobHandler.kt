/*
 * Runs Runnables on its looper and returns a cancellable handle only for delays of 50 ms or more.
 * Active CASJob instances repeat at their original delay, and errors thrown by a job are reported
 * rather than propagated.
 */
package com.velvovik.internal.threads

import android.os.Handler
import android.os.Looper
import android.os.Message
import android.os.SystemClock
import android.util.Log
import com.velvovik.internal.services.AppServices
import com.velvovik.mediation.debug
import com.velvovik.sdk.base.CASHandler
import com.velvovik.sdk.base.CASJob

internal class JobHandler(looper: Looper) : Handler(looper) {

    fun scheduleJob(delay: Int, action: Runnable): CASJob? {
        // Short delays get no handle. A delay below 1 on this looper runs inline; any other short
        // delay is simply posted.
        if (delay < 50) {
            if (delay < 1 && looper === Looper.myLooper()) {
                runJob(0, action)
            } else {
                post(action)
            }
            return null
        }
        val job = if (action is CASJob) {
            action.jobHandler = this
            action
        } else {
            WeakJob(action, this)
        }
        // The message holds the original action as its callback and the delay in arg1, which
        // dispatchMessage reads back as the repeat interval.
        val message = Message.obtain(this, action)
        message.arg1 = delay
        try {
            if (sendMessageAtTime(message, SystemClock.uptimeMillis() + delay)) {
                return job
            } else {
                AppServices.debug("Send job failed. See warnings for information", 6)
            }
        } catch (e: IllegalStateException) {
            AppServices.debug("Send job failed ${Log.getStackTraceString(e)}", 6)
        }
        return null
    }

    override fun dispatchMessage(msg: Message) {
        val repeat = msg.arg1
        (msg.callback)?.also {
            runJob(repeat, it)
        }
    }

    fun runJob(delay: Int, action: Runnable) {
        try {
            action.run()
            // Inline and posted runs carry 0 and run once. A CASJob scheduled with 1000 runs again
            // every 1000 ms until isJobActive turns false.
            if (delay > 40 && action is CASJob && action.isJobActive) {
                scheduleJob(delay, action)
            }
        } catch (e: Throwable) {
            AppServices.reportException(e, if (CASHandler.isMainThread()) "UI" else "BG")
        }
    }
}
