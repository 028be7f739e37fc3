package com.cleversolutions.ads.android

import android.content.Context
import android.util.AttributeSet
import android.util.Log
import android.view.Gravity
import android.view.ViewGroup
import androidx.annotation.IntRange
import androidx.annotation.Size
import com.velvovik.internal.content.banner.BannerAdContent
import com.velvovik.internal.content.banner.BannerController
import com.velvovik.mediation.debug
import com.velvovik.sdk.AdContentInfo
import com.velvovik.sdk.OnAdImpressionListener
import com.cleversolutions.ads.AdSize
import com.cleversolutions.ads.AdViewListener
import com.cleversolutions.ads.MediationManager
import kotlin.math.max

/**
 * Provides a standard implementation of the full featured banner view for integrating banner ads.
 * Displays banners of a specific size in fixed locations that are selected when setting up
 * ads in the banner.
 *
 * Banner Views can automatically load and show banners on the interval.
 */
class CASBannerView : ViewGroup {

    /**
     * Mediation Manager created from [CAS].
     *
     * This property is deprecated. Use constructor with CAS ID instead.
     */
    @Deprecated("Set casId string instead")
    var manager: MediationManager?
        get() = _manager
        set(value) {
            // Setting null only clears the reference; the casId already on the request stays
            // unchanged.
            _manager = value
            if (value != null) {
                (bannerController.request as BannerAdContent).casId = value.managerID
                bannerController.tryAutoLoad()
            }
        }

    private var _manager: MediationManager? = null
    private val bannerController: BannerController

    /**
     * Indicate the location of ad relative a position of banner on the screen.
     * See [android.view.Gravity] for constants.
     *
     * Set this property to choose where the ad located when the ad smaller than this view.
     * Use [Gravity.TOP] or [Gravity.BOTTOM] with [Gravity.START], [Gravity.CENTER_HORIZONTAL]
     * or [Gravity.END] to position the ad in a corner or on top/bottom of the view.
     */
    var gravity: Int = Gravity.CENTER
        set(value) {
            field = value
            requestLayout()
        }

    /**
     * Creates a new Banner View in the Activity from which this constructor was called.
     */
    constructor(context: Context) : this(context, null, 0)

    /**
     * Creates a new Banner View in the Activity from which this constructor was called.
     *
     * @param casID is specified in your CAS account.
     */
    constructor(context: Context, casID: String) : super(context) {
        // The banner controller is created in every constructor before anything else touches it,
        // because all properties delegate to it.
        bannerController = BannerController(context, this, casID, null, 0)
    }

