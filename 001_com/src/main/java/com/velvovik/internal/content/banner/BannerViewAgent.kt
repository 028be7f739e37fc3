/*
 * Drives a CASBannerView: it reads the initial size from XML attributes and loads ads through the
 * AdContentController base. Each loaded ad's view becomes the banner view's only child, and load,
 * failure, impression and click events are forwarded to viewListener. The refresh timer's elapsed
 * count is reset on each load, and the timer starts only when the view is actually visible.
 * Autoload is retried after a visible display or a show failure. In layout preview a colored stub
 * is drawn at the current size instead of loading anything.
 */
package com.velvovik.internal.content.banner

import android.content.Context
import android.graphics.Color
import android.util.AttributeSet
import android.util.Log
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.velvovik.internal.CASUtils
import com.velvovik.internal.content.AdContentController
import com.velvovik.internal.content.AdErrorWithCause
import com.velvovik.internal.content.AdImpressionTracker
import com.velvovik.internal.main.MainAdAdapter
import com.velvovik.internal.services.AdResultTask
import com.velvovik.internal.services.AppServices
import com.velvovik.mediation.MediationBannerAgent
import com.velvovik.mediation.core.MediationAd
import com.velvovik.mediation.core.MediationBannerAd
import com.velvovik.mediation.core.MediationSingleAd
import com.velvovik.mediation.debug
import com.velvovik.mediation.isDebugLogEnabled
import com.velvovik.sdk.AdFormat
import com.velvovik.sdk.android.R
import com.velvovik.sdk.base.CASHandler
import com.cleversolutions.ads.AdError
import com.cleversolutions.ads.AdSize
import com.cleversolutions.ads.AdViewListener
import com.cleversolutions.ads.android.CAS
import com.cleversolutions.ads.android.CASBannerView

internal typealias BannerController = BannerViewAgent

