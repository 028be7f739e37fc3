/*
 * Retries an ad request after a delay for a handler held only through a weak reference. The
 * handler is looked up when the job runs, so a collected handler makes the job do nothing. A
 * reload is issued only when the handler has automatic reloads enabled.
 */
package com.velvovik.internal.content;

import androidx.annotation.NonNull;

import com.velvovik.internal.services.SdkService;
import com.velvovik.internal.threads.ThreadJob;
import com.velvovik.mediation.DebugUnitLogger;

import java.lang.ref.WeakReference;

public final class DelayedLoad extends ThreadJob {

    public final WeakReference reference;

    public DelayedLoad(@NonNull WeakReference reference) {
        this.reference = reference;
    }

    @Override
    public final void run() {
        // Clear the job handler first so isJobActive reports false once the job has started.
        setJobHandler(null);
        AdLoadHandler adHandler = (AdLoadHandler) reference.get();
        if (adHandler == null) return;

        // When runWhenReady returns true, the job has been passed on and this run stops without
        // requesting.
        if (SdkService.runWhenReady(this)) {
            return;
        }

        if (adHandler.autoReloadEnabled) {
            DebugUnitLogger.log(adHandler, "Automatic request retry #" + adHandler.retryCount, 3);
            // requestType is set before requestAd so the new request sees it.
            adHandler.requestType = 1;
            adHandler.requestAd(adHandler.request.format);
        }
    }
}
