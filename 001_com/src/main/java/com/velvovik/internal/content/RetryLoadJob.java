/*
 * Handler job that retries an ad request on a ContentAdLoader it reaches through a weak reference.
 */
package com.velvovik.internal.content;

import com.velvovik.internal.services.AppServices;
import com.velvovik.internal.threads.HandlerJob;
import com.velvovik.mediation.DebugUnitKt;

import java.lang.ref.WeakReference;

public final class RetryLoadJob extends HandlerJob {

    public final WeakReference reference;

    public RetryLoadJob(WeakReference reference) {
        super();
        this.reference = reference;
    }

    @Override
    public final void run() {
        setJobHandler(null);
        ContentAdLoader loader = (ContentAdLoader) reference.get();
        // The retry runs only while the loader still exists, AppServices does not report this job
        // as stale, and retries are still enabled on the loader.
        if (loader != null && !AppServices.isJobStale(this)
                && loader.retryEnabled) {
            DebugUnitKt.debug(loader, "Automatic request retry #" + loader.retryCount, 3);
            loader.loadMode = 1;
            ContentAdLoader.loadNow(loader);
        }
    }
}
