package com.cleversolutions.ads

import android.app.Activity
import androidx.annotation.MainThread
import com.velvovik.internal.services.SdkService
import kotlin.annotation.AnnotationRetention
import kotlin.annotation.Retention

/**
 * Encapsulation of settings for the process of collecting and managing consent about the use of user data.
 * Used to customize the process of collecting consent from the user.
 */
class ConsentFlow(isEnabled: Boolean) {

    /**
     * Creates an enabled consent flow.
     */
    constructor() : this(true)

    /**
     * `true` if the consent flow is enabled.
     */
    var isEnabled: Boolean = isEnabled

    /**
     * The privacy policy URL for your services.
     */
    var privacyPolicyUrl: String? = null

    /**
     * Listener notified after the form is dismissed.
     */
    var dismissListener: OnDismissListener? = null

    /**
     * The current user interface context used to create the consent information dialog.
     */
    var uiContext: Activity? = null

    /**
     * A value indicating a geography for debugging purposes.
     */
    @DebugGeography
    @get:DebugGeography
    var debugGeography: Int = DebugGeography.EEA

    /**
     * `true` if testing is force enabled.
     */
    var forceTesting: Boolean = false

    /** @suppress */
    @Retention(AnnotationRetention.SOURCE)
    annotation class DebugGeography {
        /**
         * Constants for debugGeography. EEA (1) is the default in this class, and DISABLED (0)
         * turns the override off.
         */
        companion object {
            /**
             * The geography appears as in European Economic Area (EEA).
             */
            const val EEA = 1

            /**
             * The geography is overridden as not in European Economic Area (EEA).
             */
            @Deprecated(
                message = "Renamed to OTHER",
                replaceWith = ReplaceWith("DebugGeography.OTHER")
            )
            /**
             * Kept with the same value 2 as a deprecated name; callers should use OTHER (4)
             * instead, which is a different number.
             */
            const val NOT_EEA = 2

            /**
             * The geography is overridden as regulated US state.
             */
            const val REGULATED_US_STATE = 3

            /**
             * The geography is overridden as other.
             */
            const val OTHER = 4

            /**
             * The debug geography is disabled.
             */
            const val DISABLED = 0
        }
    }

    /** @suppress */
    @Retention(AnnotationRetention.SOURCE)
    annotation class Status {
        /**
         * Status codes passed to OnDismissListener. Codes from 10 upward report failures; 3 to 5
         * describe the consent state. The values are not contiguous, so do not compare them by
         * range within 0 to 5.
         */
        companion object {
            /**
             * The status of the consent form request is unknown.
             */
            const val UNKNOWN = 0

            /**
             * Consent is not required.
             */
            const val NOT_REQUIRED = 4

            /**
             * Consent has been obtained.
             */
            const val OBTAINED = 3

            /**
             * Consent form is not available.
             */
            const val UNAVAILABLE = 5

            /**
             * Flow failed due to an internal error.
             */
            const val INTERNAL_ERROR = 10

            /**
             * Flow failed due to a network error.
             */
            const val NETWORK_ERROR = 11

            /**
             * Flow failed due to invalid context.
             */
            const val CONTEXT_INVALID = 12

            /**
             * A flow is already showing.
             */
            const val FLOW_STILL_SHOWING = 13
        }
    }

    /**
     * Interface definition for a callback to be invoked when a consent flow has been dismissed.
     * @see ConsentFlow.withDismissListener
     */
    fun interface OnDismissListener {
        /**
         * Called when a consent form has been dismissed.
         *
         * @param status The status of the consent form.
         */
        fun onConsentFlowDismissed(@Status status: Int)
    }

    /**
     * Sets the privacy policy URL for your services.
     *
     * @param url The privacy policy URL for your services.
     * @return The current instance for chaining.
     */
    fun withPrivacyPolicy(url: String?): ConsentFlow {
        // Each with-method assigns the public property directly and returns this, so chained calls
        // and property writes have the same effect; the last write wins.
        this.privacyPolicyUrl = url
        return this
    }

    /**
     * Sets a [OnDismissListener] for the consent dialog dismiss event.
     *
     * @param listener The consent form dismiss listener.
     * @return The current instance for chaining.
     */
    fun withDismissListener(listener: OnDismissListener?): ConsentFlow {
        // A null listener removes any earlier one, so the dismiss result is then not reported.
        this.dismissListener = listener
        return this
    }

    /**
     * Sets the current user interface context used to create the consent information dialog.
     *
     * @param uiContext The current user interface context used to create the consent information dialog.
     * @return The current instance for chaining.
     */
    fun withUIContext(uiContext: Activity?): ConsentFlow {
        // The Activity is kept in a field for as long as this ConsentFlow lives. It can be cleared
        // by passing null.
        this.uiContext = uiContext
        return this
    }

    /**
     * For **testing purposes**, sets the [DebugGeography] to indicate geography for debugging.
     *
     * @param debugGeography Geography for debugging purposes.
     * @return The current instance for chaining.
     */
    fun withDebugGeography(@DebugGeography debugGeography: Int): ConsentFlow {
        // No range check is made here; the @DebugGeography annotation is source-only and enforces
        // nothing at runtime.
        this.debugGeography = debugGeography
        return this
    }

    /**
     * For **testing purposes**, sets the force enabling of testing.
     *
     * @param forceTesting `true` if is testing, otherwise `false`.
     * @return The current instance for chaining.
     */
    fun withForceTesting(forceTesting: Boolean): ConsentFlow {
        // Only affects testing; the value is stored and read later when the flow is shown.
        this.forceTesting = forceTesting
        return this
    }

    /**
     * Present the [ConsentFlow] only if it is required.
     * @see withDismissListener
     */
    @MainThread
    fun showIfRequired() {
        // The first flag is false, so the shared GDPR state decides whether the form is needed.
        // Compare show(), which passes true.
        SdkService.gdprState.showConsentFlow(this, false, false)
    }

    /**
     * Present the [ConsentFlow] Screen to the user immediately.
     *
     * @see withDismissListener
     */
    @MainThread
    fun show() {
        // Passes true for the first flag where showIfRequired passes false, so the form is
        // presented even when consent is not required. The second flag is false in both calls.
        SdkService.gdprState.showConsentFlow(this, true, false)
    }
}
