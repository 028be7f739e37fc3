package com.cleversolutions.ads.android

import android.content.Context
import android.util.AttributeSet
import android.util.Log
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import com.velvovik.internal.content.banner.BannerAdController
import com.velvovik.internal.content.banner.BannerAdRequest
import com.velvovik.mediation.log
import com.velvovik.sdk.AdContentInfo
import com.velvovik.sdk.OnAdImpressionListener
import com.cleversolutions.ads.AdSize
import com.cleversolutions.ads.AdViewListener
import com.cleversolutions.ads.MediationManager
import kotlin.math.max

/**
 * Lays out at most one child, the first one, which holds the ad content; other children are
 * neither measured nor positioned.
 */
class CASBannerView : ViewGroup {

    /**
     * Assigned in every constructor before any property setter can reach it; the chained
     * constructors all end in one that sets it.
     */
    private val adController: BannerAdController

    @Suppress("DeprecatedCallableAddReplaceWith")
    @Deprecated("Set casId string instead")
    var manager: MediationManager? = null
        set(value) {
            // Null only clears the field and leaves the current CAS ID and loading untouched.
            field = value
            if (value != null) {
                (adController.request as BannerAdRequest).casId = value.managerID
                // Copies the manager's ID into the request before autoLoad, so loading uses the
                // new ID.
                adController.autoLoad()
            }
        }

    /**
     * Get or set banner view layout gravity.
     *
     * Defaults to Gravity.CENTER.
     *
     * Available options are
     * [Gravity.TOP],
     * [Gravity.BOTTOM],
     * [Gravity.START],
     * [Gravity.LEFT],
     * [Gravity.END],
     * [Gravity.RIGHT],
     * [Gravity.CENTER],
     * [Gravity.CENTER_VERTICAL],
     * [Gravity.CENTER_HORIZONTAL].
     */
    var gravity: Int = Gravity.CENTER
        set(value) {
            field = value
            // Gravity only matters in onLayout, so a new layout pass is needed to move the child.
            requestLayout()
        }

    constructor(context: Context) : this(context, null, 0)

    /**
     * Creates a banner ad view with parameters for use in a view or layout created in code rather than
     * inflated from an XML layout.
     *
     * @param context a non-null context for the view. This should be an Activity context to avoid
     * unintentional Context-uses.
     * @param casID a non-null String representing CAS ID for auto load
     */
    constructor(context: Context, casID: String) : super(context) {
        // This constructor starts from the given ID rather than an empty one.
        adController = BannerAdController(context, this, casID, null, 0)
    }

    /**
     * Creates a banner ad view with parameters for use in a view or layout created in code rather than
     * inflated from an XML layout.
     *
     * @param context a non-null context for the view. This should be an Activity context to avoid
     * unintentional Context-uses.
     *
     * @param manager A MediationManager represents VelvoVik service.
     *
     * @see CAS.buildManager
     */
    @Suppress("DeprecatedCallableAddReplaceWith")
    @Deprecated("Use constructor with casID:String instead.")
    constructor(context: Context, manager: MediationManager?) : super(context) {
        // Without a manager the controller starts with an empty ID.
        val managerId = manager?.managerID.orEmpty()
        adController = BannerAdController(context, this, managerId, null, 0)
        // Setting the property after the controller exists copies the manager's ID again and
        // triggers autoLoad.
        this.manager = manager
    }

    constructor(context: Context, attrs: AttributeSet?) : this(context, attrs, 0)

    constructor(
        context: Context,
        attrs: AttributeSet?,
        defStyleAttr: Int
    ) : super(context, attrs, defStyleAttr) {
        // XML-inflated views start with an empty ID and get their CAS ID later, from the
        // attributes or from casId.
        adController = BannerAdController(context, this, "", attrs, defStyleAttr)
    }

    /**
     * Get or set specified CAS ID to this view to load ads.
     */
    var casId: String
        get() {
            return (adController.request as BannerAdRequest).casId
        }
        set(value) {
            (adController.request as BannerAdRequest).apply {
                casId = value
            }
            // Clearing the deprecated manager keeps the two sources of the ID from disagreeing; a
            // null assignment does not touch the request.
            manager = null
            adController.autoLoad()
        }

    /**
     * Get or set [AdViewListener] for monitor callback events form this view.
     */
    var adListener: AdViewListener?
        get() = adController.viewListener
        set(value) {
            adController.viewListener = value
        }

    /**
     * Get or set Impression Listener for this ad placement.
     */
    var onImpressionListener: OnAdImpressionListener?
        get() = adController.viewImpressionListener
        set(value) {
            adController.viewImpressionListener = value
        }

    /**
     * Get or set the banner view ad size.
     *
     * Changing the size releases the current ad and loads a new one.
     */
    var size: AdSize
        get() {
            return adController.adSize
        }
        set(value) {
            // Assigning the current size again does nothing, so it keeps the loaded ad.
            if (adController.adSize != value) {
                (adController.request as BannerAdRequest).adSize = value
                // The old ad is released before the reload, so no ad stays shown at the old size.
                adController.releaseAd(false)
                adController.autoLoad()
            }
        }

    /**
     * Get a current state whether an ad successfully receive from the server and can be displayed.
     *
     * Example usage: `banner.isLoaded`.
     *
     * @return true if an ad can be show to the user.
     */
    val isLoaded: Boolean
        get() {
            val ad = adController.currentAd
            // A loaded ad still counts as not ready while its cooldown is 1 ms or more.
            return ad != null && !ad.isExpired && adController.cooldownMs < 1
        }

    /**
     * Get a [AdContentInfo] when an ad content successfully displayed on the screen.
     */
    val contentInfo: AdContentInfo?
        get() = adController.showRecord

