/*
 * Supplies a test native ad with fixed demo content; it shows screen formats by launching
 * IntegrationPageActivity and checks how native assets are laid out. When rendered, it wraps the
 * ad container in a tagged FrameLayout. It reports asset views outside the native ad view, or a
 * missing ad label, through an on-screen overlay and an error log. On detach it removes the
 * wrapper to restore the original hierarchy. IntegrationViews.activeTestAd holds the instance
 * being shown until that instance is destroyed.
 */
package com.velvovik.internal.integration

import android.app.Activity
import android.content.Intent
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.net.Uri
import android.text.TextUtils
import android.util.Log
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.TextView
import com.velvovik.internal.CASUtils
import com.velvovik.internal.lastpagead.LastPageNativeContent
import com.velvovik.internal.services.AppServices
import com.velvovik.mediation.api.MediationAdListener
import com.velvovik.mediation.core.MediationAdUnitRequest
import com.velvovik.mediation.debug
import com.velvovik.sdk.nativead.NativeAdAssetViews

class TestNativeAd(request: MediationAdUnitRequest) : LastPageNativeContent() {

    val casId = request.casId
    val format = request.format

    init {
        costPerMille = 1.0
        revenuePrecision = 3
        creativeId = "Demo-creative-ID"
        price = "FREE"
        // Ad-view formats put the request's banner size into the headline; other formats use the
        // format label.
        headline = if (format.isAdView()) {
            "Test Banner Ad ${request.forBannerAd().adSize}"
        } else {
            "Test ${format.label} Ad"
        }
        advertiser = "adsdk.example"
        store = "Google Play"
        body = "Nice job! You're displaying test ad from CAS.AI."
        destinationUrl = "https://adsdk.example"
        iconUri = Uri.parse("https://github.com/example-org.png?size=256")
        mediaImageUri = Uri.parse("https://media.studio.example/data/test_bg.jpg")
        mediaContentAspectRatio = 1.78f
        starRating = 4.5
        reviewCount = "3210000"
    }

    override fun showScreen(listener: MediationAdListener) {
        this.listener = listener
        val context = listener.contextService.activityOrNull
            ?: listener.contextService.context

        // Registers this ad in the shared activeTestAd slot before launching the page, which
        // receives casId as an extra.
        IntegrationViews.activeTestAd = this
        val intent = Intent(context, IntegrationPageActivity::class.java)
            .putExtra(CAS_AD_MANAGER_KEY, casId)
        // Android requires FLAG_ACTIVITY_NEW_TASK when an activity is started from a non-Activity
        // context.
        if (context !is Activity) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        context.startActivity(intent)
    }

