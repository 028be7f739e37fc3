/*
 * Shows a built-in consent dialog, or settles the result without any UI when the privacy flags
 * already decide it. requestConsentInfo marks info as updated and calls showForm, which first
 * picks a result code. Only 0 leads to a dialog: a bottom sheet from ConsentPlatformFactory, or a
 * ConsentDialog when that fails. bindDialogContent fills the body text, buttons and agreement
 * rows, and onClick turns a press into 1 for accept or 2 for decline. Each result handed to the
 * base dispatchResult comes after dismissDialog.
 */
package com.velvovik.internal.consent

import android.app.Activity
import android.app.Dialog
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.os.Build
import android.text.Html
import android.text.method.LinkMovementMethod
import android.util.Log
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import com.velvovik.internal.services.AppServices
import com.velvovik.mediation.debug
import com.velvovik.sdk.android.R

internal class SimpleGdprPlatform : ConsentPlatform(), View.OnClickListener {

    @JvmField
    var dialog: Dialog? = null

    /**
     * Presses on other views are ignored. The pressed button is disabled before the dialog is
     * closed and the result is passed on.
     */
    override fun onClick(view: View?) {
        val result = when (view?.id) {
            R.id.cas_consent_accept -> 1
            R.id.cas_consent_decline -> 2
            else -> return
        }
        view?.isEnabled = false
        dismissDialog()
        super.dispatchResult(result)
    }

    /**
     * Any failure while building or showing the form ends the flow with result 10 through the
     * dispatchResult override, which also closes the dialog.
     */
    override fun requestConsentInfo() {
        infoUpdated = true
        try {
            showForm()
        } catch (t: Throwable) {
            AppServices.consentController.debug("Show failed ${Log.getStackTraceString(t)}", Log.WARN)
            dispatchResult(10)
        }
    }

    override fun dispatchResult(result: Int) {
        dismissDialog()
        super.dispatchResult(result)
    }

    override fun showForm() {
        dismissDialog()
        val privacyFlags = AppServices.privacyFlags

        // The first matching rule wins: child-directed gives 5, and an optional privacy request
        // gives 0, which shows the dialog.
        val result = when {
            privacyFlags.isChildDirected() -> 5
            privacyOptional -> 0
            AppServices.consentData.purposeConsents != null -> 3 // IAB TCF purpose consents are already stored
            else -> {
                // In testing, or with no privacy policy set, consent is required only when
                // debugGeography is 1; otherwise GDPR or US privacy applicability decides.
                // Example: forceTesting with debugGeography 2 skips the dialog with result 4.
                val requiredConsent = if (forceTesting || privacyFlags.privacyPolicy == null) {
                    AppServices.consentController.debug("Debugging geography $debugGeography", Log.WARN)
                    debugGeography == 1
                } else {
                    privacyFlags.isAppliesGDPR() || privacyFlags.isAppliesUSPrivacy()
                }
                if (requiredConsent)
                    // A known consent answer settles the result without UI, true giving 1 and
                    // false giving 2; an unknown answer gives 0 and the dialog is shown.
                    when (privacyFlags.hasConsent(33)) {
                        true -> 1
                        false -> 2
                        else -> 0
                    }
                else 4
            }
        }

        // A nonzero result is final and is reported without showing a dialog.
        if (result != 0) {
            dismissDialog()
            super.dispatchResult(result)
            return
        }

        try {
            // Without an activity the method returns here, with no dialog shown and no result
            // dispatched.
            val activity = resolveActivity() ?: return

            // If the bottom sheet cannot be created, a non-cancelable full-screen ConsentDialog
            // with cas_consent_layout at step 3 is used instead.
            val view = try {
                ConsentPlatformFactory.createBottomSheetDialog(activity)
            } catch (t: Throwable) {
                ConsentDialog(activity).apply {
                    setCancelable(false)
                    fullScreen = true
                    setContentView(R.layout.cas_consent_layout)
                    binding.showProgress = false
                    binding.setStep(3)
                }
            }
            bindDialogContent(view, activity)

            view.show()
            // The dialog is stored only after show returns, so when show throws, dialog is still
            // null when the catch runs dismissDialog.
            dialog = view
        } catch (t: Throwable) {
            AppServices.consentController.debug("Create GDPR dialog failed ${Log.getStackTraceString(t)}", Log.WARN)
            dismissDialog()
            super.dispatchResult(10)
        }
    }

