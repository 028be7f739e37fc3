/*
 * Base for jobs posted to an Android Handler. The stored handler marks the job as active, and
 * cancelJob removes pending callbacks and clears it.
 */
package com.velvovik.internal.threads;

import android.os.Handler;

import com.velvovik.sdk.base.CASJob;

public abstract class HandlerJob implements CASJob {
    public Handler jobHandler;

    @Override
    public final Handler getJobHandler() {
        return jobHandler;
    }

    @Override
    public final void setJobHandler(Handler jobHandler) {
        this.jobHandler = jobHandler;
    }

    @Override
    public final boolean isJobActive() {
        return jobHandler != null;
    }

    @Override
    public final void cancelJob() {
        // With no handler there is nothing queued to remove, so cancelling an inactive job is
        // harmless.
        if (jobHandler != null) {
            jobHandler.removeCallbacks(this);
        }
        jobHandler = null;
    }
}
