/*
 * A native ad view whose direct child is normally the renderer's ad container; views added later
 * by inflation or code are moved into that container. The asset view properties tell the renderer
 * which views to fill when content is bound. setAdTemplateSize and setLayoutParams keep the
 * container's layout params derived from this view's own. Window attachment is forwarded to the
 * renderer, and several child-query methods are marked deprecated for callers because the ad
 * content lives inside the container.
 */
package com.velvovik.sdk.nativead

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView

import androidx.annotation.MainThread

import com.velvovik.internal.CASUtils
import com.velvovik.internal.content.nativead.NativeAdStyler
import com.velvovik.internal.content.nativead.NativeAdViewBinder
import com.cleversolutions.ads.AdSize

public open class CASNativeView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0,
    defStyleRes: Int = 0
) : FrameLayout(context, attrs, defStyleAttr, defStyleRes), NativeAdAssetViews {

    internal val renderer = NativeAdViewBinder(context)

    init {
        // Here childCount is 0, so the overridden addView takes its first branch and gives the
        // container params built by the renderer; later children go into the container.
        addView(renderer.adContainer)
    }

    @MainThread
    public fun setAdTemplateSize(size: AdSize) {
        // An unchanged size returns early, so the styling below is not reapplied.
        if (renderer.adSize == size) return
        renderer.adSize = size
        val params = layoutParams
        // If the first child is not the container, it also gets params derived from this view's.
        val cv = getChildAt(0)
        if (cv != null && cv != renderer.adContainer) {
            cv.layoutParams = renderer.createLayoutParams(params)
        }
        renderer.adContainer.layoutParams = renderer.createLayoutParams(params)
        NativeAdStyler.applyStyle(this, size, renderer.adContainer)
    }

    /**
     * Bind native ad content to this view.
     */
    @MainThread
    @JvmOverloads
    public fun bindAdContent(
        ad: NativeAdContent?,
        autoPopulateText: Boolean = true
    ) {
        // This view itself is passed as the asset views, so the renderer reads the properties
        // declared below.
        renderer.bindContent(ad, assetViews = this, autoPopulateText = autoPopulateText)
    }

    @Deprecated(
        "Renamed to bindAdContent",
        ReplaceWith("bindAdContent(ad)")
    )
    @MainThread
    public fun setNativeAd(ad: NativeAdContent?) {
        bindAdContent(ad, true)
    }

    @Deprecated(
        "To improve performance, please call setTemplateSize() once to create layout and setNativeAd() for each new NativeAdContent."
    )
    @MainThread
    public fun setNativeAdTemplate(ad: NativeAdContent, adSize: AdSize) {
        setAdTemplateSize(adSize)
        bindAdContent(ad, autoPopulateText = true)
    }

    override var headlineView: TextView? = null

    override var iconView: ImageView? = null

    override var mediaView: CASMediaView? = null

    /**
     * Only these five assets are reported as clickable, and unset ones are skipped; media,
     * icon-free assets like rating, price, store and label are not included.
     */
    override fun getClickableViews(): ArrayList<View> {
        return arrayOf(
            headlineView,
            advertiserView,
            bodyView,
            iconView,
            callToActionView
        ).filterNotNullTo(ArrayList(5))
    }

    override var adLabelView: TextView? = null

    override var storeView: TextView? = null

    override var priceView: TextView? = null

    override var starRatingView: View? = null

    override var advertiserView: TextView? = null

    override var callToActionView: Button? = null

    override var bodyView: TextView? = null

    override var adChoicesView: CASChoicesView? = null

    override var reviewCountView: TextView? = null

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        // The renderer is notified after the framework has attached the view.
        renderer.onViewAttached(this)
    }

    /**
     * Child params are rebuilt from the new params before this view applies them, so the container
     * follows any size change.
     */
    override fun setLayoutParams(params: ViewGroup.LayoutParams?) {
        val cv = getChildAt(0)
        if (cv != null && cv != renderer.adContainer) {
            cv.layoutParams = renderer.createLayoutParams(params)
        }
        renderer.adContainer.layoutParams = renderer.createLayoutParams(params)
        super.setLayoutParams(params)
    }

    override fun removeView(child: View) {
        // A direct child is removed by index; any other view is removed from the container, except
        // the ad choices view, which is left in place.
        val index = indexOfChild(child)
        if (index >= 0) {
            removeViewAt(index)
        } else if (child != adChoicesView) {
            renderer.adContainer.removeView(child)
        }
    }

    override fun removeAllViews() {
        // Clears the container's content but keeps the container. If the container is no longer a
        // direct child, it is detached, direct children are cleared and it is added back,
        // restoring it as the only child.
        renderer.adContainer.removeAllViews()
        if (renderer.adContainer.parent != this) {
            CASUtils.detachFromParent(renderer.adContainer)
            removeAllViewsInLayout()
            requestLayout()
            addView(renderer.adContainer)
        }
    }

    override fun addView(child: View?, index: Int, params: ViewGroup.LayoutParams?) {
        if (child == null) {
            super.addView(null, index, params)
            return
        }
        // The first child becomes a direct child after leaving any previous parent, with params
        // built from this view's; the container itself is always added directly.
        if (childCount == 0) {
            CASUtils.detachFromParent(child)
            super.addView(
                child, index, renderer.createLayoutParams(layoutParams)
            )
        } else if (renderer.adContainer == child) {
            super.addView(child, index, params)
        } else {
            // Any other view goes into the container, and the ad choices view is moved to the
            // front so newly added content does not cover it.
            renderer.adContainer.addView(child, params)
            val choicesView = adChoicesView
            if (choicesView != null && choicesView.parent == renderer.adContainer) {
                renderer.adContainer.bringChildToFront(choicesView)
            }
        }
    }

    /**
     * These overrides only call super; the annotations warn outside callers, while this class
     * keeps using them internally.
     */
    @Suppress("DEPRECATION")
    @Deprecated("This method is not available for native ad view.")
    override fun removeViewAt(index: Int) {
        super.removeViewAt(index)
    }

    @Suppress("DEPRECATION")
    @Deprecated("This method is not available for native ad view.")
    override fun getChildCount(): Int {
        return super.getChildCount()
    }

    @Suppress("DEPRECATION")
    @Deprecated("This method is not available for native ad view.")
    override fun indexOfChild(child: View?): Int {
        return super.indexOfChild(child)
    }

    @Suppress("DEPRECATION")
    @Deprecated(
        "This method is not available for native ad view. Please use findViewById() instead."
    )
    override fun getChildAt(index: Int): View? {
        return super.getChildAt(index)
    }
}
