package com.velvovik.internal.threads

import android.os.Looper
import com.velvovik.internal.consent.ConsentTask
import com.velvovik.internal.services.AppServices
import com.velvovik.sdk.base.CASHandler

internal abstract class HandlerRunnable : Runnable {

    val handler = CASHandler.mainHandler

    // Delivers the result on the handler's thread, reposting itself when called from another thread
    final override fun run() {
        // On the handler's looper the result is dispatched directly; elsewhere the task's context
        // is applied to the services and the task reposted here.
        if (handler.looper === Looper.myLooper()) {
            // Subclasses are expected to be ConsentTask; any other type throws ClassCastException
            // here.
            val task = this as ConsentTask
            AppServices.consent.dispatch(task.flow, task.privacyOptional, task.isRetry)
        } else {
            AppServices.applyContext((this as ConsentTask).context)
            handler.post(this)
        }
    }
}
