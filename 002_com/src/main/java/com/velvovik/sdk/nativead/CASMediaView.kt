/*
 * A frame container for native ad media that measures itself to a width-to-height ratio whenever
 * the parent does not fix both sides exactly. It fits that ratio inside the available space,
 * maxWidth and maxHeight, then passes the result to FrameLayout as exact specs so the children
 * fill it. The max limits are read once from XML attributes at construction. In the layout editor
 * a coloured label is added so the preview shows the view's area.
 */
package com.velvovik.sdk.nativead

import android.content.Context
import android.graphics.Color
import android.util.AttributeSet
import android.view.Gravity
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView

import com.velvovik.sdk.android.R

public class CASMediaView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0,
    defStyleRes: Int = 0
) : FrameLayout(context, attrs, defStyleAttr, defStyleRes) {

    public var imageScaleType: ImageView.ScaleType =
        ImageView.ScaleType.FIT_CENTER

    /**
     * Pixel upper bounds applied in onMeasure, where Int.MAX_VALUE means no limit; values from XML
     * overwrite these defaults in init.
     */
    public var maxWidth: Int = Int.MAX_VALUE

    public var maxHeight: Int = Int.MAX_VALUE

    /**
     * Width divided by height used by onMeasure; zero or below makes onMeasure fall back to plain
     * FrameLayout measurement.
     */
    internal var aspectRatio: Float = 1.7777778f

    init {
        val attributes = context.theme.obtainStyledAttributes(
            attrs,
            R.styleable.CASMediaView, 0, 0
        )
        try {
            maxWidth = attributes.getDimensionPixelSize(
                R.styleable.CASMediaView_maxWidth,
                Int.MAX_VALUE
            )
            maxHeight = attributes.getDimensionPixelSize(
                R.styleable.CASMediaView_maxHeight,
                Int.MAX_VALUE
            )
        } finally {
            // The TypedArray must be recycled even if reading an attribute throws, hence the
            // finally block.
            attributes.recycle()
        }

        if (isInEditMode) {
            val stub = TextView(context)
            stub.setBackgroundColor(Color.rgb(0, 196, 147))
            stub.setTextColor(Color.BLACK)
            stub.text = "CAS Media View"
            stub.gravity = Gravity.CENTER
            addView(stub, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        }
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // When both specs are EXACTLY the parent has fixed the size, so the ratio is ignored and
        // the else branch measures normally.
        val widthExactly = MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.EXACTLY
        val heightExactly = MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.EXACTLY

        if (!widthExactly || !heightExactly) {
            // With no child there is nothing to show, so the view collapses to 0x0.
            if (childCount == 0) {
                super.onMeasure(
                    MeasureSpec.makeMeasureSpec(0, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(0, MeasureSpec.EXACTLY)
                )
                return
            }

            val ratio = aspectRatio
            if (ratio <= 0f) {
                super.onMeasure(widthMeasureSpec, heightMeasureSpec)
                return
            }

            // Under AT_MOST the size is only an upper bound, and under UNSPECIFIED it may be 0,
            // which the check below replaces.
            var availableWidth = MeasureSpec.getSize(widthMeasureSpec)
            var availableHeight = MeasureSpec.getSize(heightMeasureSpec)

            // A zero size falls back to the screen size.
            if (availableWidth == 0 || availableHeight == 0) {
                val displayMetrics = context.resources.displayMetrics
                if (availableWidth == 0) {
                    availableWidth = displayMetrics.widthPixels
                }
                if (availableHeight == 0) {
                    availableHeight = displayMetrics.heightPixels
                }
            }

            // Apply the size constraints.
            var width = Math.min(availableWidth, maxWidth)
            var height = Math.min(availableHeight, maxHeight)

            // The ratio applies to the area inside the padding, and each derived size adds the
            // padding back.
            val contentWidth = width - paddingLeft - paddingRight
            val contentHeight = height - paddingTop - paddingBottom

            var adjustWidth = !widthExactly
            var adjustHeight = !heightExactly

            // Example with ratio 2, no padding and both sides AT_MOST 1000x800: content width 1000
            // is not below 800, so only the height is derived; 1000/2 = 500 fits, so the result is
            // 1000x500.
            if (adjustWidth && adjustHeight) {
                // If neither side is fixed, derive the smaller side from the larger one.
                if (contentWidth < contentHeight) {
                    adjustHeight = false
                } else {
                    adjustWidth = false
                }
            }

            // Example with ratio 2 and an area of 400x1000: 2*1000 = 2000 exceeds 400, so the
            // height is derived instead as 400/2 = 200, giving 400x200.
            if (adjustWidth) {
                // Derive the width from the height; if it does not fit, derive the height instead.
                val newWidth = (ratio * contentHeight).toInt() + paddingLeft + paddingRight
                if (newWidth > width) {
                    adjustHeight = true
                } else {
                    width = newWidth
                }
            }

            if (adjustHeight) {
                val newHeight = (contentWidth / ratio).toInt() + paddingTop + paddingBottom
                if (newHeight > height) {
                    // The height does not fit either, so derive the width from the height.
                    width = (ratio * contentHeight).toInt() + paddingLeft + paddingRight
                } else {
                    height = newHeight
                }
            }

            super.onMeasure(
                MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY)
            )
        } else {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec)
        }
    }
}
