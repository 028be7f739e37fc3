/*
 * Base job that remembers the Handler it was posted to. A stored handler means the job is active,
 * and cancelJob removes its pending callbacks.
 */
package com.velvovik.internal.threads;

import android.os.Handler;

import androidx.annotation.Nullable;

import com.velvovik.sdk.base.CASJob;

public abstract class ThreadJob implements CASJob {

    public Handler jobHandler;

    @Override
    @Nullable
    public final Handler getJobHandler() {
        return jobHandler;
    }

    @Override
    public final void setJobHandler(@Nullable Handler handler) {
        jobHandler = handler;
    }

    @Override
    public final boolean isJobActive() {
        return jobHandler != null;
    }

    @Override
    public final void cancelJob() {
        Handler handler = jobHandler;
        if (handler != null) {
            // Removing callbacks of this job drops only its pending posts, not other work on the
            // handler.
            handler.removeCallbacks(this);
        }
        // Cleared even when no handler was set, so isJobActive is always false after cancelJob.
        jobHandler = null;
    }
}
