/*
 * Binds a CASBannerView to the shared ad-content load cycle, turning each loaded mediation banner
 * ad into a child view and reporting the results to the view's AdViewListener. A BannerAdRequest
 * holds the size and format; the XML attribute in init and the sdk settings in selectLoader update
 * its size data. Loads start through startLoad or loadAd, and results come back through
 * onAdLoaded2, onLoadFailed and onAdShowFailed. These callbacks render the ad, release it and
 * restart loading as needed, and BannerLoadTimer drives refreshes. Impressions reach the listeners
 * only after the rendered view has set flag bit 32 on the show record.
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
import androidx.annotation.AnyThread
import androidx.annotation.MainThread
import com.velvovik.internal.CASUtils
import com.velvovik.internal.StringUtils
import com.velvovik.internal.content.AdContentController
import com.velvovik.internal.content.CasAdContentInfo
import com.velvovik.internal.content.LoadError
import com.velvovik.internal.main.MainAdAdapter
import com.velvovik.internal.services.AdResultTask
import com.velvovik.internal.services.SdkService
import com.velvovik.mediation.DebugUnitLogger
import com.velvovik.mediation.MediationBannerAgent
import com.velvovik.mediation.core.MediationAd
import com.velvovik.mediation.core.MediationBannerAd
import com.velvovik.mediation.core.MediationSingleAd
import com.velvovik.sdk.AdFormat
import com.velvovik.sdk.android.R
import com.velvovik.sdk.base.CASHandler
import com.cleversolutions.ads.AdError
import com.cleversolutions.ads.AdSize
import com.cleversolutions.ads.AdViewListener
import com.cleversolutions.ads.android.CAS
import com.cleversolutions.ads.android.CASBannerView

/**
 * The view is the container that every rendered banner is added to; attrs and defStyleAttr are
 * read only once, in init, to pick the starting size.
 */
