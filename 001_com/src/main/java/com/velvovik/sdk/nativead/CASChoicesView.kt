/*
 * A FrameLayout that keeps its own FrameLayout params and those of its child icons aligned to a
 * single gravity value, reapplying it whenever gravity is set.
 */
package com.velvovik.sdk.nativead

import android.content.Context
import android.util.AttributeSet
import android.view.Gravity
import android.view.ViewGroup
import android.widget.FrameLayout

/**
 * Container of the AdChoices icon given by the ad network.
 * Set it as [NativeAdAssetViews.adChoicesView]; the SDK fills it when the ad is bound.
 */
class CASChoicesView : FrameLayout {

    /**
     * Both shorter constructors chain to the three-argument one with a default style of 0, so
     * creation from code and XML inflation reach the same FrameLayout constructor.
     */
    constructor(context: Context) : this(context, null, 0)
    constructor(context: Context, attrs: AttributeSet?) : this(context, attrs, 0)
    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) :
            super(context, attrs, defStyleAttr)

    /**
     * Corner in which the icon is placed, as [Gravity] flags. It applies to the icon inside this
     * view and to this view inside a FrameLayout parent.
     */
    var gravity: Int = Gravity.TOP or Gravity.RIGHT
        set(value) {
            field = value
            (layoutParams as? FrameLayout.LayoutParams)?.let {
                it.gravity = value
                // Reassigning the params, rather than only changing their field, makes the view
                // re-run layout with the new gravity.
                layoutParams = it
            }
            // Children whose params are not FrameLayout.LayoutParams keep their own gravity; the
            // params changed in place here are picked up by the requestLayout below.
            for (i in 0 until childCount) {
                (getChildAt(i).layoutParams as? FrameLayout.LayoutParams)?.gravity = value
            }
            requestLayout()
        }

    /**
     * Icons added without layout params wrap their content and sit in the [gravity] corner.
     */
    override fun generateDefaultLayoutParams(): FrameLayout.LayoutParams {
        // The current gravity is copied when an icon is added; later changes reach the icon
        // through the setter's loop over the children.
        return FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.WRAP_CONTENT,
            ViewGroup.LayoutParams.WRAP_CONTENT,
            gravity
        )
    }
}
