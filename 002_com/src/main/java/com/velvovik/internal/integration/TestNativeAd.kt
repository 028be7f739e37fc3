/*
 * A test native ad with fixed demo content. When shown full screen, it opens the integration page;
 * when rendered in a host layout, it checks where the asset views sit. onRenderedInView wraps the
 * ad container in a tagged FrameLayout, and onDetachFromView expects that wrapper as the view's
 * first child and unwraps it, so detach must follow render. Each render lists the asset views that
 * are not inside the host view, then adds, updates or removes a warning overlay to match. The ad
 * registers itself as IntegrationViews.activeTestAd when shown and clears that on destroy.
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
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.TextView
import com.velvovik.internal.lastpagead.LastPageNativeContent
import com.velvovik.internal.removeFromParent
import com.velvovik.internal.services.SdkService
import com.velvovik.mediation.DebugUnitLogger
import com.velvovik.mediation.api.MediationAdListener
import com.velvovik.mediation.core.MediationAdUnitRequest
import com.velvovik.sdk.nativead.NativeAdAssetViews

internal class TestNativeAd(request: MediationAdUnitRequest) : LastPageNativeContent() {

    /**
     * Kept from the request so that showScreen can pass them to the page as intent extras.
     */
    private val casId: String = request.casId
    private val format: Int = request.format.value

    init {
        setCostPerMille(1.0)
        setRevenuePrecision(3)
        setCreativeId("Demo-creative-ID")
        setPrice("FREE")
        // Banner formats name their ad size in the headline; other formats use their label, as in
        // "Test Interstitial Ad".
        headline = if (request.format.isAdView) {
            "Test Banner Ad ${request.forBannerAd().adSize}"
        } else "Test ${request.format.label} Ad"
        setAdvertiser("sdkvendor.example")
        setStore("Google Play")
        setBody("Nice job! You're displaying test ad from sdkvendor.example.")
        destinationUrl = "https://sdkvendor.example"
        iconUri = Uri.parse("https://sdkvendor.example/logo.png?size=256")
        mediaImageUri = Uri.parse("https://media-host.example/data/ad_background.jpg")
        setMediaContentAspectRatio(1.78f)
        setStarRating(4.5)
        reviewCount = 3210000
    }

    override fun showScreen(listener: MediationAdListener) {
        setListener(listener)
        IntegrationViews.activeTestAd = this
        // Prefers the current activity, and falls back to the plain context when no activity is
        // available.
        val context = listener.contextService.activityOrNull
            ?: listener.contextService.context
        val intent = Intent(context, IntegrationPageActivity::class.java)
            .putExtra("com.cas.prop.manager.id", casId)
            .putExtra("com.cas.prop.format.id", format)
        // Starting an activity from a non-activity context needs the new-task flag, or Android
        // rejects the call.
        if (context !is Activity) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        }
        context.startActivity(intent)
    }

    override fun onRenderedInView(
        view: ViewGroup,
        container: ViewGroup,
        assets: NativeAdAssetViews,
        listener: MediationAdListener
    ) {
        // Moves the container into a tagged wrapper and appends the wrapper to view, so the
        // superclass renders into the wrapper.
        view.removeView(container)
        val newParent = FrameLayout(view.context).apply {
            tag = "CAS_TEST_ADS_VIEW"
            addView(container)
        }
        view.addView(newParent)

        super.onRenderedInView(newParent, container, assets, listener)

        // Checked before the outside-asset scan, because a null label adds nothing to that list.
        val hasMissingLabel = assets.adLabelView == null
        assets.mediaView

        val outsideAssets = ArrayList<String>(8)

        // Each asset whose parent chain does not reach view is named in this fixed order for the
        // warning.
        outsideAssets.collectOutsideAssets(view, "adChoices", assets.adChoicesView)
        outsideAssets.collectOutsideAssets(view, "media", assets.mediaView)
        outsideAssets.collectOutsideAssets(view, "headline", assets.headlineView)
        outsideAssets.collectOutsideAssets(view, "body", assets.bodyView)
        outsideAssets.collectOutsideAssets(view, "icon", assets.iconView)
        outsideAssets.collectOutsideAssets(view, "callToAction", assets.callToActionView)
        outsideAssets.collectOutsideAssets(view, "advertiser", assets.advertiserView)
        outsideAssets.collectOutsideAssets(view, "store", assets.storeView)
        outsideAssets.collectOutsideAssets(view, "price", assets.priceView)
        outsideAssets.collectOutsideAssets(view, "starRating", assets.starRatingView)
        outsideAssets.collectOutsideAssets(view, "reviewCount", assets.reviewCountView)
        outsideAssets.collectOutsideAssets(view, "adLabel", assets.adLabelView)

        // Outside assets take precedence: with the icon outside and no label, the text is only "Ad
        // assets outside native ad view: icon".
        val warningText = when {
            outsideAssets.isNotEmpty() -> {
                "Ad assets outside native ad view: " + outsideAssets.joinToString()
            }

            hasMissingLabel -> {
                "Missing required Ad Label asset"
            }

            else -> null
        }
        // Looked up by tag, so repeated renders reuse one overlay instead of stacking new ones.
        val existingWarning = newParent.findViewWithTag<TextView>("CAS_ASSET_PARENT_WARNING_OVERLAY")

        if (warningText == null) {
            if (existingWarning != null) existingWarning.removeFromParent()
        } else if (existingWarning != null) {
            existingWarning.apply {
                text = warningText
                visibility = View.VISIBLE
                bringToFront()
                // The very high elevation keeps the overlay drawn above sibling views that have
                // their own elevation.
                elevation = 10000f
            }
        } else {
            TextView(newParent.context).apply {
                tag = "CAS_ASSET_PARENT_WARNING_OVERLAY"
                text = warningText
                setTextColor(Color.rgb(255, 165, 0))
                setTypeface(null, Typeface.BOLD)
                background = GradientDrawable().apply {
                    shape = GradientDrawable.RECTANGLE
                    setColor(Color.argb(100, 50, 50, 50))
                    cornerRadius =
                        (context.resources.displayMetrics.density * 18 + 0.5f).toInt().toFloat()
                }
                textSize = 12f
                // Padding is in raw pixels, not dp.
                setPadding(16, 16, 16, 16)
                isClickable = false
                isFocusable = false
                isFocusableInTouchMode = false
                importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_NO
                ellipsize = TextUtils.TruncateAt.END
                newParent.addView(
                    this, FrameLayout.LayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT
                    ).apply {
                        gravity = Gravity.CENTER
                    }
                )
                bringToFront()
            }
        }

        // Logged on every render that leaves a warning, not only the first.
        if (warningText != null) {
            logInternalError(
                warningText,
                Log.ERROR
            )
        }
    }

    override fun onDetachFromView(
        view: ViewGroup,
        container: ViewGroup,
        assets: NativeAdAssetViews
    ) {
        // Reads the wrapper as the first child; if that child is not a FrameLayout the cast
        // throws, and a FrameLayout without the tag only logs an error.
        val newParent = view.getChildAt(0) as FrameLayout
        super.onDetachFromView(newParent, container, assets)
        if (newParent.tag == "CAS_TEST_ADS_VIEW") {
            view.removeView(newParent)
            // The container must leave the wrapper before it is added back, since a view can have
            // only one parent.
            container.removeFromParent()
            view.addView(container)
        } else {
            logInternalError(
                "Internal error in Native Ads view hierarchy on detach from view",
                Log.ERROR
            )
        }
    }

    private fun logInternalError(message: String, logLevel: Int) {
        DebugUnitLogger.logInternalError(SdkService.instance, message, logLevel)
    }

    override fun destroy() {
        super.destroy()
        // The identity check keeps destroying an older ad from clearing a newer active one.
        if (IntegrationViews.activeTestAd === this) IntegrationViews.activeTestAd = null
    }

    companion object {

        /**
         * Walks up from the asset through ViewGroup parents; reaching parentView means the asset
         * is inside, while reaching the top adds the name, and a null asset adds nothing.
         */
        private fun ArrayList<String>.collectOutsideAssets(
            parentView: ViewGroup,
            name: String,
            asset: View?
        ) {
            asset ?: return
            var v: View? = asset
            while (v != null) {
                if (v == parentView) return
                v = v.parent as? ViewGroup
            }
            add(name)
        }
    }
}
