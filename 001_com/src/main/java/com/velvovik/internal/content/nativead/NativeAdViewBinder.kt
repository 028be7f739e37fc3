/*
 * Owns a FrameLayout container that is placed inside a CASNativeView to hold the network's
 * rendering, and tracks which mediation content is shown there. bindContent first unbinds a
 * wrapper from any other view it was rendered in. populateViews then attaches the container and
 * fills each asset group. Once the view is in a window, registerAdView hands it to the network and
 * reports show, expiry or failure to the content's listener. The registrationPending flag links
 * these steps: populateViews clears it and registerAdView sets it again, so registration runs at
 * most once per populate, either immediately or from onViewAttached.
 */
package com.velvovik.internal.content.nativead

import android.content.Context
import android.util.Log
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout

import com.velvovik.internal.CASUtils
import com.velvovik.internal.content.AdErrorWithCause
import com.velvovik.mediation.DebugUnit
import com.velvovik.mediation.debug
import com.velvovik.mediation.isDebugLogEnabled
import com.velvovik.mediation.MediationNativeAdContent
import com.velvovik.mediation.core.MediationAd
import com.velvovik.sdk.android.R
import com.velvovik.sdk.base.CASHandler
import com.velvovik.sdk.nativead.CASNativeView
import com.velvovik.sdk.nativead.NativeAdContent
import com.cleversolutions.ads.AdError
import com.cleversolutions.ads.AdSize

import java.lang.ref.WeakReference

/**
 * Binder and tracker class for rendering and tracking interaction of Native Ad Views.
 */
class NativeAdViewBinder(context: Context) : DebugUnit {

    override val logTag: String
        get() = "Native Ad View"

    val container = FrameLayout(context)

    var content: MediationNativeAdContent? = null
    internal var boundContent: NativeAdContentWrapper? = null
    var registrationPending = true
    var adSize: AdSize? = null

    fun bindContent(content: NativeAdContent?, view: CASNativeView, populate: Boolean) {
        registrationPending = true
        // The incoming wrapper may still be rendered in another view, recorded weakly by
        // registerAdView; that view is unbound first so one content is not tracked in two views.
        val oldBound = content as? NativeAdContentWrapper
        if (oldBound != null) {
            val vRef = oldBound.viewRef.ref?.get()
            if (vRef != null && vRef != view) {
                oldBound.viewRef.ref = null
                vRef.renderer.unbindContent(vRef, oldBound.ad)
            }
        }

        val adContent = content as? NativeAdContentWrapper
        // Null or any non-wrapper content just clears both fields without populating.
        if (adContent == null) {
            boundContent = null
            this.content = null
        } else {
            val ad: MediationAd = adContent.ad
            if (isDebugLogEnabled(3)) {
                debug("${ad.sourceName}: Bind Ad Content", 3)
            }
            boundContent = adContent
            populateViews(view, adContent.ad, adContent.position, populate)
        }
    }

    fun populateViews(
        view: CASNativeView,
        ad: MediationNativeAdContent,
        position: Int,
        populate: Boolean
    ) {
        val oldContentView = content
        if (oldContentView != null) {
            // Rebinding the identical content returns early and leaves the current rendering
            // untouched.
            if (oldContentView == ad) return
            unbindContent(view, oldContentView)
        }
        content = ad

        if (view.hasOnClickListeners()) {
            view.setOnClickListener(null)
        }
        for (clickableView in view.getClickableViews()) {
            if (clickableView.hasOnClickListeners()) {
                clickableView.setOnClickListener(null)
            }
        }

        // The container is moved only when the view is not already its parent; removeFromParent
        // detaches it from any other parent first, since a View cannot be added while it has a
        // parent.
        if (container.parent != view) {
            view.removeAllViewsInLayout()
            view.requestLayout()
            CASUtils.removeFromParent(container)
            view.addView(container)
        }

        // Each asset group is bound in its own try, so one failing asset is logged at level 6 and
        // the rest still bind; AssertionError is rethrown instead of logged.
        try {
            NativeAdBinder.bindAdChoices(view, container, position, ad)
        } catch (e: Throwable) {
            if (e is AssertionError) throw e
            debug("Populate Ad Choices asset ${Log.getStackTraceString(e)}", 6)
        }

        try {
            NativeAdBinder.bindMedia(view, ad)
        } catch (e: Throwable) {
            if (e is AssertionError) throw e
            debug("Populate Ad Media asset ${Log.getStackTraceString(e)}", 6)
        }

        // Text assets are filled only when populate is true; ad choices, media, icon and rating
        // are always bound.
        if (populate) {
            try {
                NativeAdBinder.bindAssets(view, ad)
            } catch (e: Throwable) {
                if (e is AssertionError) throw e
                debug("Populate Ad Text assets ${Log.getStackTraceString(e)}", 6)
            }
        }

        try {
            NativeAdBinder.bindIcon(view, ad)
        } catch (e: Throwable) {
            if (e is AssertionError) throw e
            debug("Populate Ad Icon assets ${Log.getStackTraceString(e)}", 6)
        }

        try {
            NativeAdBinder.bindRating(view.starRatingView, ad.starRating)
        } catch (e: Throwable) {
            if (e is AssertionError) throw e
            debug("Populate Ad Star Rating assets ${Log.getStackTraceString(e)}", 6)
        }

        // Toggle small divider visibility for banners
        val size = adSize
        // Below 50dp high, the same bound that selects the small layout in NativeAdLayoutHelper,
        // the body divider shows only for non-empty body text.
        if (size != null && size.height < 50) {
            val divider = view.findViewById<View>(R.id.cas_native_body_divider)
            if (divider != null) {
                val body = ad.body
                divider.visibility = if (!body.isNullOrEmpty()) View.VISIBLE else View.GONE
            }
        }

        // Registration is allowed from here on; if the view is not yet in a window, onViewAttached
        // performs it later.
        registrationPending = false
        if (view.isAttachedToWindow) {
            registerAdView(view)
        } else {
            debug("The ad registration postponed until the view is attached to the window", 3)
        }
    }

