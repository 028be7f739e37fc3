/*
 * A FrameLayout that sizes itself to keep a width-to-height aspectRatio, 16:9 by default, within
 * maxWidth and maxHeight. Those limits come from the view's styled attributes. onMeasure works out
 * a final width and height from the incoming specs, the limits and the padding. It then passes
 * both sizes to FrameLayout as EXACTLY specs, so the children are laid out inside that box. In the
 * layout editor it shows a coloured placeholder label instead.
 */
package com.velvovik.sdk.nativead

import android.content.Context
import android.graphics.Color
import android.util.AttributeSet
import android.view.Gravity
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView

import com.velvovik.sdk.android.R

import kotlin.math.min

class CASMediaView : FrameLayout {

    /**
     * Width divided by height; a value of zero or less turns ratio sizing off in onMeasure.
     */
    internal var aspectRatio: Float = 16f / 9f

    /**
     * Caps the outer size, padding included; Int.MAX_VALUE means no limit and is also the default
     * when the attribute is absent.
     */
    var maxWidth: Int = Int.MAX_VALUE

    var maxHeight: Int = Int.MAX_VALUE

    var imageScaleType: ImageView.ScaleType = ImageView.ScaleType.FIT_CENTER

    constructor(context: Context) : this(context, null, 0, 0)

    constructor(context: Context, attrs: AttributeSet?) : this(context, attrs, 0, 0)

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : this(context, attrs, defStyleAttr, 0)

    constructor(context: Context, attrs: AttributeSet?, defStyle: Int, defRes: Int) : super(context, attrs, defStyle, defRes) {
        // The TypedArray is recycled in finally so it is released even if reading a dimension
        // throws.
        val typed = context.theme.obtainStyledAttributes(attrs, R.styleable.CASMediaView, 0,0)
        try {
            maxWidth = typed.getDimensionPixelSize(R.styleable.CASMediaView_maxWidth, Int.MAX_VALUE)
            maxHeight = typed.getDimensionPixelSize(R.styleable.CASMediaView_maxHeight, Int.MAX_VALUE)
        } finally {
            typed.recycle()
        }
        if (isInEditMode) {
            val textView = TextView(context)
            textView.setBackgroundColor(Color.rgb(0,196, 147))
            textView.setTextColor(Color.BLACK)
            textView.text = "CAS Media View"
            textView.gravity = Gravity.CENTER
            addView(textView, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT)
        }
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // True means this side is not fixed by the parent and may be derived from the ratio.
        var frameWidth = MeasureSpec.getMode(widthMeasureSpec) != MeasureSpec.EXACTLY
        var frameHeight = MeasureSpec.getMode(heightMeasureSpec) != MeasureSpec.EXACTLY

        if (!frameHeight && !frameWidth) {
            return super.onMeasure(widthMeasureSpec, heightMeasureSpec)
        }

        // With no children, the view collapses to 0x0 whatever the parent allows.
        if (childCount == 0) {
            return super.onMeasure(
                MeasureSpec.makeMeasureSpec(0, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(0, MeasureSpec.EXACTLY)
            )
        }

        if (aspectRatio <= 0.0f) {
            return super.onMeasure(widthMeasureSpec, heightMeasureSpec)
        }

        var contentWidth = MeasureSpec.getSize(widthMeasureSpec)
        var contentHeight = MeasureSpec.getSize(heightMeasureSpec)
        // A zero size, for example from an UNSPECIFIED spec, falls back to the screen size in
        // pixels.
        if (contentWidth == 0 || contentHeight == 0) {
            val displayMetrics = context.resources.displayMetrics
            if (contentWidth == 0) contentWidth = displayMetrics.widthPixels
            if (contentHeight == 0) contentHeight = displayMetrics.heightPixels
        }

        contentWidth = min(contentWidth, maxWidth)
        contentHeight = min(contentHeight, maxHeight)

        val desireWidth = contentWidth - paddingLeft - paddingRight
        val desireHeight = contentHeight - paddingTop - paddingBottom

        // When neither side is fixed, derive the larger side from the smaller one
        if (frameWidth && frameHeight) {
            // Example: an inner size of 1000x600 keeps the width and derives the height; 400x900
            // keeps the height and derives the width.
            if (desireWidth < desireHeight) {
                frameHeight = false
            } else {
                frameWidth = false
            }
        }

        if (frameWidth) {
            // Example: desireHeight 300 at 16:9 gives 533 plus horizontal padding; if that is
            // wider than allowed, the height is derived from the width instead.
            val ratioWidth = (desireHeight * aspectRatio).toInt() + paddingLeft + paddingRight
            if (ratioWidth > contentWidth) {
                // Width does not fit, derive the height from the width instead
                frameHeight = true
            } else {
                contentWidth = ratioWidth
            }
        }

        if (frameHeight) {
            val ratioHeight = (desireWidth / aspectRatio).toInt() + paddingTop + paddingBottom
            if (ratioHeight > contentHeight) {
                // If even the derived height exceeds the limit, the height stays at the cap and
                // the width is recomputed from it.
                contentWidth = (desireHeight * aspectRatio).toInt() + paddingLeft + paddingRight
            } else {
                contentHeight = ratioHeight
            }
        }

        super.onMeasure(
            MeasureSpec.makeMeasureSpec(contentWidth, MeasureSpec.EXACTLY),
            MeasureSpec.makeMeasureSpec(contentHeight, MeasureSpec.EXACTLY)
        )
    }
}
