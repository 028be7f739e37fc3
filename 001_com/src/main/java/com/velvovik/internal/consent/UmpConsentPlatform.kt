/*
 * Drives the consent flow through Google's User Messaging Platform, registering itself as the
 * listener for every UMP callback. It requests a consent info update, then showForm maps the
 * consent status to a result or loads and shows the consent form. Dismissal and every UMP error
 * are turned into result codes for dispatchResult, and some errors fall back to the simple GDPR
 * platform. requestPending and the cached consentForm carry state between the callbacks and
 * repeated run() calls.
 */
package com.velvovik.internal.consent

import android.content.Context
import android.util.Log
import com.velvovik.internal.services.AppServices.appContext
import com.velvovik.internal.services.AppServices.consentState
import com.velvovik.internal.services.AppServices.privacyFlags
import com.velvovik.mediation.debug
import com.cleversolutions.ads.android.CAS
import com.google.android.ump.ConsentDebugSettings
import com.google.android.ump.ConsentForm
import com.google.android.ump.ConsentForm.OnConsentFormDismissedListener
import com.google.android.ump.ConsentInformation
import com.google.android.ump.ConsentInformation.OnConsentInfoUpdateFailureListener
import com.google.android.ump.ConsentInformation.OnConsentInfoUpdateSuccessListener
import com.google.android.ump.ConsentRequestParameters
import com.google.android.ump.FormError
import com.google.android.ump.UserMessagingPlatform
import com.google.android.ump.UserMessagingPlatform.OnConsentFormLoadFailureListener
import com.google.android.ump.UserMessagingPlatform.OnConsentFormLoadSuccessListener

internal class UmpConsentPlatform(context: Context) : ConsentPlatform(),
    OnConsentFormLoadSuccessListener, OnConsentFormLoadFailureListener,
    OnConsentInfoUpdateFailureListener, OnConsentInfoUpdateSuccessListener,
    OnConsentFormDismissedListener {

    private val consentInformation = UserMessagingPlatform.getConsentInformation(context)
    private var consentForm: ConsentForm? = null
    /**
     * Set while an info update is in flight, so a run() triggered by a resumed Activity does not
     * start a second request.
     */
    private var requestPending = false

    override fun requestConsentInfo() {
        if (requestPending) {
            return
        }
        // resolveActivity has already reported result 12 when it returns null.
        val activity = resolveActivity() ?: return

        debug(consentState, "Request Consent info update", Log.VERBOSE)
        val params = ConsentRequestParameters.Builder()
            .setTagForUnderAgeOfConsent(privacyFlags.isUnderAge())

        val testIds = CAS.settings.testDeviceIDs
        // Debug settings are attached only when testing is forced or test device IDs are
        // configured, and every configured ID is added as a hashed ID.
        if (forceTesting || testIds.isNotEmpty()) {
            params.setConsentDebugSettings(
                ConsentDebugSettings.Builder(activity)
                    .setDebugGeography(debugGeography)
                    .setForceTesting(forceTesting)
                    .apply {
                        testIds.forEach { deviceId ->
                            addTestDeviceHashedId(deviceId)
                        }
                    }
                    .build()
            )
        }
        requestPending = true
        consentInformation.requestConsentInfoUpdate(activity,
            params.build(), this, this)
    }

    override fun onConsentInfoUpdateSuccess() {
        debug(consentState, "Update Consent info success", Log.VERBOSE)
        requestPending = false
        // Later run() calls, such as after a new Activity resumes, skip straight to showForm.
        infoUpdated = true

        // This callback runs outside run()'s try block, so failures are caught here and end the
        // flow with 10.
        try {
            showForm()
        } catch (e: Throwable) {
            debug(consentState, "Show failed ${Log.getStackTraceString(e)}", Log.WARN)
            dispatchResult(10)
        }
    }

    override fun onConsentInfoUpdateFailure(error: FormError) {
        requestPending = false
        handleFormError(error)
    }

    override fun showForm() {
        val status = consentInformation.consentStatus
        // In privacy-options mode, OBTAINED consent still shows the form; only NOT_REQUIRED for
        // both consent and privacy options ends the flow with 4. Otherwise OBTAINED gives 3 and
        // NOT_REQUIRED gives 4.
        if (privacyOptional) {
            if (status == ConsentInformation.ConsentStatus.NOT_REQUIRED &&
                consentInformation.privacyOptionsRequirementStatus == ConsentInformation
                    .PrivacyOptionsRequirementStatus.NOT_REQUIRED
            ) {
                dispatchResult(4)
                return
            }
        } else if (status == ConsentInformation.ConsentStatus.OBTAINED) {
            dispatchResult(3)
            return
        } else if (status == ConsentInformation.ConsentStatus.NOT_REQUIRED) {
            dispatchResult(4)
            return
        }

        if (!consentInformation.isConsentFormAvailable) {
            dispatchResult(5)
            return
        }

        // A form kept by onConsentFormLoadSuccess while no Activity was usable is shown now
        // without reloading.
        if (consentForm != null) {
            val activity = resolveActivity() ?: return
            val form = consentForm!!
            // Clearing the cache before show() lets each loaded form be shown only once.
            consentForm = null
            debug(consentState, "Show Google UMP form", Log.DEBUG)
            form.show(activity, this)
        } else {
            debug(consentState, "Load Consent form", Log.VERBOSE)
            UserMessagingPlatform.loadConsentForm(appContext.application, this, this)
        }
    }

    override fun onConsentFormLoadFailure(error: FormError) {
        handleFormError(error)
    }

    override fun onConsentFormLoadSuccess(form: ConsentForm) {
        // The form is stored before resolving the Activity, so if none is usable (result 12), the
        // next run() reuses it through showForm.
        consentForm = form
        val activity = resolveActivity() ?: return
        consentForm = null
        debug(consentState, "Show Google UMP form", Log.DEBUG)
        form.show(activity, this)
    }

    override fun onConsentFormDismissed(error: FormError?) {
        // OBTAINED consent counts as success even when the dismissal carries an error, and
        // clearing privacyOptional makes later showForm calls finish with 3.
        if (consentInformation.consentStatus == ConsentInformation.ConsentStatus.OBTAINED) {
            if (error != null) {
                debug(consentState, "Dismissed with error: ${error.message}", Log.ERROR)
            }
            privacyOptional = false
            dispatchResult(3)
        } else if (error != null) {
            handleFormError(error)
        } else {
            dispatchResult(4)
        }
    }

    private fun handleFormError(error: FormError) {
        debug(consentState, "${error.message} | Code ${error.errorCode}", Log.ERROR)
        // Error codes 2 and 4 map to 11 (delayed retry), and the message "Activity is destroyed."
        // with code 3 maps to 12. The misconfiguration prefix (code 3) and the invalid-response
        // prefix (code 1) switch to the simple platform and return without dispatching; anything
        // else maps to 10.
        dispatchResult(
            when (error.errorCode) {
                2, 4 -> 11
                3 -> {
                    if (error.message == "Activity is destroyed.")
                        12
                    else if (error.message.startsWith("Publisher misconfiguration: ")) {
                        switchToSimplePlatform()
                        return
                    } else 10
                }
                1 -> {
                    if (error.message.startsWith("Invalid response from server")) {
                        switchToSimplePlatform()
                        return
                    }
                    10
                }
                else -> 10
            }
        )
    }

}