internal class BannerViewAgent(
    context: Context,
    view: CASBannerView,
    casID: String,
    attrs: AttributeSet?,
    defStyleAttr: Int
) : AdContentController(context, BannerAdContent(AdFormat.BANNER, casID)) {

    override val logTag: String
        get() = super.logTag + adSize

    val bannerView: CASBannerView?
    val refreshTimer = BannerRefreshJob(this)

    /**
     * Reads the size from the shared BannerAdContent request, so it reflects changes made by both
     * setAdSize and prepareRequest.
     */
    val adSize: AdSize get() = (request as BannerAdContent).adSize
    var requestedSizeId = -1
    var viewListener: AdViewListener? = null

    /**
     * Written here by selectLoader; it is volatile so that other threads see the newest value.
     */
    @Volatile
    var activeSizeId = -1

    init {
        bannerView = view
        var size: AdSize? = null
        if (attrs != null) {
            val ta = context.obtainStyledAttributes(
                attrs,
                R.styleable.CASBannerView,
                defStyleAttr,
                0
            )
            // bannerSize values map as follows: 0 leaves the request's default size, 1 gives a
            // smart banner, 3 an adaptive in-screen banner, 4 LEADERBOARD and 5 MEDIUM_RECTANGLE.
            // Any other value, including 2, gives BANNER.
            size = when (ta.getInt(R.styleable.CASBannerView_bannerSize, 0)) {
                1 -> AdSize.getSmartBanner(context)
                3 -> AdSize.getAdaptiveBannerInScreen(context)
                4 -> AdSize.LEADERBOARD
                5 -> AdSize.MEDIUM_RECTANGLE
                0 -> null
                else -> AdSize.BANNER
            }
            // A TypedArray must be recycled once its values are read.
            ta.recycle()
        }
        if (size != null) {
            debug("Set ad size: $size", Log.DEBUG)
            (request as BannerAdContent).setAdSize(size)
        }
        if (view.isInEditMode) {
            val stubView = TextView(context)
            stubView.setBackgroundColor(Color.rgb(0, 196, 147))
            stubView.setTextColor(Color.BLACK)
            stubView.text = "CAS Banner View"
            stubView.gravity = Gravity.CENTER
            // Adaptive sizes are replaced by BANNER in preview before the stub is sized.
            if (adSize.isAdaptive()) {
                debug("Set ad size: ${AdSize.BANNER}", Log.DEBUG)
                (request as BannerAdContent).setAdSize(AdSize.BANNER)
            }
            // toPixels gives the width in x and the height in y, which addView uses as the stub's
            // layout width and height.
            adSize.toPixels(context).apply {
                view.addView(stubView, x, y)
            }
        }
    }

    /**
     * Autoload needs it enabled, no load result pending, not loading, no current ad, and a CAS ID
     * either on the request or obtainable from CAS.manager.
     */
    fun tryAutoLoad() {
        if (!retryEnabled
            || loaded
            || loading
            || currentAd != null
            || (request as BannerAdContent).casId.isEmpty() && CAS.manager == null
        ) return

        load(null, 1)
    }

    /**
     * In edit mode no ad is requested. The stub child is resized to the current size and a load is
     * reported to the listener. The context argument is never used; the base always receives null.
     */
    override fun load(context: Context?, options: Int) {
        bannerView?.let {
            if (it.isInEditMode) {
                it.getChildAt(0)?.apply {
                    val params = layoutParams
                    params.width = adSize.widthPixels(it.context)
                    params.height = adSize.heightPixels(it.context)
                    layoutParams = params
                }
                notifyLoaded()
                return
            }
        }
        super.load(null, options)
    }

    override fun loadAd(format: AdFormat) {
        if (loaded || loading) {
            debug("Loading Ad in progress, please wait for the load response", Log.DEBUG)
            return
        }

        val currentAd = currentAd
        // An agent-type ad is marked inactive and has its impression completed, then loading
        // continues while it is still attached. A single ad is instead released on the main thread
        // with postLoad run after it, and this call returns without loading.
        if (currentAd != null) {
            if (currentAd is MediationBannerAgent) {
                try {
                    currentAd.isActiveAd = false
                    currentAd.impressionComplete()
                } catch (t: Throwable) {
                    if (isDebugLogEnabled(Log.WARN)) {
                        debug(
                            "${currentAd.sourceName}: Impression complete ${Log.getStackTraceString(t)}",
                            Log.WARN
                        )
                    }
                }
            } else if (currentAd is MediationSingleAd) {
                if (isDebugLogEnabled(Log.DEBUG)) {
                    debug("${currentAd.sourceName}: Single Ad destroy before load new ad", Log.DEBUG)
                }
                CASHandler.main {
                    releaseAd(false)
                    postLoad()
                }
                return
            }
        }

        // An empty CAS ID is filled from CAS.manager's managerID when a manager exists; otherwise
        // it stays empty.
        if ((request as BannerAdContent).casId.isEmpty()) {
            CAS.manager?.apply {
                (request as BannerAdContent).casId = managerID
            }
        }
        // The format argument is ignored in favour of the request's own format. This lets formats
        // chosen by setAdSize, such as INLINE_BANNER or MEDIUM_RECTANGLE, take effect.
        super.loadAd((request as BannerAdContent).format)
    }

    /**
     * The banner refresh interval from settings replaces activeSizeId only when it is 0 or more.
     * -1 keeps the previous value.
     */
    override fun selectLoader(adapter: MainAdAdapter) {
        super.selectLoader(adapter)
        if (adapter.isInitialized()) {
            requestedSizeId = adapter.initializer.settings.bannerRefreshSeconds
            if (requestedSizeId > -1) {
                activeSizeId = requestedSizeId
            }
        }
    }

    override fun releaseAd(destroy: Boolean) {
        // Destroy requests are dropped here; only a non-destroying release reaches the base.
        if (destroy) return
        super.releaseAd(false)
    }

    override fun destroyAd(ad: MediationAd) {
        // The refresh timer is cancelled and the banner view emptied before the base destroys the
        // ad.
        refreshTimer.cancelJob()
        try {
            bannerView?.removeAllViews()
        } catch (e: AssertionError) {
            throw e
        } catch (t: Throwable) {
            debug("Remove all child views " + Log.getStackTraceString(t), Log.ERROR)
        }
        super.destroyAd(ad)
    }

    override fun onLoaded(ad: MediationAd) {
        val view = bannerView
        // With no host view the ad cannot be attached, so it is destroyed and released straight
        // away.
        if (view == null) {
            try {
                ad.destroy()
            } catch (e: AssertionError) {
                throw e
            } catch (t: Throwable) {
                debug("On Destroy ad " + Log.getStackTraceString(t), Log.ERROR)
            }
            releaseAd(false)
            return
        }
        // Restarts the refresh timer's elapsed count for the newly loaded ad.
        refreshTimer.elapsedSeconds = 0
        var error: Throwable? = null
        try {
            // A failed cast or a failed view creation lands in the catch below and is handled as a
            // render failure.
            ad as MediationBannerAd
            ad.listener = this
            val childView = ad.createView(request as BannerAdContent, this)
            // A View can have only one parent, so the ad view is detached from any earlier parent
            // before it is added.
            CASUtils.removeFromParent(childView)
            try {
                view.removeAllViews()
            } catch (e: AssertionError) {
                throw e
            } catch (t: Throwable) {
                debug("Remove all child " + Log.getStackTraceString(t), Log.ERROR)
            }
            view.addView(childView)
            if (childView.visibility != View.VISIBLE) {
                childView.visibility = View.VISIBLE
            }
            notifyLoaded()
            impressionTracker?.apply {
                // Flag 32 marks the ad view as attached, and onImpressionTracked ignores
                // impressions until this flag is set.
                markFlag(32)
                // Deliver an impression that arrived before the view was attached
                if ((flags and 2) == 2) {
                    onImpressionTracked(this)
                }
            }
            impressionTracker?.onAdShown(ad, this)
            // Refresh and autoload start only when the view has a parent, is visible and sits in a
            // visible window, and that parent is shown if it is a ViewGroup. Otherwise the ad
            // stays loaded without refresh.
            if (view.parent != null && view.visibility == View.VISIBLE && view.windowVisibility == View.VISIBLE) {
                val parent = view.getParent() as? ViewGroup
                if (parent == null || parent.isShown) {
                    refreshTimer.start(this)
                    tryAutoLoad()
                } else debug("Loaded but view is invisible", Log.DEBUG)
            } else debug("Loaded but view is invisible", Log.DEBUG)

            // Dumps up to four levels of the banner's view hierarchy to the verbose log in
            // developer mode.
            if (AppServices.isDeveloperMode && isDebugLogEnabled(Log.VERBOSE)) {
                val sb = StringBuilder()
                sb.append('\n')
                appendViewTree(sb, view, "", isLast = true, depth = 1)
                debug(sb.toString(), Log.VERBOSE)
            }
            return
        } catch (t: Throwable) {
            error = t
        }

        // On a render failure, result code 16 is queued with the CAS ID, format, source id and
        // unit label, but only when a tracker exists. The ad is then released and reloaded with
        // options 3.
        if (error != null) {
            val message = "Render banner ad failed"
            debug("$message ${Log.getStackTraceString(error)}", Log.WARN)

            impressionTracker?.let { tracker ->
                CASHandler.work(
                    AdResultTask(
                        16,
                        (request as BannerAdContent).casId,
                        AdErrorWithCause(message, error),
                        (request as BannerAdContent).format,
                        tracker.sourceId,
                        tracker.unitLabel
                    )
                )
            }

            releaseAd(false)
            load(null, 3)
        }
    }

    override fun onLoadFailed(error: AdError) {
        // Only error code 1 releases the current ad. For other codes a shown ad is kept, its
        // refresh count is restarted and listeners hear a load rather than a failure.
        when (error.code) {
            1 -> releaseAd(false)
        }

        if (currentAd == null) notifyFailed(error)
        else {
            refreshTimer.elapsedSeconds = 0
            notifyLoaded()
        }
    }

    /**
     * The failure is reported after the ad is released. The autoload that follows is skipped by
     * tryAutoLoad if retry is disabled or a load is already pending.
     */
    override fun onAdFailedToShowInternal(ad: MediationAd, error: AdError) {
        val message = "Failed: $error"
        if (isDebugLogEnabled(Log.WARN)) {
            debug("${ad.sourceName}: $message", Log.WARN)
        }
        releaseAd(false)
        notifyFailed(error)

        tryAutoLoad()
    }

    override fun onImpressionTracked(impression: AdImpressionTracker) {
        // Bit 32 is set in onLoaded only after the view is added. Earlier impressions are just
        // logged here, and onLoaded replays them when bit 2 is set.
        if ((impression.flags and 32) != 32) {
            debug(
                "Impression callback called before ad view is attached: ${impression.getIdentifier()}",
                Log.WARN
            )
            return
        }
        try {
            impressionListener?.onAdImpression(impression)
            // With no banner view only the view listener is skipped; impressionListener has
            // already been called.
            viewListener?.onAdViewPresented(bannerView ?: return, impression)
        } catch (e: AssertionError) {
            throw e
        } catch (t: Throwable) {
            debug("On Ad View impression " + Log.getStackTraceString(t), Log.ERROR)
        }
    }

    override fun onClickTracked(ad: MediationAd) {
        // Returns with no callback when there is no banner view.
        viewListener?.onAdViewClicked(bannerView ?: return)
    }

    fun notifyLoaded() {
        try {
            // Listener exceptions other than AssertionError are logged and never propagated to the
            // caller.
            viewListener?.onAdViewLoaded(bannerView ?: return)
        } catch (e: AssertionError) {
            throw e
        } catch (t: Throwable) {
            debug("On Ad View Loaded " + Log.getStackTraceString(t), Log.ERROR)
        }
    }

    fun notifyFailed(error: AdError) {
        try {
            viewListener?.onAdViewFailed(bannerView ?: return, error)
        } catch (e: AssertionError) {
            throw e
        } catch (t: Throwable) {
            debug("Ad View Failed " + Log.getStackTraceString(t), Log.ERROR)
        }
    }

    companion object {
        /**
         * Writes one line per view, showing a tree connector, the class name, layout width and
         * height (-1 when the view has no params), its id, and visibility. Recursion stops after
         * depth 4, so a call at depth 1 prints the view plus three levels of descendants.
         */
        fun appendViewTree(
            buffer: StringBuilder,
            view: View,
            prevIndent: String,
            isLast: Boolean,
            depth: Int
        ) {
            if (depth > 4) return
            val pointer = if (isLast) "└── " else "├── "
            val params = view.layoutParams
            val w = params?.width ?: -1
            val h = params?.height ?: -1
            val isVisible = if (view.visibility == View.VISIBLE) " Visible" else " GONE"
            val id = if (view.id != View.NO_ID) {
                // Falls back to the numeric id when looking up the resource entry name throws.
                try {
                    " id=${view.resources.getResourceEntryName(view.id)}"
                } catch (e: Exception) {
                    " id=${view.id}"
                }
            } else ""
            buffer.append(prevIndent)
                .append(pointer)
                .append(view::class.java.simpleName)
                .append(" (w=").append(w).append(", h=").append(h).append(')')
                .append(id).append(isVisible).append('\n')
            if (view is ViewGroup && depth < 4) {
                // Below a last child the indent is blank; below any other child it gets a vertical
                // bar, so sibling branches stay connected.
                val indent = prevIndent + if (isLast) "    " else "│   "
                val childCount = view.childCount
                for (i in 0 until childCount) {
                    val child = view.getChildAt(i)
                    val childIsLast = i == view.childCount - 1
                    appendViewTree(buffer, child, indent, childIsLast, depth + 1)
                }
            }
        }
    }
}
