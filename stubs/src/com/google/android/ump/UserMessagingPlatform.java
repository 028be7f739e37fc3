// Stand-in for Google's User Messaging Platform (com.google.android.ump, served by no registry):
// the entry that hands out the consent information and loads the consent form.
package com.google.android.ump;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

/**
 * Keeps one ConsentInformation for the process, built from the application context.
 */
public final class UserMessagingPlatform {
    public interface OnConsentFormLoadSuccessListener {
        void onConsentFormLoadSuccess(ConsentForm form);
    }

    public interface OnConsentFormLoadFailureListener {
        void onConsentFormLoadFailure(FormError error);
    }

    private static ConsentInformation information;

    private UserMessagingPlatform() {
    }

    public static synchronized ConsentInformation getConsentInformation(Context context) {
        if (information == null) {
            information = new ConsentInformation(context.getApplicationContext());
        }
        return information;
    }

    public static void loadConsentForm(Context context, OnConsentFormLoadSuccessListener onSuccess,
                                       OnConsentFormLoadFailureListener onFailure) {
        ConsentInformation info = getConsentInformation(context);
        // Unlike the real platform, which downloads the form, this stub only checks
        // isConsentFormAvailable.
        new Handler(Looper.getMainLooper()).post(() -> {
            if (info.isConsentFormAvailable()) {
                onSuccess.onConsentFormLoadSuccess(new ConsentForm(info));
            } else {
                onFailure.onConsentFormLoadFailure(new FormError(1, "No available form"));
            }
        });
    }
}
