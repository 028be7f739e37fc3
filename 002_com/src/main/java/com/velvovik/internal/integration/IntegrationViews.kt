/*
 * Holds shared state and view builders for the integration page. The object keeps the test ad
 * being shown and the latest check results, and it builds drawables and layouts sized in dp. Each
 * dp size converts as density times dp plus 0.5, truncated, so 18 dp at density 2.75 gives 50 px.
 */
package com.velvovik.internal.integration

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.annotation.DrawableRes

internal object IntegrationViews {

    /**
     * Set by TestNativeAd.showScreen and cleared in its destroy, but only while it still points at
     * that same ad.
     */
    var activeTestAd: TestNativeAd? = null

    /**
     * Written by LatestVersionChecker after each check, before the view is given the result.
     */
    var versionStatus: IntegrationStep? = null

    var configStatus: IntegrationStep? = null

    fun createGradientBackground(context: Context): GradientDrawable {
        // A half-transparent blue to grey gradient, drawn left to right.
        val backgroundDrawable = GradientDrawable(
            GradientDrawable.Orientation.LEFT_RIGHT,
            intArrayOf(
                Color.argb(128, 1, 114, 253),
                Color.argb(128, 103, 123, 136)
            )
        )
        backgroundDrawable.cornerRadius =
            (context.resources.displayMetrics.density * 18 + 0.5f).toInt().toFloat()
        return backgroundDrawable
    }

    fun createRoundedBackground(context: Context): GradientDrawable {
        val backgroundDrawable = GradientDrawable().apply {
            shape = GradientDrawable.RECTANGLE
            setColor(Color.argb(30, 131, 131, 131))
            cornerRadius = (context.resources.displayMetrics.density * 18 + 0.5f).toInt().toFloat()
            // Adds a 1 dp opaque grey border around the faint grey fill.
            setStroke(
                (context.resources.displayMetrics.density * 1 + 0.5f).toInt(),
                Color.argb(255, 158, 158, 158)
            )
        }
        return backgroundDrawable
    }

    fun createContainerLayout(
        context: Context,
        background: GradientDrawable
    ): LinearLayout {
        val container = LinearLayout(context)
        container.background = background
        val displayMetrics = context.resources.displayMetrics
        val dpToPx6 = (displayMetrics.density * 6 + 0.5f).toInt()
        container.setPadding(dpToPx6, dpToPx6, dpToPx6, dpToPx6)
        // The container spans the full width and wraps its height, with an 8 dp top margin that
        // spaces stacked containers apart.
        val compactLp = LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.WRAP_CONTENT
        )
        val displayMetrics1 = context.resources.displayMetrics
        compactLp.topMargin = (displayMetrics1.density * 8 + 0.5f).toInt()
        container.layoutParams = compactLp
        return container
    }
}

/**
 * Appends a 24 dp square icon with a 4 dp start margin; a resource id of 0 leaves the icon without
 * an image.
 */
internal fun LinearLayout.addIconView(@DrawableRes resourceId: Int): ImageView {
    val displayMetrics = context.resources.displayMetrics
    val dpToPx24 = (displayMetrics.density * 24 + 0.5f).toInt()
    return ImageView(context).apply {
        tag = "Icon"
        if (resourceId != 0) setImageResource(resourceId)
        LinearLayout.LayoutParams(dpToPx24, dpToPx24).apply {
            marginStart = (displayMetrics.density * 4 + 0.5f).toInt()
            layoutParams = this
        }
        addView(this)
    }
}

/**
 * Appends a white label; without params, the LinearLayout applies its default layout params when
 * the view is added.
 */
internal fun LinearLayout.addLabelView(label: String, params: ViewGroup.LayoutParams? = null): TextView {
    return TextView(context).apply {
        text = label
        params?.let { layoutParams = it }
        setTextColor(Color.WHITE)
        addView(this)
    }
}