    /**
     * Creates a new Banner View for use in XML layouts.
     * The Banner SIze and other parameters must be set in XML Layout.
     */
    @JvmOverloads
    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int = 0)
            : super(context, attrs, defStyleAttr) {
        // XML-inflated views start with an empty casId; the ID and size are expected from the
        // attributes or set later.
        bannerController = BannerController(context, this, "", attrs, defStyleAttr)
    }

    @Deprecated("Use constructor with casID:String instead.")
    @Suppress("DEPRECATION")
    constructor(context: Context, manager: MediationManager?) : super(context) {
        // A null manager yields an empty casId; the manager setter then copies its ID again and
        // triggers an update.
        bannerController = BannerController(context, this, manager?.managerID ?: "", null, 0)
        this.manager = manager
    }

    /**
     * Indicate the Account ID or the Mediation Manager ID that belongs this content.
     */
    var casId: String
        get() = (bannerController.request as BannerAdContent).casId
        set(value) {
            (bannerController.request as BannerAdContent).casId = value
            // Drops the deprecated manager reference so it cannot later overwrite the casId set
            // here.
            manager = null // Warning deprecated
            bannerController.tryAutoLoad()
        }

    /**
     * Set callbacks listener to receive the events about loading and clicking the ad.
     */
    var adListener: AdViewListener?
        get() = bannerController.viewListener
        set(value) {
            bannerController.viewListener = value
        }

    /**
     * Listener that invoked when ad received impression.
     * Will receive [AdContentInfo] object contains info about loaded ad.
     */
    var onImpressionListener: OnAdImpressionListener?
        get() = bannerController.impressionListener
        set(value) {
            bannerController.impressionListener = value
        }

    /**
     * The ad size that was set for banner ad view.
     *
     * Changing the size affects ad loading but does not update it.
     */
    var size: AdSize
        get() = bannerController.adSize
        set(value) {
            // Assigning an equal size is a no-op, so it neither logs nor restarts loading.
            if (bannerController.adSize != value) {
                bannerController.apply {
                    debug("Set ad size: $value", Log.DEBUG)
                    (request as BannerAdContent).setAdSize(value)
                    // The size is written into the request before reload and update so the next
                    // load uses the new size.
                    releaseAd(false)
                    tryAutoLoad()
                }
            }
        }

    var placement: String?
        get() = bannerController.request.placement
        @Size(min = 1, max = 100)
        set(value) {
            bannerController.setPlacement(value)
        }

    /**
     * Indicates whether banner has been properly initialized and ready to be displayed.
     */
    val isLoaded: Boolean
        get() = bannerController.isLoaded()

    /**
     * Returns contains information about current loaded content.
     */
    val contentInfo: AdContentInfo?
        get() = bannerController.impressionTracker

    /**
     * Indicates whether automatic reload initialized.
     */
    var isAutoloadEnabled: Boolean
        get() = bannerController.retryEnabled
        set(value) {
            bannerController.setAutoloadEnabled(value)
        }

    /**
     * Pre-cache the ad for subsequent display.
     */
    fun load() {
        bannerController.load(null, 0)
    }

    /**
     * Indicate the interval for loading ad automatically.
     * Values below 5 seconds disable the refresh.
     *
     * If the interval is locked by remote configuration, that value is used instead.
     */
    @setparam:IntRange(from = 0, to = 360)
    var refreshInterval: Int
        get() {
            // A negative controller value means no per-view interval was set, so the global
            // CAS.settings.bannerRefreshInterval is reported.
            if (bannerController.activeSizeId < 0) {
                return CAS.settings.bannerRefreshInterval
            }
            return bannerController.activeSizeId
        }
        set(value) {
            bannerController.apply {
                // Values under 5 become 0, which disables refresh even when remote config locks
                // the interval. For example, 3 gives 0 and 30 gives 30, unless remote config holds
                // a value of 0 or more.
                activeSizeId = when {
                    value < 5 -> 0
                    requestedSizeId > -1 -> {
                        debug("Refresh interval locked to " +
                                "$requestedSizeId by remote configuration", Log.DEBUG)
                        requestedSizeId
                    }
                    else -> {
                        debug("Set refresh interval: $value", Log.DEBUG)
                        value
                    }
                }
                // The timer is only restarted or cancelled when a job exists, so changing the
                // interval never starts refreshing by itself.
                currentAd?.also {
                    if (activeSizeId > 0) {
                        refreshTimer.start(this)
                    } else {
                        refreshTimer.cancelJob()
                    }
                }
            }
        }

    /**
     * Stops creates reload requests for this banner.
     */
    fun disableAdRefresh() {
        refreshInterval = 0
    }

    /**
     * Destroy the load and display process for current ad.
     */
    fun destroy() {
        bannerController.destroyInstance()
    }

    @Deprecated("Renamed to isLoaded", ReplaceWith("isLoaded"))
    val isAdReady: Boolean get() = isLoaded

    @Deprecated("Renamed to load()", ReplaceWith("load()"))
    fun loadNextAd() {
        load()
    }

    /**
     * Refresh runs only while the view is visible; hiding it cancels the timer job, and showing it
     * restarts the timer and updates.
     */
    override fun onVisibilityAggregated(isVisible: Boolean) {
        super.onVisibilityAggregated(isVisible)
        bannerController.apply {
            debug("onVisibilityAggregated $isVisible", Log.DEBUG)
            if (isVisible) {
                refreshTimer.start(this)
                tryAutoLoad()
            } else {
                refreshTimer.cancelJob()
            }
        }
    }

    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        bannerController.apply {
            // Only the first child is laid out, and a GONE child gets no position.
            getChildAt(0)?.also { child ->
                if (child.visibility != GONE) {
                    val width = child.measuredWidth
                    val height = child.measuredHeight
                    // The inner top and left still read the parameters, because a new val is not
                    // in scope inside its own initializer. For a 100 px tall view and a 50 px ad,
                    // BOTTOM gives 50 - paddingBottom.
                    val top = when (gravity and Gravity.VERTICAL_GRAVITY_MASK) {
                        Gravity.BOTTOM -> bottom - top - paddingBottom - height
                        Gravity.CENTER_VERTICAL -> {
                            paddingTop + max(0, (bottom - top - paddingTop - paddingBottom - height)) / 2
                        }
                        else -> paddingTop
                    }
                    // For CENTER_HORIZONTAL with a 400 px view, 10 px padding on each side and a
                    // 320 px ad: 10 + (400 - 20 - 320) / 2 = 40. max(0, …) keeps an oversized ad
                    // from starting left of the padding.
                    val left = when (gravity and Gravity.HORIZONTAL_GRAVITY_MASK) {
                        Gravity.RIGHT -> right - left - width
                        Gravity.CENTER_HORIZONTAL -> {
                            var sidePadding = paddingLeft
                            sidePadding += max(
                                0,
                                (right - left - sidePadding - paddingRight - width)
                            ) / 2
                            sidePadding
                        }
                        else -> paddingLeft
                    }
                    child.layout(left, top, left + width, top + height)
                }
            }
        }
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        var childWidth = 0
        var childHeight = 0
        val child = getChildAt(0)
        if (child != null && child.visibility != GONE) {
            measureChild(child, widthMeasureSpec, heightMeasureSpec)
            childWidth = child.measuredWidth
            childHeight = child.measuredHeight
        }
        // The view is measured as at least its suggested minimum, so it keeps that size before an
        // ad is attached. resolveSize then applies the parent's constraints.
        val measuredWidth = resolveSize(max(childWidth, suggestedMinimumWidth), widthMeasureSpec)
        val measuredHeight = resolveSize(max(childHeight, suggestedMinimumHeight), heightMeasureSpec)
        setMeasuredDimension(measuredWidth, measuredHeight)
    }
}