internal class BannerAdAgent(
    context: Context,
    val view: CASBannerView,
    casID: String,
    attrs: AttributeSet?,
    defStyleAttr: Int
) : AdContentController<BannerAdRequest>(
    context, BannerAdRequest(AdFormat.BANNER, casID)
) {

    /**
     * Cancelled whenever an ad is destroyed, and started only after a render while the banner is
     * attached and visible.
     */
    private val loadTimer: BannerLoadTimer = BannerLoadTimer(this)
    /**
     * Updated on every selectLoader call with an initialized adapter, so it can hold -1 when the
     * settings give no size.
     */
    var lastSizeId = -1
    var viewListener: AdViewListener? = null

    /**
     * Keeps the last non-negative size id from the settings; a later -1 never clears it.
     */
    @Volatile
    var pendingSizeId = -1

    val adSize: AdSize
        get() = request.adSize

    override val logTag: String
        get() = super.logTag + adSize

    init {
        attrs?.let {
            val a = context.obtainStyledAttributes(it, R.styleable.CASBannerView, defStyleAttr, 0)
            // A bannerSize value of 0 leaves the request default; 1, 3, 4 and 5 map to specific
            // sizes, and any other value, including 2, becomes BANNER.
            a.getInt(R.styleable.CASBannerView_bannerSize, 0).let { sizeValue ->
                if (sizeValue != 0) {
                    request.adSize = when (sizeValue) {
                        1 -> AdSize.getSmartBanner(context)
                        3 -> AdSize.getAdaptiveBannerInScreen(context)
                        4 -> AdSize.LEADERBOARD
                        5 -> AdSize.MEDIUM_RECTANGLE
                        else -> AdSize.BANNER
                    }
                }
            }
            // The TypedArray must be recycled once read, so the read happens before this call.
            a.recycle()
        }
        view.apply {
            // Design-time preview only: a coloured placeholder stands in for an ad and no request
            // is made.
            if (isInEditMode) {
                val textView = TextView(context).apply {
                    setBackgroundColor(Color.rgb(0, 196, 147))
                    setTextColor(Color.BLACK)
                    text = "CAS Banner View"
                    gravity = Gravity.CENTER
                }
                // Adaptive sizes are switched to BANNER before toPixels so that the placeholder
                // gets a fixed pixel size.
                if (this@BannerAdAgent.adSize.isAdaptive()) {
                    this@BannerAdAgent.request.adSize = AdSize.BANNER
                }
                val sizePx = this@BannerAdAgent.adSize.toPixels(context)
                addView(textView, sizePx.x, sizePx.y)
            }
        }
    }

    override fun startLoad(context: Context?, mode: Int) {
        // In edit mode the placeholder is resized to the current adSize and success is reported
        // without loading.
        if (view.isInEditMode) {
            view.getChildAt(0)?.let {
                val size = adSize
                val params = it.layoutParams
                params.width = size.widthPixels(view.context)
                params.height = size.heightPixels(view.context)
                it.layoutParams = params
            }
            notifyLoaded()
        } else {
            // The context argument is replaced with null before it reaches the base class.
            super.startLoad(null, mode)
        }
    }

    fun autoLoad() {
        // Loads again only if timer reloads are on, the agent is idle, no ad is held, and either a
        // CAS id is set or a global manager exists from which loadAd can take one.
        if (reloadOnTimer && !loading && !loaded && currentAd == null
            && (request.casId.isNotEmpty()
                    || CAS.manager != null)
        ) {
            startLoad(null, 1)
        }
    }

    @MainThread
    override fun loadAd(format: AdFormat) {
        // A second call during a load, or while loaded, is logged and dropped.
        if (loading || loaded) {
            DebugUnitLogger.log(this, "Loading Ad in progress, please wait for the load response", Log.DEBUG)
            return
        }
        currentAd?.let {
            when (it) {
                is MediationBannerAgent -> {
                    try {
                        // The old banner is marked inactive and its impression is closed before a
                        // new load; a failure here is only logged, so the load still goes ahead.
                        it.isActiveAd = false
                        it.impressionComplete()
                    } catch (e: Throwable) {
                        if (DebugUnitLogger.isLoggable(this, Log.WARN)) {
                            DebugUnitLogger.log(
                                this,
                                StringUtils.newBuilder(it.sourceName + ": Impression complete", ' ')
                                    .append(Log.getStackTraceString(e)).toString(),
                                Log.WARN
                            )
                        }
                    }
                }
                is MediationSingleAd -> {
                    if (DebugUnitLogger.isLoggable(this, Log.DEBUG)) {
                        DebugUnitLogger.log(this, it.sourceName + ": Single Ad destroy before load new ad", Log.DEBUG)
                    }
                    // A single-use ad is not reused: it is released and the reload is posted to
                    // the main thread, and this call returns without calling super.loadAd.
                    CASHandler.main { destroyAndReload(this) }
                    return
                }
            }
        }

        val manager = CAS.manager
        // An empty CAS id is filled from the manager's id before the request is sent;
        // request.format is passed on, not the format argument.
        if (request.casId.isEmpty() && manager != null) {
            request.casId = manager.managerID
        }

        super.loadAd(request.format)
    }

    override fun selectLoader(mainAdapter: MainAdAdapter) {
        super.selectLoader(mainAdapter)

        // The size id is read only after the base class has picked the loader, and only from an
        // initialized adapter.
        if (!mainAdapter.isInitialized) return
        val sdkService = mainAdapter.services

        val sizeID = sdkService.settings.bannerSizeId
        lastSizeId = sizeID
        if (sizeID > -1) {
            pendingSizeId = sizeID
        }
    }

    override fun releaseAd(destroy: Boolean) {
        // A destroying release is ignored here; only non-destroying releases reach the base class.
        if (destroy) {
            return
        }
        super.releaseAd(false)
    }

    override fun destroyAdInternal(ad: MediationAd) {
        // The refresh timer is stopped before the old ad's views are removed, so it cannot fire
        // against a cleared container.
        loadTimer.cancelJob()
        try {
            view.removeAllViews()
        } catch (e: Throwable) {
            DebugUnitLogger.log(this, "Remove all child views " + Log.getStackTraceString(e), Log.ERROR)
        }
        super.destroyAdInternal(ad)
    }

    @AnyThread
    override fun onAdLoaded2(ad: MediationAd) {
        val bannerAd = view ?: kotlin.run {
            try {
                ad.destroy()
            } catch (e: Throwable) {
                DebugUnitLogger.log(this, "On Destroy ad " + Log.getStackTraceString(e), Log.ERROR)
            }
            releaseAd(false)
            return
        }
        // The refresh countdown restarts from zero for each newly delivered ad.
        loadTimer.elapsedTime = 0

        try {
            // The ad is cast to MediationBannerAd and this agent becomes its listener before its
            // view is built; a failed cast falls through to the render-failure path below.
            val adView = (ad as MediationBannerAd)
                .apply {
                    setListener(this@BannerAdAgent)
                }.createView(request, this@BannerAdAgent)
            // The ad view is detached from any earlier parent because addView rejects a child that
            // already has one.
            CASUtils.removeFromParent(adView)

            try {
                bannerAd.removeAllViews()
            } catch (e: Throwable) {
                DebugUnitLogger.log(this, "Remove all child " + Log.getStackTraceString(e), Log.ERROR)
            }

            bannerAd.addView(adView)
            // The ad view is forced visible so that a view reused in a hidden state still shows.
            if (adView.visibility != View.VISIBLE) {
                adView.visibility = View.VISIBLE
            }
            notifyLoaded()
            // Setting bit 32 marks the view as rendered; if bit 2 was already set, the impression
            // recorded earlier is forwarded now, because onImpressionRecorded ignores records
            // without bit 32.
            showRecord?.let {
                it.testAndSetFlag(32)
                if ((it.flags and 2) == 2) {
                    onImpressionRecorded(it)
                }
            }
            showRecord?.onAdShown(ad, this)

            // The refresh timer starts only when the banner is attached, visible, in a visible
            // window and has a shown parent; a parent that is not a ViewGroup passes, because null
            // is not equal to false.
            if (bannerAd.parent != null && bannerAd.visibility == View.VISIBLE && bannerAd.windowVisibility == View.VISIBLE
                && (bannerAd.parent as? ViewGroup)?.isShown != false
            ) {
                loadTimer.start(this)
                autoLoad()
            }

            if (SdkService.isDebugMode() && DebugUnitLogger.isLoggable(this, Log.VERBOSE)) {
                DebugUnitLogger.log(this, buildString {
                    append("\n")
                    appendViewTree(this, bannerAd, "", true, 1)
                }, Log.VERBOSE)
            }
        } catch (e: Throwable) {
            // On a render failure, a result task is posted to the worker with the source and unit
            // of the show record, the ad is released, and loading restarts in mode 3.
            DebugUnitLogger.log(this, "Render banner ad failed " + Log.getStackTraceString(e), Log.WARN)

            showRecord?.let {
                var loadError = LoadError("Render banner ad failed", e)
                val result = AdResultTask(
                    16, request.casId, loadError,
                    request.format, it.source.id, it.unitLabel, 64
                )
                CASHandler.work(result)
            }
            releaseAd(false)
            startLoad(null, 3)
        }
    }

    @AnyThread
    override fun onLoadFailed(error: AdError) {
        // Error code 1 releases the current ad first; if an ad is still held afterwards, the
        // failure is reported as a load, so the displayed banner remains and its countdown resets.
        if (error.code == 1) {
            releaseAd(false)
        }
        if (currentAd == null) {
            notifyFailed(error)
        } else {
            loadTimer.elapsedTime = 0
            notifyLoaded()
        }
    }

    @AnyThread
    override fun onAdShowFailed(ad: MediationAd, error: AdError) {
        val message = "Failed: $error"
        if (DebugUnitLogger.isLoggable(this, Log.WARN)) {
            DebugUnitLogger.log(this, ad.sourceName + ": " + message, Log.WARN)
        }
        // The failed ad is dropped and the failure reported before autoLoad, because autoLoad does
        // nothing while an ad is held.
        releaseAd(false)
        notifyFailed(error)
        autoLoad()
    }

    @AnyThread
    override fun onImpressionRecorded(impression: CasAdContentInfo) {
        // Only records whose view has rendered (bit 32, set in onAdLoaded2) are passed on, to the
        // impression listener and then to the view listener.
        if ((impression.flags and 32) != 32) {
            return
        }
        try {
            // Listener exceptions are caught and logged so that they cannot break the SDK callback
            // flow.
            impressionListener?.onAdImpression(impression)
            viewListener?.let {
                view?.let { view ->
                    it.onAdViewPresented(view, impression)
                }
            }
        } catch (e: Throwable) {
            DebugUnitLogger.log(this, "On Ad View impression " + Log.getStackTraceString(e), Log.ERROR)
        }
    }

    override fun onAdClickedInternal(ad: MediationAd) {
        viewListener?.let {
            view?.let { view ->
                it.onAdViewClicked(view)
            }
        }
    }

    private fun notifyLoaded() {
        try {
            viewListener?.let {
                view?.let { view ->
                    it.onAdViewLoaded(view)
                }
            }
        } catch (e: Throwable) {
            DebugUnitLogger.log(this, "On Ad View Loaded " + Log.getStackTraceString(e), Log.ERROR)
        }
    }

    private fun notifyFailed(e: AdError) {
        try {
            viewListener?.let {
                view?.let { view ->
                    it.onAdViewFailed(view, e)
                }
            }
        } catch (e: Throwable) {
            DebugUnitLogger.log(this, "Ad View Failed " + Log.getStackTraceString(e), Log.ERROR)
        }
    }

    private companion object {

        @JvmStatic
        private fun destroyAndReload(agent: BannerAdAgent) {
            agent.releaseAd(false)
            // scheduleLoad is used instead of loadAd, which would find the same single ad again
            // and loop.
            agent.scheduleLoad()
        }

        // Appends the view hierarchy as a text tree, down to depth 4, for debug logging.
        private fun appendViewTree(
            builder: StringBuilder,
            view: View,
            prefix: String,
            isLast: Boolean,
            depth: Int
        ) {
            // Depth starts at 1 and children are visited only below depth 4, so at most four
            // levels are printed.
            if (depth > 4) return
            val connector = if (isLast) "└── " else "├── "
            val params = view.layoutParams
            // Missing layout params print as -1, the same value that MATCH_PARENT gives.
            val width = params?.width ?: -1
            val height = params?.height ?: -1
            val tag = view.tag?.toString()?.let {
                " tag=$it"
            } ?: ""
            // The id prints as its resource entry name when one resolves, and otherwise as the raw
            // number.
            val style = view.takeIf { it.id != View.NO_ID }
                ?.let {
                    try {
                        " id=" + it.resources.getResourceEntryName(it.id)
                    } catch (e: Exception) {
                        " id=" + it.id
                    }
                } ?: ""

            builder.append(prefix)
                .append(connector)
                .append("${view.javaClass.simpleName} (w=$width, h=$height)$style$tag\n")

            if (view is ViewGroup && depth < 4) {
                // Each level indents by four columns and carries a vertical bar while siblings
                // follow; for example, a root at depth 1 with isLast true prints "└──
                // CASBannerView (w=…, h=…)", and its children are indented by four spaces.
                val childPrefix = prefix + if (isLast) "    " else "│   "
                for (i in 0 until view.childCount) {
                    val child = view.getChildAt(i)
                    val isLastChild = i == view.childCount - 1
                    appendViewTree(builder, child, childPrefix, isLastChild, depth + 1)
                }
            }
        }

    }


}