    override fun onRenderedInView(
        view: ViewGroup,
        container: ViewGroup,
        assets: NativeAdAssetViews,
        listener: MediationAdListener
    ) {
        // Moves the container into a tagged FrameLayout inside view, so the warning overlay can
        // sit over it; super sees the wrapper as the parent, and onDetachFromView undoes this
        // move.
        view.removeView(container)

        val viewContainer = FrameLayout(view.context).apply {
            tag = CAS_TEST_ADS_VIEW
            addView(container)
        }
        view.addView(viewContainer)
        super.onRenderedInView(viewContainer, container, assets, listener)

        val adLabelView = assets.adLabelView
        val mediaView = assets.mediaView

        // Each asset view whose parent chain never reaches view is listed by name: outside media
        // and icon give 'Ad assets outside native ad view: media, icon'. That message takes
        // priority over the missing ad label message, and null means no problem.
        val message = ArrayList<String>(8).apply {
            collectOutsideAsset(view, this, "adChoices", assets.adChoicesView)
            collectOutsideAsset(view, this, "media", mediaView)
            collectOutsideAsset(view, this, "headline", assets.headlineView)
            collectOutsideAsset(view, this, "body", assets.bodyView)
            collectOutsideAsset(view, this, "icon", assets.iconView)
            collectOutsideAsset(view, this, "callToAction", assets.callToActionView)
            collectOutsideAsset(view, this, "advertiser", assets.advertiserView)
            collectOutsideAsset(view, this, "store", assets.storeView)
            collectOutsideAsset(view, this, "price", assets.priceView)
            collectOutsideAsset(view, this, "starRating", assets.starRatingView)
            collectOutsideAsset(view, this, "reviewCount", assets.reviewCountView)
            collectOutsideAsset(view, this, "adLabel", assets.adLabelView)
        }.joinToString().let {
            if (it.isNotEmpty()) {
                "Ad assets outside native ad view: $it"
            } else if (adLabelView == null) {
                "Missing required Ad Label asset"
            } else {
                null
            }
        }
        // The overlay is found by tag, so repeated renders reuse it. No problem removes it, a
        // problem updates and raises an existing one, and only the first problem creates it.
        val warningView = viewContainer.findViewWithTag<View>(ASSET_PARENT_WARNING_OVERLAY) as TextView?
        if (message == null) {
            warningView?.let { CASUtils.removeFromParent(it) }
        } else if (warningView != null) {
            warningView.text = message
            warningView.visibility = View.VISIBLE
            // bringToFront together with the high elevation keeps the overlay drawn above the ad's
            // views.
            warningView.bringToFront()
            warningView.elevation = 10000f
        } else {
            val message = TextView(viewContainer.context).apply {
                tag = ASSET_PARENT_WARNING_OVERLAY
                text = message
                setTextColor(Color.rgb(255, 165, 0))
                setTypeface(null, Typeface.BOLD)

                background = GradientDrawable().apply {
                    shape = GradientDrawable.RECTANGLE
                    setColor(Color.argb(100, 50, 50, 50))
                    val radiusInDp = 18
                    val scale = context.resources.displayMetrics.density
                    // Converts 18 dp to pixels with rounding: at density 2.0, 18 * 2 + 0.5 = 36.5,
                    // which truncates to 36.
                    cornerRadius = (radiusInDp * scale + 0.5f).toInt().toFloat()
                }

                textSize = 12f
                setPadding(16, 16, 16, 16)

                isClickable = false
                isFocusable = false
                isFocusableInTouchMode = false

                // Exclude from accessibility
                importantForAccessibility =
                    View.IMPORTANT_FOR_ACCESSIBILITY_NO

                ellipsize = TextUtils.TruncateAt.END
            }

            viewContainer.addView(
                message,
                FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT
                ).apply {
                    gravity =
                        android.view.Gravity.CENTER             // can be TOP, BOTTOM, LEFT, RIGHT or combination
                }
            )
            message.bringToFront()
        }

        // Every reported problem is also logged at error level.
        if (message != null) debug(AppServices, message, Log.ERROR)
    }

    override fun onDetachFromView(
        view: ViewGroup,
        container: ViewGroup,
        assets: NativeAdAssetViews
    ) {
        // Expects the wrapper from onRenderedInView as the first child. After super runs with the
        // wrapper, the container is taken out of the wrapper and put back directly in view.
        val viewContainer = view.getChildAt(0) as FrameLayout
        super.onDetachFromView(viewContainer, container, assets)
        if (viewContainer.tag == CAS_TEST_ADS_VIEW) {
            view.removeView(viewContainer)
            CASUtils.removeFromParent(container)
            view.addView(container)
        } else {
            debug(
                AppServices,
                "Internal error in Native Ads view hierarchy on detach from view",
                Log.ERROR
            )
        }
    }

    override fun destroy() {
        super.destroy()
        // Clears the shared slot only if it still points to this ad, so destroying an older ad
        // does not drop a newer one.
        if (IntegrationViews.activeTestAd === this) {
            IntegrationViews.activeTestAd = null
        }
    }

    companion object {

        // Tags and extras
        private const val CAS_TEST_ADS_VIEW = "CAS_TEST_ADS_VIEW"
        private const val CAS_AD_MANAGER_KEY = "com.cas.prop.manager.id"
        private const val ASSET_PARENT_WARNING_OVERLAY =
            "CAS_ASSET_PARENT_WARNING_OVERLAY"

        /**
         * Walks up from the asset itself through ViewGroup parents; if it reaches the root or a
         * non-ViewGroup parent without meeting container, it adds the name. A null asset is never
         * reported here, and the caller handles a missing ad label.
         */
        @JvmStatic
        fun collectOutsideAsset(
            container: ViewGroup,
            list: ArrayList<String>,
            name: String,
            assetView: View?
        ) {
            if (assetView == null) return

            var current: View? = assetView
            while (current != null) {
                if (current === container) return // still inside -> OK
                current = current.parent as? ViewGroup
            }

            // Reached root without finding container -> outside
            list.add(name)
        }
    }
}
