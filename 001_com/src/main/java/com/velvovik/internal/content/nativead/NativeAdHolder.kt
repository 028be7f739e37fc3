/*
 * Provides a non-cancelable Dialog base for a native ad shown full screen, with subclasses
 * supplying the content view through createView. A click on any view using the dialog as its
 * listener dismisses it. The dismiss leads to onStop, which stops any running countdown and
 * reports onAdDismissed at most once per instance.
 */
package com.velvovik.internal.content.nativead

import android.app.Activity
import android.app.Dialog
import android.os.Bundle
import android.view.View
import com.velvovik.mediation.MediationNativeAdContent

/**
 * Base of the full screen dialog that shows a native ad as a screen ad. The subclass builds the
 * content view; the dialog closes on click of a view that uses it as the click listener, and
 * reports the dismiss to the ad listener once.
 *
 * @property delay milliseconds before the dialog may be closed by the user.
 */
internal abstract class NativeAdHolder(
    activity: Activity,
    @JvmField val adContent: MediationNativeAdContent,
    @JvmField val delay: Long,
    themeResId: Int
) : Dialog(activity, themeResId), View.OnClickListener {

    /**
     * The running close countdown, if any. The timer clears it when it finishes.
     */
    @JvmField
    var countdownTimer: CountdownAnimationTimer? = null

    /**
     * Set on the first onStop, so that later stops never repeat the callback.
     */
    private var dismissReported = false

    /**
     * Creates the whole content view of the dialog.
     */
    abstract fun createView(): View

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The user closes the dialog only through the click listener, after the delay.
        setCancelable(false)
        setContentView(createView())
    }

    override fun onClick(v: View?) {
        // Any view that uses the dialog as its listener closes it; no check on the delay is made
        // here.
        dismiss()
    }

    override fun onStop() {
        super.onStop()
        // Stops a countdown that is still running when the dialog stops, and drops the reference
        // to it.
        countdownTimer?.cancel()
        countdownTimer = null
        if (dismissReported) return
        dismissReported = true
        // Skipped without error when the content has no listener.
        adContent.listener?.onAdDismissed(adContent)
    }
}
