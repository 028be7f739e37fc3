/*
 * Delivers a loaded MediationAd to a weakly referenced AdLoadHandler. It clears the handler's
 * loading flag and, for a back fill ad, schedules a reload when automatic reloads are on; for
 * other ads it resets the retry count. It then calls onAdLoaded2 and logs, rather than rethrows,
 * anything that call throws.
 */
package com.velvovik.internal.content;

import android.util.Log;

import androidx.annotation.NonNull;

import com.velvovik.internal.threads.ThreadJob;
import com.velvovik.mediation.DebugUnitLogger;
import com.velvovik.mediation.core.MediationAd;

import java.lang.ref.WeakReference;

public final class LoadedCallbackTask extends ThreadJob {

    public final WeakReference reference;
    public final MediationAd ad;

    public LoadedCallbackTask(@NonNull WeakReference reference, @NonNull MediationAd ad) {
        this.reference = reference;
        this.ad = ad;
    }

    @Override
    public final void run() {
        setJobHandler(null);
        AdLoadHandler adHandler = (AdLoadHandler) reference.get();
        if (adHandler == null) return;

        MediationAd ad = this.ad;

        // Cleared before the callback so the handler is no longer marked as loading even if
        // onAdLoaded2 throws.
        adHandler.loading = false;

        // A negative cost marks a back fill ad
        if (ad.getCostPerMille() < 0.0) {
            if (DebugUnitLogger.isLoggable(adHandler, 3)) {
                DebugUnitLogger.log(adHandler, ad.getSourceName() + ": Apply back fill ad", 3);
            }
            if (adHandler.autoReloadEnabled) {
                adHandler.scheduleReload();
            }
        } else {
            // A cost of exactly 0.0 is not below zero, so it also takes this branch and resets the
            // retry count.
            adHandler.retryCount = 0;
        }

        // Catching Throwable keeps a failing listener from escaping run; the stack trace is logged
        // at level 6.
        try {
            adHandler.onAdLoaded2(ad);
        } catch (Throwable e) {
            DebugUnitLogger.log(adHandler, "On Ad Loaded " + Log.getStackTraceString(e), 6);
        }
    }
}
