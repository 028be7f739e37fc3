/*
 * Runs consent handling on the main thread. When called on the main looper, it passes the task's
 * consent, policy and listener to the GDPR state. When called elsewhere, it first applies the
 * task's context and then reposts itself to the main handler. Every subclass must also be a
 * ConsentTask, or the casts throw ClassCastException.
 */
package com.velvovik.internal.threads

import android.os.Handler
import android.os.Looper
import com.velvovik.internal.consent.ConsentTask
import com.velvovik.internal.services.SdkService
import com.velvovik.sdk.base.CASHandler

abstract class MainHandlerRunnable
    : Runnable {

    private val handler: Handler = CASHandler.mainHandler

    final override fun run() {
        if (handler.looper == Looper.myLooper()) {
            this as ConsentTask
            SdkService.gdprState
                .handleConsent(this.consent, this.policy, this.listener)
        } else {
            SdkService.instance.applyContext((this as ConsentTask).context)
            handler.post(this)
        }
    }
}
