/*
 * Wraps native ad assets in a FrameLayout that keeps the binder's container as its one direct
 * child. Every other child added later, including views inflated from XML, is moved into that
 * container. Layout params set on this view are converted and copied onto the container, so the
 * container follows the host's size. Callers set the template size once and then call
 * bindAdContent for each ad. The binder also gets the attach event and the asset view fields it
 * needs.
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
import com.velvovik.internal.content.nativead.NativeAdViewBinder
import com.velvovik.internal.content.nativead.NativeAdLayoutHelper.styleNativeAdView
import com.cleversolutions.ads.AdSize

/**
 * Native ad view for displaying native ad content.
 * For more details check [NativeAdAssetViews].
 */
open class CASNativeView : FrameLayout, NativeAdAssetViews {

    constructor(context: Context) : this(context, null, 0, 0)
    constructor(context: Context, attrs: AttributeSet?) : this(context, attrs, 0, 0)
    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) :
            this(context, attrs, defStyleAttr, 0)

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int, defStyleRes: Int) :
            super(context, attrs, defStyleAttr, defStyleRes){
        // The renderer has to be assigned before addView, because the overridden addView reads
        // renderer.container.
        renderer = NativeAdViewBinder(context)
        // At this point childCount is 0, so addView takes its first branch and installs the
        // container with params derived from this view's layoutParams.
        addView(renderer.container)
    }

    internal val renderer: NativeAdViewBinder

    override var adChoicesView: CASChoicesView? = null

    override var mediaView: CASMediaView? = null

    override var headlineView: TextView? = null

    override var iconView: ImageView? = null

    override var callToActionView: Button? = null

    override var bodyView: TextView? = null

    override var advertiserView: TextView? = null

    override var storeView: TextView? = null

    override var priceView: TextView? = null

    override var reviewCountView: TextView? = null

    override var adLabelView: TextView? = null

    override var starRatingView: View? = null

    /**
     * Specify size of native ad to prepare layouts.
     */
    @MainThread
    fun setAdTemplateSize(size: AdSize) {
        // Returning early for an equal size means layout and styling are only redone when the size
        // actually changes.
        if (renderer.adSize == size) return
        renderer.adSize = size
        val parentLayoutParams = layoutParams
        // Any first child other than the container gets the same derived params as the container.
        getChildAt(0).let {
            if (it != renderer.container && it != null)
                it.layoutParams = renderer.toFrameLayoutParams(parentLayoutParams)
        }
        renderer.container.layoutParams = renderer.toFrameLayoutParams(parentLayoutParams)
        styleNativeAdView(this, size, renderer.container)
    }

    /**
     * Binds loaded Native Ad content to this view.
     */
    @MainThread
    fun bindAdContent(ad: NativeAdContent?, autoPopulateText: Boolean) =
            renderer.bindContent(ad, this, autoPopulateText)

    /**
     * Binds loaded Native Ad content to this view.
     */
    @MainThread
    fun bindAdContent(ad: NativeAdContent?) =
            renderer.bindContent(ad, this, true)

    /**
     * Renamed to bindAdContent
     */
    @Deprecated("Renamed to bindAdContent", ReplaceWith("bindAdContent(ad)"))
    @MainThread
    fun setNativeAd(ad: NativeAdContent?) = bindAdContent(ad, true)

    /**
     * Because setAdTemplateSize returns early for an unchanged size, repeated calls here only
     * rebind content once the size has been set.
     */
    @Deprecated("To improve performance, please call setTemplateSize() once to create layout and setNativeAd() for each new NativeAdContent.")
    @MainThread
    fun setNativeAdTemplate(ad: NativeAdContent, adSize: AdSize) {
        setAdTemplateSize(adSize)
        bindAdContent(ad, true)
    }

    /**
     * The result holds at most five views, in this order, with unset ones dropped. The media,
     * rating, price, store, label and ad choices views are never included.
     */
    override fun getClickableViews(): ArrayList<View> =
            arrayOf<View?>(
                    headlineView,
                    advertiserView,
                    bodyView,
                    iconView,
                    callToActionView
            ).filterNotNullTo(ArrayList(5))

    /**
     * The renderer is notified only after super has attached this view to a window.
     */
    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        renderer.onViewAttached(this)
    }

    /**
     * The container's params are updated before super stores the params on this view, so both
     * change together.
     */
    override fun setLayoutParams(params: ViewGroup.LayoutParams?) {
        getChildAt(0).let {
            if(it != renderer.container && it != null)
                it.layoutParams = renderer.toFrameLayoutParams(params)
        }
        renderer.container.layoutParams = renderer.toFrameLayoutParams(params)
        super.setLayoutParams(params)
    }

    /**
     * Routing rule: the first child becomes the direct child. The container itself may be re-added
     * directly. Every later child goes into the container.
     */
    override fun addView(child: View?, index: Int, params: ViewGroup.LayoutParams?) {
        if (child == null) {
            super.addView(null, index, params)
        } else if (childCount == 0) {
            CASUtils.removeFromParent(child)
            super.addView(child, index, renderer.toFrameLayoutParams(layoutParams))
        } else if(renderer.container == child){
            super.addView(child, index, params)
        } else {
            renderer.container.addView(child, params)
            // Keeps the ad choices view drawn above newly added assets, but only when it sits
            // directly inside the container.
            adChoicesView?.let { adView ->
                if(adView.parent == renderer.container)
                    renderer.container.bringChildToFront(adView)
            }
        }
    }

    /**
     * A direct child is removed by index. Otherwise the view is removed from the container, unless
     * it is the ad choices view, which this path leaves in place.
     */
    override fun removeView(child: View) {
        var index = indexOfChild(child)
        if (index >= 0) {
            removeViewAt(index)
            return
        }
        if (child != adChoicesView) {
            renderer.container.removeView(child)
        }
    }

    /**
     * Clears the assets but keeps the container. If the container has left this view, it is
     * detached from its parent and added back as the only child through the first branch of
     * addView.
     */
    override fun removeAllViews() {
        renderer.container.removeAllViews()
        if(renderer.container.parent != this) {
            CASUtils.removeFromParent(renderer.container)
            removeAllViewsInLayout()
            requestLayout()
            addView(renderer.container)
        }
    }

    // <editor-fold defaultstate="collapsed" desc="Lock deprecated ViewGroup methods">
    /**
     * This method is not available for native ad view. Please use findViewById() instead.
     */
    @Deprecated("This method is not available for native ad view. Please use findViewById() instead.")
    @Suppress("DeprecatedCallableAddReplaceWith")
    override fun getChildAt(index: Int): View? {
        // These overrides only delegate to super. The deprecation warns outside callers, while
        // removeView, setLayoutParams and setAdTemplateSize still call them internally.
        return super.getChildAt(index)
    }

    /**
     * This method is not available for native ad view.
     */
    @Deprecated("This method is not available for native ad view.")
    override fun indexOfChild(child: View?): Int {
        return super.indexOfChild(child)
    }

    /**
     * This method is not available for native ad view.
     */
    @Deprecated("This method is not available for native ad view.")
    override fun getChildCount(): Int {
        return super.getChildCount()
    }

    @Deprecated("This method is not available for native ad view.")
    override fun removeViewAt(index: Int) {
        super.removeViewAt(index)
    }
    // </editor-fold>
}
