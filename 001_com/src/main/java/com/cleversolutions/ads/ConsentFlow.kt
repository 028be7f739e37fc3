package com.cleversolutions.ads

import android.app.Activity
import androidx.annotation.IntDef
import androidx.annotation.MainThread
import com.velvovik.internal.services.AppServices

/**
 * Fields are mutable, and each with-method returns this so settings can be chained before
 * showIfRequired or show.
 */
class ConsentFlow() {
    /**
     * Lets callers create a disabled flow in one step; the no-arg constructor leaves it enabled.
     */
    constructor(isEnabled: Boolean) : this() {
        this.isEnabled = isEnabled
    }

    /**
     * Available debug geography
     */
    @Retention(AnnotationRetention.SOURCE)
    @IntDef(
        DebugGeography.DISABLED, DebugGeography.EEA, DebugGeography.NOT_EEA,
        DebugGeography.REGULATED_US_STATE, DebugGeography.OTHER
    )
    /**
     * Integer codes checked only at compile time through IntDef with SOURCE retention, so any Int
     * still compiles from Java or after casting.
     */
    annotation class DebugGeography {
        companion object {
            /**
             * Debug geography is disabled
             */
            const val DISABLED = 0

            /**
             * Geography appears as in EEA for debug devices
             */
            const val EEA = 1

            /**
             * Geography appears as not in the EEA for debug devices.
             */
            @Deprecated("Renamed to OTHER", ReplaceWith("DebugGeography.OTHER"))
            const val NOT_EEA = 2

            /**
             * Information about regulated US state laws affect the change in consent for debug devices
             */
            const val REGULATED_US_STATE = 3

            /**
             * Geography appears as not in the GDPR or CCPA for debug devices.
             */
            const val OTHER = 4
        }
    }

    /**
     * Enum represent consent flow status details
     */
    @Retention(AnnotationRetention.SOURCE)
    @IntDef(
        Status.UNKNOWN, Status.OBTAINED, Status.NOT_REQUIRED,
        Status.UNAVAILABLE, Status.INTERNAL_ERROR, Status.NETWORK_ERROR,
        Status.CONTEXT_INVALID, Status.FLOW_STILL_SHOWING
    )
    /**
     * Codes 0 and 3 to 5 describe consent outcomes, while 10 to 13 describe why the form could not
     * be shown; gaps in numbering are intentional values, so new codes must not reuse them.
     */
    annotation class Status {
        companion object {
            /** The consent flow is not known for unknown consent status  */
            const val UNKNOWN = 0

            /** The consent status was obtained on dialog before flow start */
            const val OBTAINED = 3

            /** The consent dialog is not required for obtaining consent status */
            const val NOT_REQUIRED = 4

            /** The form is not available for unknown consent status
             * and user has no connection to show form */
            const val UNAVAILABLE = 5

            /** The form is could not be shown by internal error */
            const val INTERNAL_ERROR = 10

            /** The form is could not be shown by network error */
            const val NETWORK_ERROR = 11

            /** The form is could not be shown by canceled UI context */
            const val CONTEXT_INVALID = 12

            /** The form is could not be shown while is showing */
            const val FLOW_STILL_SHOWING = 13
        }
    }

    /**
     * Interface callback for consent flow dismissed and status got.
     */
    fun interface OnDismissListener {
        /**
         * Receives one of the Status codes once the flow finishes, whether or not a form was
         * displayed.
         */
        fun onConsentFlowDismissed(@Status status: Int)
    }

    /**
     * Indicates the flow for the European Economic Area and California
     */
    var isEnabled = true

    /** Flag contains URL content page or HTML text of Privacy Policy */
    var privacyPolicyUrl: String? = null

    /** The listener sends you the status of a user who has more options
     * to verify the results.
     */
    var dismissListener: OnDismissListener? = null

    /** The activity context used to show the consent form
     */
    var uiContext: Activity? = null

    /**
     * Available debug geography for testing under debug devices
     * @see DebugGeography
     */
    @DebugGeography
    var debugGeography = DebugGeography.EEA

    /**
     * Force testing for debug devices
     * The value `false` by default.
     */
    var forceTesting = false

    /**
     * Null clears a previously set policy.
     */
    fun withPrivacyPolicy(url: String?): ConsentFlow {
        privacyPolicyUrl = url
        return this
    }

    fun withDismissListener(listener: OnDismissListener?): ConsentFlow {
        dismissListener = listener
        return this
    }

    /**
     * The activity is held in a field, so the flow keeps it referenced until replaced or the flow
     * is released.
     */
    fun withUIContext(uiContext: Activity?): ConsentFlow {
        this.uiContext = uiContext
        return this
    }

    /**
     * Defaults to EEA, so debug devices see the EEA path unless changed here.
     */
    fun withDebugGeography(@DebugGeography debugGeography: Int): ConsentFlow {
        this.debugGeography = debugGeography
        return this
    }

    fun withForceTesting(forceTesting: Boolean): ConsentFlow {
        this.forceTesting = forceTesting
        return this
    }

    /**
     * Checks if a dialog is required.
     * At the end of the execution will be called [dismissListener].
     */
    @MainThread
    fun showIfRequired() {
        // The false second argument asks the service to decide whether the form is required; the
        // result arrives through dismissListener.
        AppServices.consent.show(this, false, false)
    }

    /**
     * Required to call the dialog regardless of the user's region.
     * At the end of the execution will be called [dismissListener].
     */
    @MainThread
    fun show() {
        // Passing true forces the form to show regardless of region; otherwise identical to
        // showIfRequired.
        AppServices.consent.show(this, true, false)
    }
}