    fun unbindContent(view: CASNativeView, content: MediationNativeAdContent) {
        try {
            // Only the identical bound instance is detached, and the field is cleared before the
            // callback, so an exception from the network still leaves this binder empty.
            if (this.content !== content) return
            this.content = null
            content.onDetachFromView(view, container, view)
        } catch (e: Throwable) {
            if (e is AssertionError) throw e
            debug("Detach from view error ${Log.getStackTraceString(e)}", 6)
        }
    }

    fun onViewAttached(view: CASNativeView) {
        registerAdView(view)

        // Two seconds after attach, the view is marked selected on the main thread.
        CASHandler.main(2000) { selectView(view) }

        if (!view.isHardwareAccelerated) {
            debug(
                "Attached to non-hardware accelerated window: some native ad views require hardware accelerated Activities to render properly.",
                4
            )
        }
    }

    /**
     * WRAP_CONTENT dimensions become the ad size in pixels when adSize is known, other values
     * become MATCH_PARENT, and null params give MATCH_PARENT both ways; (WRAP_CONTENT, 120) with a
     * 320x50 size gives 320dp in pixels by MATCH_PARENT.
     */
    fun toFrameLayoutParams(params: ViewGroup.LayoutParams?): FrameLayout.LayoutParams {
        return params?.let {
            FrameLayout.LayoutParams(
                when (it.width) {
                    ViewGroup.LayoutParams.WRAP_CONTENT -> adSize?.widthPixels(container.context)
                        ?: ViewGroup.LayoutParams.WRAP_CONTENT

                    else -> ViewGroup.LayoutParams.MATCH_PARENT
                },
                when (it.height) {
                    ViewGroup.LayoutParams.WRAP_CONTENT -> adSize?.heightPixels(container.context)
                        ?: ViewGroup.LayoutParams.WRAP_CONTENT

                    else -> ViewGroup.LayoutParams.MATCH_PARENT
                },
            )
        } ?: FrameLayout.LayoutParams(-1, -1)
    }

    fun registerAdView(view: CASNativeView) {
        // The flag is set back before any check, so a skipped, expired or failed attempt is not
        // retried until the next populate.
        if (registrationPending) return
        registrationPending = true
        val currentContent = content ?: return
        val listener = currentContent.listener
        if (listener == null) {
            if (isDebugLogEnabled(5)) {
                debug(
                    "${currentContent.sourceName}: Track Native Ad View skipped with mediation ad listener lost",
                    5
                )
            }
            return
        }
        if (currentContent.isExpired) {
            listener.onAdExpired(currentContent)
            return
        }

        try {
            currentContent.onRenderedInView(view, container, view, listener)
            val bound = boundContent
            if (bound != null) {
                // Remembers the rendering view weakly so a later bindContent to another view can
                // unbind it here.
                bound.viewRef.ref = WeakReference(view)
            }
        } catch (e: UnsupportedOperationException) {
            listener.onAdFailedToShow(
                currentContent,
                AdError(0, "The ad may have already been destroyed")
            )
            return
        } catch (e: Throwable) {
            listener.onAdFailedToShow(
                currentContent, AdErrorWithCause(
                    e.message ?: "The Native ad render failed",
                    e
                )
            )
            return
        }

        val parent = container.parent
        val manager = parent as? ViewGroup
        // If rendering left the container without a parent, it goes back into the view's first
        // child when that is a ViewGroup, otherwise into the view; a different parent gets a
        // transparent background.
        if (manager == null) {
            val wrapper = view.getChildAt(0)
            if (wrapper is ViewGroup) {
                wrapper.addView(container)
            } else {
                view.addView(container)
            }
        } else if (manager != view) {
            manager.setBackgroundColor(0)
        }

        // Reached only after a successful render, so onAdShowed fires at most once per populate.
        listener.onAdShowed(currentContent)
    }

    companion object {
        @JvmStatic
        fun selectView(view: CASNativeView) {
            view.isSelected = true
        }
    }
}
