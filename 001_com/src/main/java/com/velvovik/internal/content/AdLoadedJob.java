/*
 * Delivers a loaded mediation ad to its ContentAdLoader when a handler runs the job. The loader is
 * held only weakly, so the job does nothing once the loader is gone. A back fill ad keeps the
 * retry count and may schedule a reload, while any other ad resets the count. Errors from the
 * loader's onLoaded are logged, except assertion errors.
 */
package com.velvovik.internal.content;

import android.util.Log;

import com.velvovik.internal.threads.HandlerJob;
import com.velvovik.mediation.DebugUnitKt;
import com.velvovik.mediation.core.MediationAd;

import java.lang.ref.WeakReference;

public final class AdLoadedJob extends HandlerJob {

    public final WeakReference reference;
    public final MediationAd ad;

    public AdLoadedJob(WeakReference reference, MediationAd ad) {
        super();
        this.reference = reference;
        this.ad = ad;
    }

    @Override
    public final void run() {
        // Clearing the handler first makes isJobActive report false while the ad is handed over.
        setJobHandler(null);
        ContentAdLoader loader = (ContentAdLoader) reference.get();
        if (loader != null) {
            MediationAd ad = this.ad;
            loader.loaded = false;
            // A negative CPM marks a back fill ad
            if (ad.getCostPerMille() < 0) {
                if (DebugUnitKt.isDebugLogEnabled(loader, 3)) {
                    DebugUnitKt.debug(loader, ad.getSourceName() + ": Apply back fill ad", 3);
                }
                if (loader.retryEnabled)
                    loader.scheduleReload();
            } else {
                // Only a real ad resets the retry count, so back fill ads keep counting toward the
                // next automatic retry.
                loader.retryCount = 0;
            }
            try {
                loader.onLoaded(ad);
            } catch (AssertionError indexError) {
                throw indexError;
            } catch (Throwable er) {
                DebugUnitKt.debug(loader, "On Ad Loaded " + Log.getStackTraceString(er), 6);
            }
        }
    }
}
