// Stand-in for Google's User Messaging Platform (com.google.android.ump, served by no registry):
// a plain dialog that asks for consent and reports its dismissal.
package com.google.android.ump;

import android.app.Activity;
import android.app.AlertDialog;

public class ConsentForm {
    public interface OnConsentFormDismissedListener {
        void onConsentFormDismissed(FormError error);
    }

    private final ConsentInformation information;

    ConsentForm(ConsentInformation information) {
        this.information = information;
    }

    public void show(Activity activity, OnConsentFormDismissedListener listener) {
        if (activity.isFinishing() || activity.isDestroyed()) {
            listener.onConsentFormDismissed(new FormError(3, "Activity is destroyed."));
            return;
        }
        // An AlertDialog replaces UMP's web form, and an answer writes none of the IABTCF
        // preference keys that UMP's TCF messages write.
        new AlertDialog.Builder(activity)
                .setTitle("Consent")
                .setMessage("This app asks for your consent to use your data for ads.")
                .setPositiveButton("Consent", (dialog, which) -> information.setObtained())
                .setNegativeButton("Do not consent", (dialog, which) -> information.setObtained())
                .setOnDismissListener(dialog -> listener.onConsentFormDismissed(null))
                .show();
    }
}
