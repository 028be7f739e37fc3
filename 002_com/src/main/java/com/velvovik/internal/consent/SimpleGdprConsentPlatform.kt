/*
 * Consent platform that runs without an external SDK, using a bottom-sheet dialog with accept and
 * decline buttons. prepare marks the show as requested and turns any thrown error into
 * complete(10). show first derives a result from the privacy store and the flow flags, and
 * completes at once unless that result is 0, in which case it builds, fills and shows the dialog.
 * A tap on accept or decline completes with 1 or 2, and each completion in this class dismisses
 * the dialog first.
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
import androidx.annotation.DrawableRes
import com.velvovik.internal.services.SdkService
import com.velvovik.mediation.DebugUnitLogger
import com.velvovik.sdk.android.R

internal class SimpleGdprConsentPlatform : ConsentPlatform(), View.OnClickListener {

    /**
     * Holds the dialog currently on screen, or null when none is shown.
     */
    var dialog: Dialog? = null

    override fun prepare() {
        // showRequested is set before show runs, so it stays set even if show throws.
        showRequested = true
        try {
            show()
        } catch (t: Throwable) {
            DebugUnitLogger.log(
                SdkService.gdprState,
                "Show failed ${Log.getStackTraceString(t)}",
                Log.WARN
            )
            complete(10)
        }
    }

    override fun show() {
        // Closes any earlier dialog so repeated show calls do not stack sheets.
        dismissDialog()

        // Zero means the consent dialog must be presented, any other value completes the flow
        val result = when {
            SdkService.privacyStore.status == 1 -> 5
            needsConsent -> 0
            SdkService.consentPreferences.purposeConsents != null -> 3

            forceTesting == false &&
                    SdkService.privacyStore.regulation != null -> {
                if (SdkService.privacyStore.isAppliesGDPR() || SdkService.privacyStore.isAppliesCCPA()) {
                    SdkService.privacyStore.consentStatus
                } else 4
            }

            else -> {
                DebugUnitLogger.log(
                    SdkService.gdprState,
                    "Debugging geography $debugGeography",
                    Log.WARN
                )
                if (debugGeography == 1) {
                    SdkService.privacyStore.consentStatus
                } else 4
            }
        }

        if (result != 0) {
            dismissDialog()
            super.complete(result)
            return
        }

        try {
            // If no activity is found, show returns with no dialog and without calling complete.
            val context = findActivity() ?: return

            // Any failure from the factory falls back to a ConsentBottomSheet that uses the
            // consent layout and is not cancelable, stays expanded and cannot be hidden.
            val dialog = try {
                ConsentPlatformFactory.createBottomSheetDialog(context)
            } catch (tt: Throwable) {
                ConsentBottomSheet(context).apply {
                    setCancelable(false)
                    lockExpanded = true
                    setContentView(R.layout.cas_consent_layout)
                    behavior.hideable = false
                    behavior.setState(3)
                }
            }
            setupDialog(dialog, context)
            dialog.show()
            // The dialog is stored only after it is shown, so dismissDialog can close it later.
            this.dialog = dialog

        } catch (t: Throwable) {
            DebugUnitLogger.log(
                SdkService.gdprState,
                "Create GDPR dialog failed ${Log.getStackTraceString(t)}",
                Log.WARN
            )
            dismissDialog()
            super.complete(10)
        }
    }

    /**
     * Only the two consent buttons complete the flow; taps on other views are ignored.
     */
    override fun onClick(v: View?) {
        val result = when (v?.id) {
            R.id.cas_consent_accept -> 1
            R.id.cas_consent_decline -> 2
            else -> return
        }
        // Disabling the tapped view blocks repeat taps while the dialog closes.
        v?.isEnabled = false
        dismissDialog()
        super.complete(result)
    }

    override fun complete(result: Int) {
        dismissDialog()
        super.complete(result)
    }

    /**
     * Fills the layout: the body text with a policy link, accept button styling, the CCPA wording
     * swap and the benefit rows. Body, decline and benefit views are null-checked, but the accept
     * button is used directly, so the layout must contain it.
     */
    fun setupDialog(dialog: Dialog, context: Activity) {
        val textBody = dialog.findViewById<TextView>(R.id.cas_consent_body)
        if (textBody != null) {
            // A null or empty privacyPolicyUrl falls back to the built-in policy address.
            val urlPrivacyPolicy = privacyPolicyUrl?.takeIf { it.isNotEmpty() }
                ?: "https://adsdk.example/privacy-policy-3/"
            // API 24 and later use the fromHtml overload that takes flags, and older versions use
            // the single-argument form.
            val policyButton = if (Build.VERSION.SDK_INT >= 24) {
                Html.fromHtml(
                    "${context.packageManager.getApplicationLabel(context.applicationInfo)} personalizes" +
                            " your advertising experience by showing you ads that our partners believe are" +
                            " more relevant and useful to you." +
                            " Refer to our <a href=\"$urlPrivacyPolicy\">Privacy Policy</a> for details.",
                    32
                )
            } else {
                Html.fromHtml(
                    "${context.packageManager.getApplicationLabel(context.applicationInfo)} personalizes" +
                            " your advertising experience by showing you ads that our partners believe are" +
                            " more relevant and useful to you." +
                            " Refer to our <a href=\"$urlPrivacyPolicy\">Privacy Policy</a> for details."
                )
            }
            textBody.text = policyButton
            // LinkMovementMethod makes the policy anchor tappable.
            textBody.movementMethod = LinkMovementMethod.getInstance()
        }
        val buttonAccept = dialog.findViewById<Button>(R.id.cas_consent_accept)
        buttonAccept.setOnClickListener(this)
        // The tint is cleared so it does not recolor the custom background set next.
        buttonAccept.backgroundTintList = null
        buttonAccept.background = GradientDrawable().apply {
            shape = GradientDrawable.RECTANGLE
            setColor(Color.rgb(66, 133, 244))
            // Converts 20 dp to pixels with rounding. For example, density 2.0 gives 40.5, which
            // truncates to 40.
            val radiusPx = (context.resources.displayMetrics.density * 20 + 0.5f).toInt()
            cornerRadius = radiusPx.toFloat()
        }
        val buttonDecline = dialog.findViewById<TextView>(R.id.cas_consent_decline)
        if (buttonDecline != null) {
            buttonDecline.setOnClickListener(this)
            // Under regulation "ccpa", the decline button uses the do-not-sell string, and the
            // third benefit row speaks of sale or sharing instead of store or access.
            if (SdkService.privacyStore.regulation == "ccpa") {
                buttonDecline.text = buttonDecline.resources.getText(R.string.cas_consent_do_not_sell)
            }
        }
        val agrees = dialog.findViewById<LinearLayout>(R.id.cas_consent_agrees)
        if (agrees != null) {
            agrees.addView(createBenefitView(
                context,
                "You would like a personalized ad experience",
                R.drawable.cas_megaphone
            ))
            agrees.addView(createBenefitView(
                context,
                "You help to keep our content free for everyone",
                R.drawable.cas_heart
            ))
            if (SdkService.privacyStore.regulation == "ccpa") {
                agrees.addView(createBenefitView(
                    context,
                    "You authorize the sale or sharing of device information",
                    R.drawable.cas_file
                ))
            } else {
                agrees.addView(createBenefitView(
                    context,
                    "You authorize the store or access to device information",
                    R.drawable.cas_file
                ))
            }
        }
    }

    /**
     * IllegalArgumentException from dismiss is ignored without logging and other throwables are
     * logged. Either way the reference is cleared.
     */
    fun dismissDialog() {
        try {
            dialog?.dismiss()
        } catch (e: IllegalArgumentException) {
        } catch (t: Throwable) {
            DebugUnitLogger.log(
                SdkService.gdprState,
                "Dismiss dialog failed ${Log.getStackTraceString(t)}",
                Log.WARN
            )
        }
        dialog = null
    }


    companion object {
        @JvmStatic
        fun createBenefitView(
            context: Activity, text: String, @DrawableRes icon: Int
        ): TextView {
            val label = TextView(context)
            label.text = text
            label.setTextColor(Color.BLACK)
            // Converts 5 dp of icon spacing to pixels with rounding. For example, density 3.0
            // gives 15.5, which truncates to 15.
            val spacing = (context.resources.displayMetrics.density * 5 + 0.5f).toInt()
            label.compoundDrawablePadding = spacing
            // The icon is placed on the start side, so it follows layout direction.
            label.setCompoundDrawablesRelativeWithIntrinsicBounds(icon, 0, 0, 0)
            return label
        }
    }
}
