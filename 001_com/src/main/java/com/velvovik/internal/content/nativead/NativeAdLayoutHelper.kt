/*
 * Picks a native ad layout from the requested AdSize, inflates it into the given root and wires
 * the inflated asset views into the CASNativeView's slots before styling them. A height-based size
 * class drives the layout choice and the later background, image and font changes, so the two must
 * stay in step. Colors, corner radii and text sizes are set in code. The view's existing children
 * are removed first.
 */
package com.velvovik.internal.content.nativead

import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.view.LayoutInflater
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.core.content.ContextCompat

import com.velvovik.sdk.android.R
import com.velvovik.sdk.nativead.CASNativeView
import com.cleversolutions.ads.AdSize

/**
 * Helper for applying styled layouts to Native Ad Views.
 */
object NativeAdLayoutHelper {

    @JvmStatic
    fun styleNativeAdView(view: CASNativeView, adSize: AdSize, root: FrameLayout) {
        // Size classes by height in dp: 3 below 50, 0 below 90, 1 below 200, 2 otherwise; 320x50
        // gives 0 and 300x250 gives 2.
        val sizeType: Int = when {
            adSize.height < 50 -> 3
            adSize.height < 90 -> 0
            adSize.height < 200 -> 1
            else -> 2
        }

        // Class 2 is fullscreen only when large enough for its orientation: 360x640 is portrait
        // fullscreen, while 300x250 is wider than tall but under 500 wide, so it falls back to the
        // MREC layout. Classes 0 and 1 share the banner layout.
        val layoutId = if (sizeType == 2) {
            val isPortrait = adSize.height >= adSize.width
            if (isPortrait && adSize.width >= 350 && adSize.height >= 500) {
                R.layout.cas_native_ad_fullscreen_portrait
            } else if (!isPortrait && adSize.width >= 500 && adSize.height >= 350) {
                R.layout.cas_native_ad_fullscreen_landscape
            } else {
                R.layout.cas_native_ad_mrec_view
            }
        } else if (sizeType == 3) {
            R.layout.cas_native_ad_small_view
        } else {
            R.layout.cas_native_ad_banner_view
        }

        view.removeAllViews()
        LayoutInflater.from(view.context).inflate(layoutId, root, true)
        // Makes the inflated top view fill root whatever size its layout declares.
        root.getChildAt(0)?.layoutParams = FrameLayout.LayoutParams(-1, -1)

        // Map native views
        view.adChoicesView = view.findViewById(R.id.cas_native_ad_choices)
        view.headlineView = view.findViewById(R.id.cas_native_headline)
        view.bodyView = view.findViewById(R.id.cas_native_body)
        
        val adCtaView = view.findViewById<Button>(R.id.cas_native_cta)
        view.callToActionView = adCtaView
        // Clearing the tint keeps a theme tint from recoloring the rounded drawable set below.
        view.callToActionView?.backgroundTintList = null
        view.callToActionView?.let { ctaButton ->
            val displayMetrics = view.context.resources.displayMetrics
            ctaButton.background = GradientDrawable().apply {
                shape = GradientDrawable.RECTANGLE
                setColor(Color.rgb(66, 133, 244))
                // Radius is 20dp rounded to whole pixels: at density 2.75 that is 55.5, truncated
                // to 55.
                cornerRadius = (20 * displayMetrics.density + 0.5f).toInt().toFloat()
            }
        }

        view.priceView = view.findViewById(R.id.cas_native_price)
        view.adLabelView = view.findViewById(R.id.cas_native_ad_badge)
        view.advertiserView = view.findViewById(R.id.cas_native_advertiser)
        view.storeView = view.findViewById(R.id.cas_native_store)
        view.iconView = view.findViewById(R.id.cas_native_icon)
        view.mediaView = view.findViewById(R.id.cas_native_media_content)
        view.starRatingView = view.findViewById(R.id.cas_native_rating)
        
        view.starRatingView?.let {
            // Only a TextView rating gets the tinted star as its left compound drawable.
            if (it is TextView) {
                val drawable = ContextCompat.getDrawable(view.context, R.drawable.cas_star)
                drawable?.setTint(Color.rgb(66, 133, 244))
                it.setCompoundDrawablesWithIntrinsicBounds(drawable, null, null, null)
            }
        }
        view.reviewCountView = view.findViewById(R.id.cas_native_reviews)

        // Special styling logic
        val cardLayout = view.findViewById<LinearLayout>(R.id.cas_bg_card_liner_layout)
        // Text size for classes 3 and 0; class 1 raises it to 17 and class 2 never applies it.
        var fontSize = 9f

        if (layoutId == R.layout.cas_native_ad_fullscreen_portrait ||
            layoutId == R.layout.cas_native_ad_fullscreen_landscape
        ) {
            view.setBackgroundColor(Color.rgb(50, 50, 50))
            if (layoutId == R.layout.cas_native_ad_fullscreen_portrait) {
                val displayMetrics = view.context.resources.displayMetrics
                // Only the portrait fullscreen layout gets the translucent rounded card, and the
                // !! requires that layout to contain the card view.
                cardLayout!!.background = GradientDrawable().apply {
                    shape = GradientDrawable.RECTANGLE
                    setColor(Color.argb(100, 50, 50, 50))
                    cornerRadius = (18 * displayMetrics.density + 0.5f).toInt().toFloat()
                }
            }
        } else {
            // Non-fullscreen layouts, including the class 2 MREC fallback, get a white background
            // and an ad badge outlined with a 1dp blue stroke.
            view.setBackgroundColor(Color.WHITE)
            view.adLabelView?.let { adLabel ->
                val displayMetrics = view.context.resources.displayMetrics
                adLabel.background = GradientDrawable().apply {
                    shape = GradientDrawable.RECTANGLE
                    setColor(Color.TRANSPARENT)
                    cornerRadius = (2 * displayMetrics.density + 0.5f).toInt().toFloat()
                    setStroke((1 * displayMetrics.density + 0.5f).toInt(), Color.rgb(66, 133, 244))
                }
            }
        }

        if (sizeType != 2) {
            view.mediaView?.imageScaleType = ImageView.ScaleType.CENTER_CROP
            view.iconView?.apply {
                scaleType = ImageView.ScaleType.CENTER_INSIDE
                layoutParams = layoutParams.apply {
                    // Icon width is the full ad height in pixels, so a 50dp-tall banner gets a
                    // 50dp-wide icon.
                    width = adSize.heightPixels(view.context)
                }
            }

            if (sizeType == 1) {
                fontSize = 17f
                view.headlineView?.textSize = 20f
                view.priceView?.textSize = fontSize
                view.bodyView?.textSize = fontSize
                val ctaButton = view.callToActionView
                if (ctaButton != null) {
                    ctaButton.setTextSize(fontSize)
                    val displayMetrics = view.context.resources.displayMetrics
                    // At density 3 the cap is 480px.
                    ctaButton.maxWidth = (displayMetrics.density * 160f + 0.5f).toInt()
                }
            }

            // Secondary labels take fontSize: 9 for classes 3 and 0, 17 for class 1.
            view.adLabelView?.textSize = fontSize
            view.advertiserView?.textSize = fontSize
            view.storeView?.textSize = fontSize
            view.reviewCountView?.textSize = fontSize
        }
    }
}