    /**
     * Get or set whether ads are loaded automatically.
     */
    var isAutoloadEnabled: Boolean
        get() = adController.isReloadOnTimer
        set(value) {
            // The getter reads isReloadOnTimer, so a value set here comes back through that flag.
            adController.setActive(value)
        }

    /**
     * Load and display ad for user on this view.
     */
    fun load() {
        // Loads immediately, whether or not automatic loading is enabled.
        adController.startLoad(null, 0)
    }

    /**
     * Set or get auto refresh interval in seconds.
     *
     * Values below 5 turn the refresh off. An interval from the remote configuration
     * takes precedence over the value set here.
     *
     * While not set, the value of [CAS.settings] is returned.
     *
     * For disable ad refresh use [disableAdRefresh] function.
     */
    var refreshInterval: Int
        get() {
            // A negative pendingSizeId means never set; the setter always stores 0 or more.
            return if (adController.pendingSizeId < 0) CAS.settings.bannerRefreshInterval
            else adController.pendingSizeId
        }
        set(value) {
            // Example: 3 becomes 0 (off). 30 with lastSizeId 60 becomes 60, because the remote
            // value wins.
            var seconds = value
            when {
                // A value below 5 is turned off before the remote check, so remote config cannot
                // raise it.
                seconds < 5 -> {
                    seconds = 0
                }
                adController.lastSizeId > -1 -> {
                    adController.log(
                        "Refresh interval locked to ${adController.lastSizeId} by remote configuration",
                        Log.DEBUG
                    )
                    seconds = adController.lastSizeId
                }
            }
            adController.pendingSizeId = seconds
            when {
                // Without a current ad, the stored value waits for the next load.
                adController.currentAd == null -> {
                    // Do nothing, applied on the next load
                }
                (adController.pendingSizeId > 0) -> {
                    // Restart the refresh timer
                    adController.loadTimer.start(adController)
                }
                else -> {
                    // Stop the refresh timer
                    adController.loadTimer.cancelJob()
                }
            }
        }

    /**
     * Disable ad refresh.
     *
     * This call is identical to setting [refreshInterval] to 0.
     */
    fun disableAdRefresh() {
        // Stores 0, which stops the timer once an ad is present.
        refreshInterval = 0
    }

    /**
     * Disables the automatic loading and releases the current ad.
     */
    fun destroy() {
        // Autoload is turned off first, so the release cannot start a new load.
        adController.setActive(false)
        adController.releaseAd(false)
    }

    /**
     * Get a current state whether an ad successfully receive from the server and can be displayed.
     *
     * Example usage: `banner.isLoaded`.
     *
     * @return true if an ad can be show to the user.
     */
    @Suppress("unused")
    @Deprecated("Renamed to isLoaded", ReplaceWith("isLoaded"))
    val isAdReady: Boolean
        get() = isLoaded

    /**
     * Load and display ad for user on this view.
     */
    @Suppress("DeprecatedCallableAddReplaceWith")
    @Deprecated("Renamed to load()", ReplaceWith("load()"))
    fun loadNextAd() {
        load()
    }

    /**
     * The refresh timer runs only while the view is visible to the user; hiding it pauses refresh
     * without releasing the ad.
     */
    override fun onVisibilityAggregated(isVisible: Boolean) {
        super.onVisibilityAggregated(isVisible)
        adController.log("onVisibilityAggregated $isVisible", Log.DEBUG)
        if (isVisible) {
            adController.loadTimer.start(adController)
            adController.autoLoad()
        } else {
            adController.loadTimer.cancelJob()
        }
    }

    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        val child: View? = getChildAt(0)

        // With no child, or a gone one, nothing is positioned.
        if (child == null || child.visibility == View.GONE) return

        val width = child.measuredWidth
        val height = child.measuredHeight
        val childLeft: Int
        val childTop: Int
        when (gravity and Gravity.VERTICAL_GRAVITY_MASK) {
            Gravity.CENTER_VERTICAL -> {
                // The vertical space excludes padding, like the horizontal centering below; max
                // keeps a tall child from moving above the padding. Example: height 100, child 50,
                // no padding gives top 25.
                childTop = paddingTop + max(0, bottom - top - paddingTop - paddingBottom - height) / 2
            }
            Gravity.BOTTOM -> {
                // The child sits above the bottom padding; top padding does not move it.
                childTop = bottom - top - paddingBottom - height
            }
            else -> {
                childTop = paddingTop
            }
        }
        when (gravity and Gravity.HORIZONTAL_GRAVITY_MASK) {
            Gravity.CENTER_HORIZONTAL -> {
                childLeft =
                        paddingLeft + max(0, right - left - paddingLeft - paddingRight - width) / 2
            }
            Gravity.RIGHT -> {
                // Right alignment ignores padding.
                childLeft = right - left - width
            }
            else -> {
                childLeft = paddingLeft
            }
        }

        child.layout(
            childLeft,
            childTop,
            childLeft + width,
            childTop + height
        )
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        var width = 0
        var height = 0
        val child: View? = getChildAt(0)

        if (child != null && child.visibility != GONE) {
            measureChild(child, widthMeasureSpec, heightMeasureSpec)
            width = child.measuredWidth
            height = child.measuredHeight
        }

        width = max(width, suggestedMinimumWidth)
        height = max(height, suggestedMinimumHeight)
        // resolveSize honors the parent's constraints; EXACTLY uses the parent's size, and AT_MOST
        // clips the content size to the limit.
        setMeasuredDimension(resolveSize(width, widthMeasureSpec),
            resolveSize(height, heightMeasureSpec)
        )
    }
}