    fun bindDialogContent(view: Dialog, activity: Activity) {
        // The body is HTML with a link to sourceName, or to a built-in address when sourceName is
        // null or blank; LinkMovementMethod makes the link clickable.
        view.findViewById<TextView?>(R.id.cas_consent_body)?.let { message ->
            val text = StringBuilder()
                .append(activity.packageManager.getApplicationLabel(activity.applicationInfo))
                .append(" personalizes your advertising experience by showing you ads that our partners believe are more relevant and useful to you. Refer to our <a href=\"")
                .append(sourceName?.takeIf { it.isNotBlank() } ?: "https://adsdk.example/privacy-policy/")
                .append("\">Privacy Policy</a> for details.")
            @Suppress("DEPRECATION")
            message.text = if (Build.VERSION.SDK_INT >= 24)
                Html.fromHtml(text.toString(), 32)
            else
                Html.fromHtml(text.toString())
            message.movementMethod = LinkMovementMethod.getInstance()
        }

        // The accept button must exist in the layout; otherwise the !! throws and showForm reports
        // 10.
        view.findViewById<Button>(R.id.cas_consent_accept)!!.apply {
            setOnClickListener(this@SimpleGdprPlatform)
            backgroundTintList = null
            background = GradientDrawable().apply {
                shape = GradientDrawable.RECTANGLE
                setColor(Color.rgb(66, 133, 244))
                // The corner radius is 20dp cut to whole pixels: at density 2.75 this is 55 + 0.5
                // = 55.5, which truncates to 55.
                cornerRadius = (20 * activity.resources.displayMetrics.density + 0.5f).toInt().toFloat()
            }
        }
        view.findViewById<TextView?>(R.id.cas_consent_decline)?.let { decline ->
            decline.setOnClickListener(this@SimpleGdprPlatform)
            // Under the ccpa policy the decline label switches to the do-not-sell string.
            if (AppServices.privacyFlags.privacyPolicy == "ccpa")
                decline.text = decline.resources.getText(R.string.cas_consent_do_not_sell)
        }

        view.findViewById<LinearLayout?>(R.id.cas_consent_agrees)?.let { viewGroup ->
            viewGroup.addView(
                createMessageView(
                    activity,
                    "You would like a personalized ad experience",
                    R.drawable.cas_megaphone
                )
            )
            viewGroup.addView(
                createMessageView(
                    activity,
                    "You help to keep our content free for everyone",
                    R.drawable.cas_heart
                )
            )
            // The wording of the third row depends on the policy: sale or sharing under ccpa,
            // store or access otherwise.
            if (AppServices.privacyFlags.privacyPolicy == "ccpa")
                viewGroup.addView(
                    createMessageView(
                        activity,
                        "You authorize the sale or sharing of device information",
                        R.drawable.cas_file
                    )
                )
            else
                viewGroup.addView(
                    createMessageView(
                        activity,
                        "You authorize the store or access to device information",
                        R.drawable.cas_file
                    )
                )
        }
    }

    companion object {
        @JvmStatic
        fun createMessageView(activity: Activity, msg: String, iconId: Int): TextView {
            return TextView(activity).also { textView ->
                textView.text = msg
                textView.setTextColor(Color.BLACK)
                textView.compoundDrawablePadding =
                    (5 * activity.resources.displayMetrics.density + 0.5f).toInt()
                textView.setCompoundDrawablesRelativeWithIntrinsicBounds(iconId, 0, 0, 0)
            }
        }
    }

    /**
     * Can be called when no dialog is open. An IllegalArgumentException from dismiss is ignored
     * without logging, other errors are logged, and the reference is cleared either way.
     */
    fun dismissDialog() {
        try {
            dialog?.dismiss()
        } catch (iae: IllegalArgumentException) {
        } catch (t: Throwable) {
            AppServices.consentController.debug("Dismiss dialog failed ${Log.getStackTraceString(t)}", Log.WARN)
        }
        dialog = null
    }
}
