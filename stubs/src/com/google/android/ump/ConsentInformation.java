// Stand-in for Google's User Messaging Platform (com.google.android.ump, served by no registry).
// Consent is required only in the EEA; with no region service here, the region is the debug
// geography of the request (EEA or not), and a user's answer is kept in the app's preferences.
package com.google.android.ump;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

public class ConsentInformation {
    public static class ConsentStatus {
        public static final int UNKNOWN = 0;
        public static final int NOT_REQUIRED = 1;
        public static final int REQUIRED = 2;
        public static final int OBTAINED = 3;
    }

    public static class PrivacyOptionsRequirementStatus {
        public static final int UNKNOWN = 0;
        public static final int NOT_REQUIRED = 1;
        public static final int REQUIRED = 2;
    }

    public interface OnConsentInfoUpdateSuccessListener {
        void onConsentInfoUpdateSuccess();
    }

    public interface OnConsentInfoUpdateFailureListener {
        void onConsentInfoUpdateFailure(FormError error);
    }

    private static final String PREFS = "ump_stand_in";
    private final SharedPreferences prefs;
    private boolean inEea;

    ConsentInformation(Context context) {
        prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    public void requestConsentInfoUpdate(Activity activity, ConsentRequestParameters params,
                                         OnConsentInfoUpdateSuccessListener onSuccess,
                                         OnConsentInfoUpdateFailureListener onFailure) {
        Handler main = new Handler(Looper.getMainLooper());
        if (activity == null || activity.isDestroyed()) {
            main.post(() -> onFailure.onConsentInfoUpdateFailure(new FormError(3, "Activity is destroyed.")));
            return;
        }
        ConsentDebugSettings debug = params.debugSettings;
        // The region comes only from the debug settings, on any device, and testDeviceHashedIds is
        // never consulted; UMP determines the region itself and applies the debug geography only
        // on test devices.
        inEea = debug != null
                && debug.debugGeography == ConsentDebugSettings.DebugGeography.DEBUG_GEOGRAPHY_EEA;
        if (debug != null && debug.forceTesting) {
            prefs.edit().remove("obtained").apply();
        }
        main.post(onSuccess::onConsentInfoUpdateSuccess);
    }

    public int getConsentStatus() {
        if (!inEea) return ConsentStatus.NOT_REQUIRED;
        return prefs.getBoolean("obtained", false) ? ConsentStatus.OBTAINED : ConsentStatus.REQUIRED;
    }

    public int getPrivacyOptionsRequirementStatus() {
        return inEea ? PrivacyOptionsRequirementStatus.REQUIRED : PrivacyOptionsRequirementStatus.NOT_REQUIRED;
    }

    public boolean isConsentFormAvailable() {
        return inEea;
    }

    void setObtained() {
        prefs.edit().putBoolean("obtained", true).apply();
    }
}
