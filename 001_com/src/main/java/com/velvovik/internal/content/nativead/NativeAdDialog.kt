/*
 * Builds the full-screen view for a native ad shown as a dialog. A dimmed root holds a vertical
 * column with an app header on top and a white, rounded ad frame that fills the rest. The ad frame
 * hosts a CASNativeView sized to the whole screen in dp and filled from the mediation content. The
 * header shows the host app's icon, label and a tinted arrow. It becomes clickable only in a
 * delayed main-thread callback, with this holder as its click listener, and only if the dialog is
 * still showing then.
 */
package com.velvovik.internal.content.nativead

import android.app.Activity
import android.graphics.Color
import android.graphics.PorterDuff
import android.graphics.drawable.GradientDrawable
import android.util.DisplayMetrics
import android.view.Gravity
import android.view.View
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.velvovik.mediation.MediationNativeAdContent
import com.velvovik.sdk.android.R
import com.velvovik.sdk.base.CASHandler
import com.velvovik.sdk.nativead.CASNativeView
import com.cleversolutions.ads.AdSize

internal class NativeAdDialog(
    activity: Activity,
    adContent: MediationNativeAdContent
) : NativeAdHolder(activity, adContent, 3000L, 16973840) {

    override fun createView(): View {
        val res = context.resources
        val dm = res.displayMetrics

        val root = FrameLayout(context)
        root.layoutParams = FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT)
        // Alpha 70 of 255 gives a light translucent black backdrop behind the ad column.
        root.setBackgroundColor(Color.argb(70, 0, 0, 0))

        val container = LinearLayout(context)
        container.orientation = LinearLayout.VERTICAL
        container.gravity = Gravity.TOP or Gravity.CENTER_HORIZONTAL
        container.layoutParams = FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT)

        // This is 15% of the screen width, so 162 px on a 1080 px screen. It is used as the
        // header's left margin and is also subtracted from the header's width, so the header ends
        // flush with the right edge.
        val horizontalMargin = (dm.widthPixels * 0.15f).toInt()

        val headerLayout = createHeaderView(dm)
        var lp: LinearLayout.LayoutParams = LinearLayout.LayoutParams(
            dm.widthPixels - horizontalMargin,
            WRAP_CONTENT
        )
        // Converts dp to px with +0.5 rounding. For example, 6 dp at density 2.75 gives 16.5 + 0.5
        // = 17 px of gap below the header.
        lp.setMargins(horizontalMargin, 0, 0, (6f * dm.density + 0.5f).toInt())
        headerLayout.layoutParams = lp

        val frame = GradientDrawable()
        frame.cornerRadius = (14f * dm.density + 0.5f).toInt().toFloat()
        frame.setColor(Color.WHITE)
        val adFrame = FrameLayout(context)
        // Height 0 with weight 1 makes the ad frame take all the vertical space left under the
        // header.
        adFrame.layoutParams = LinearLayout.LayoutParams(MATCH_PARENT, 0, 1f)
        adFrame.background = frame
        // Clipping to the outline keeps the native view inside the rounded corners of the white
        // background.
        adFrame.clipToOutline = true

        val nv = CASNativeView(context)
        // Converts the screen size to dp for the template size. For example, 1080x2340 px at
        // density 3 gives 360x780.
        val widthDp = (dm.widthPixels / dm.density).toInt()
        val heightDp = (dm.heightPixels / dm.density).toInt()
        nv.setAdTemplateSize(AdSize.getInlineBanner(widthDp, heightDp))
        nv.renderer.populateViews(nv, adContent, 0, true)

        val closePadding = (5f / dm.density).toInt()
        nv.setPadding(closePadding, closePadding, closePadding, closePadding)
        val nlp = FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT)
        adFrame.addView(nv, nlp)

        container.addView(headerLayout)
        container.addView(adFrame)
        root.addView(container)
        return root
    }

    fun createHeaderView(dm: DisplayMetrics): LinearLayout {
        val raidus = (18f * dm.density + 0.5f).toInt().toFloat()
        val background = GradientDrawable()
        background.setColor(Color.argb(235, 245, 245, 245))
        // The radii pairs run top-left, top-right, bottom-right, bottom-left, so only the left
        // corners are rounded. This matches the header's right end touching the screen edge.
        background.cornerRadii =
            floatArrayOf(raidus, raidus, 0f, 0f, 0f, 0f, raidus, raidus)

        val header = LinearLayout(context)
        header.orientation = LinearLayout.HORIZONTAL
        header.gravity = Gravity.CENTER_VERTICAL
        header.background = background
        val padding = (12f * dm.density + 0.5f).toInt()

        val paddingY = (10f * dm.density + 0.5f).toInt()
        header.setPadding(padding, paddingY, (4f * dm.density + 0.5f).toInt(), paddingY)

        val appInfo = context.applicationInfo

        // Any failure while loading the icon is swallowed, so the header is still built, just
        // without an icon.
        try {
            val icon = context.packageManager.getApplicationIcon(appInfo)
            val iconView = ImageView(context)
            iconView.setImageDrawable(icon)
            val iconSize = (22f * dm.density + 0.5f).toInt()
            val lpIcon = LinearLayout.LayoutParams(iconSize, iconSize)
            lpIcon.rightMargin = (10f * dm.density + 0.5f).toInt()
            header.addView(iconView, lpIcon)
        } catch (ignored: Throwable) {
        }
        // Any failure while reading the label leaves the text view blank instead of aborting the
        // header.
        val appName = try {
            context.packageManager.getApplicationLabel(appInfo).toString()
        } catch (ignored: Throwable) {
            ""
        }
        val label = TextView(context)
        label.text = appName
        label.setTextColor(Color.BLACK)
        label.textSize = 16f
        label.maxLines = 1
        // Width 0 with weight 1 lets the label fill the space between the icon and the arrow.
        // maxLines 1 keeps the header a single row.
        header.addView(label, LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f))

        val closeAfterAppName = Color.rgb(26, 115, 232)
        val imageArrow = ImageView(context)
        imageArrow.setImageResource(R.drawable.cas_ip_ic_arrow_right)
        imageArrow.setColorFilter(closeAfterAppName, PorterDuff.Mode.SRC_IN)
        // The arrow starts disabled and is enabled together with the click listener in the delayed
        // callback below.
        imageArrow.isEnabled = false

        // The arrow's right margin is 10% of the screen width, for example 108 px on a 1080 px
        // screen.
        val horizontalMargin = (dm.widthPixels * 0.10f).toInt()
        val paddingIcon = (26f * dm.density + 0.5f).toInt()
        val lpArrow = LinearLayout.LayoutParams(paddingIcon, paddingIcon)
        lpArrow.leftMargin = (8f * dm.density + 0.5f).toInt()
        lpArrow.rightMargin = horizontalMargin
        header.addView(imageArrow, lpArrow)

        // The header becomes clickable only after the delay, if the dialog is still shown
        CASHandler.main(delay.toInt()) {
            if (isShowing) {
                imageArrow.isEnabled = true
                header.setOnClickListener(this)
            }
        }
        return header
    }
}
