/*
 * Drives Google UMP consent. prepare() requests a consent info update with this object as both
 * callbacks. On success, show() either finishes early from the status or shows a form, loading it
 * first when none is cached. Dismissal and every FormError end in complete() or
 * fallbackToSimpleGdpr. updateInProgress blocks duplicate requests, and consentForm keeps a loaded
 * form until an activity is available.
 */
package com.velvovik.internal.consent

import android.content.Context
import android.util.Log
import com.velvovik.internal.services.SdkService
import com.velvovik.mediation.log
import com.cleversolutions.ads.android.CAS
import com.google.android.ump.ConsentDebugSettings
import com.google.android.ump.ConsentForm
import com.google.android.ump.ConsentInformation
import com.google.android.ump.ConsentRequestParameters
import com.google.android.ump.FormError
import com.google.android.ump.UserMessagingPlatform

class UmpConsentPlatform(context: Context) : ConsentPlatform(),
    UserMessagingPlatform.OnConsentFormLoadSuccessListener,
    UserMessagingPlatform.OnConsentFormLoadFailureListener,
    ConsentInformation.OnConsentInfoUpdateFailureListener,
    ConsentInformation.OnConsentInfoUpdateSuccessListener,
    ConsentForm.OnConsentFormDismissedListener {

    val consentInformation: ConsentInformation = UserMessagingPlatform.getConsentInformation(context)

    var consentForm: ConsentForm? = null
    var updateInProgress = false

    override fun prepare() {
        // The flag is set before the request and cleared in both update callbacks, so overlapping
        // prepare() calls are dropped.
        if (updateInProgress) return // Already in progress

        val activity = findActivity() ?: return
        SdkService.gdprState.log("Request Consent info update", Log.VERBOSE)
        val requestBuilder = ConsentRequestParameters.Builder()
            .setTagForUnderAgeOfConsent(
                SdkService.privacyStore.ageStatus == 1
            )
        // Debug settings are built only when forceTesting is set or test device IDs exist.
        // debugGeography is passed through unchanged.
        val testDeviceIDs = CAS.settings.testDeviceIDs
        if (forceTesting || testDeviceIDs.isNotEmpty()) {
            val settingsBuilder = ConsentDebugSettings.Builder(activity)
                .setDebugGeography(debugGeography)
                .setForceTesting(forceTesting)
            for (testDeviceID in testDeviceIDs) {
                settingsBuilder.addTestDeviceHashedId(testDeviceID)
            }
            requestBuilder.setConsentDebugSettings(settingsBuilder.build())
        }
        updateInProgress = true
        consentInformation.requestConsentInfoUpdate(
            activity,
            requestBuilder.build(),
            this, this
        )
    }

    override fun onConsentInfoUpdateSuccess() {
        SdkService.gdprState.log("Update Consent info success", Log.VERBOSE)
        updateInProgress = false

        // Setting showRequested makes a later run(), such as a retry from complete(11), go
        // straight to show() instead of requesting another update.
        showRequested = true
        try {
            show()
        } catch (e: Throwable) {
            SdkService.gdprState.log("Show failed " + Log.getStackTraceString(e), Log.WARN)
            complete(10)
        }
    }

    override fun onConsentInfoUpdateFailure(error: FormError) {
        updateInProgress = false
        handleFormError(error)
    }

    override fun show() {
        val infoStatus = consentInformation.consentStatus
        if (infoStatus == ConsentInformation.ConsentStatus.NOT_REQUIRED) {
            complete(4)
            return
        }

        if (!consentInformation.isConsentFormAvailable) {
            complete(5)
            return
        }

        // The checks run in order. For example, an OBTAINED status with no available form
        // completes with 5, not 3.
        if (!needsConsent && infoStatus == ConsentInformation.ConsentStatus.OBTAINED) {
            complete(3)
            return
        }

        val form = consentForm
        // If findActivity() fails, the form stays cached so a later show() can use it without
        // reloading.
        if (form != null) {
            findActivity()?.let {
                consentForm = null
                SdkService.gdprState.log("Show Google UMP form", Log.DEBUG)
                form.show(it, this)
            }
            return
        }

        SdkService.gdprState.log("Load Consent form", Log.VERBOSE)
        UserMessagingPlatform.loadConsentForm(
            SdkService.appContext.getApplication(),
            this, this
        )
    }

    override fun onConsentFormLoadFailure(error: FormError) {
        handleFormError(error)
    }

    override fun onConsentFormLoadSuccess(form: ConsentForm) {
        // The form is cached first so it survives a failed findActivity(). It is cleared just
        // before showing so it is never shown twice.
        consentForm = form

        findActivity()?.let {
            consentForm = null
            SdkService.gdprState.log("Show Google UMP form", Log.DEBUG)
            form.show(it, this)
        }
    }

    override fun onConsentFormDismissed(error: FormError?) {
        if (consentInformation.consentStatus == ConsentInformation.ConsentStatus.OBTAINED) {
            if (error != null) SdkService.gdprState.log(
                "Dismissed with error: ${error.message}", Log.ERROR
            )

            // Clearing needsConsent makes later show() calls finish with 3 instead of reopening
            // the form.
            needsConsent = false
            complete(3)
            return
        }

        if (error == null) {
            complete(4)
        } else handleFormError(error)
    }

    fun handleFormError(error: FormError) {
        SdkService.gdprState.log("${error.message} | Code ${error.errorCode}", Log.ERROR)

        // Error codes map to completion codes: 2 or 4 become 11, which complete() may retry. Code
        // 3 with "Activity is destroyed." becomes 12. The two message prefixes switch to the
        // simple platform and return without calling complete.
        val errorCode = when (error.errorCode) {
            1 -> {
                if (error.message.startsWith(
                        "Invalid response from server"
                    )
                ) {
                    fallbackToSimpleGdpr()
                    return
                }
                10
            }
            2, 4 -> 11
            3 -> {
                if (error.message == "Activity is destroyed.") {
                    12
                } else {
                    if (error.message.startsWith(
                            "Publisher misconfiguration: "
                        )
                    ) {
                        fallbackToSimpleGdpr()
                        return
                    }
                    10
                }
            }
            else -> 10
        }
        complete(errorCode)
    }
}
