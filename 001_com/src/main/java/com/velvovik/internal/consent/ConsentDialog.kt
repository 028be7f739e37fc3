/*
 * Builds a dialog whose white FrameLayout panel sits at the bottom of a transparent window. The
 * app layout is inflated into an inner content frame, and a ProgressBar is centred over it.
 * Binding then drives the spinner and the steps that show the content or hide the panel. The
 * window height is chosen in onStart from fullScreen.
 */
package com.velvovik.internal.consent

import android.app.Activity
import android.app.Dialog
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.view.Window
import android.widget.FrameLayout
import android.widget.ProgressBar

/**
 * Built-in consent sheet, used when the Material bottom sheet is not in the build. A white panel
 * at the bottom of the screen holds the content view; it starts collapsed with a progress spinner
 * until [binding] expands it.
 */
internal class ConsentDialog(activity: Activity) : Dialog(activity) {

    /** Lays the window out over the whole screen instead of wrapping the sheet at the bottom. */
    var fullScreen = false

    /**
     * The panel gives the dialog its only visible background, because the window itself is made
     * transparent.
     */
    private val sheet = FrameLayout(activity)
    /**
     * Starts as GONE, so the panel shows only the spinner until setStep(3) is called.
     */
    private val content = FrameLayout(activity)
    private val progress = ProgressBar(activity)

    @JvmField
    val binding = Binding()

    init {
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        sheet.setBackgroundColor(Color.WHITE)
        content.visibility = View.GONE
        sheet.addView(content, FrameLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT))
        sheet.addView(progress, FrameLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT, Gravity.CENTER))
        // super is called because the override of setContentView inflates into content and would
        // not install the panel.
        super.setContentView(sheet)
        window?.apply {
            // Without a transparent background, the window's own background would show around the
            // panel.
            setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            setGravity(Gravity.BOTTOM)
        }
    }

    /** The layout goes inside the sheet, so the progress and the sheet state stay in place. */
    override fun setContentView(layoutResID: Int) {
        // Clearing first means a second call replaces the layout rather than stacking it.
        content.removeAllViews()
        LayoutInflater.from(context).inflate(layoutResID, content, true)
    }

    override fun onStart() {
        super.onStart()
        // Read here rather than in init, because callers set fullScreen after construction.
        window?.setLayout(MATCH_PARENT, if (fullScreen) MATCH_PARENT else WRAP_CONTENT)
    }

    /**
     * An inner class, so it reaches the dialog's panel and views; one instance is created with
     * each dialog.
     */
    inner class Binding {
        /** A spinner over the content, shown while the form is not ready. */
        var showProgress: Boolean
            get() = progress.visibility == View.VISIBLE
            set(value) {
                progress.visibility = if (value) View.VISIBLE else View.GONE
            }

        /**
         * Sheet state, numbered as in the Material bottom sheet: 3 expands it so the content
         * shows, 5 hides the whole sheet, and any other value collapses it to the bare panel.
         */
        fun setStep(step: Int) {
            // For example, setStep(3) shows both the panel and the content, setStep(5) hides the
            // panel, and setStep(4) keeps the panel while hiding the content.
            sheet.visibility = if (step == 5) View.GONE else View.VISIBLE
            content.visibility = if (step == 3) View.VISIBLE else View.GONE
        }
    }
}
