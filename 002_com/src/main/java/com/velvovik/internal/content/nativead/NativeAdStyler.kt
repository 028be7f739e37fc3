/*
 * Picks a native ad layout from the requested AdSize, inflates it into the given root, wires its
 * child views into the CASNativeView asset slots and then styles them. The size group chosen first
 * drives every later step: which layout is used, which background is applied, and whether the
 * media, icon and text size steps run at all. Pixel sizes come from dp times display density,
 * rounded by adding 0.5 and truncating.
 */
package com.velvovik.internal.content.nativead

import android.graphics.Color
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import com.velvovik.sdk.android.R
import com.velvovik.sdk.nativead.CASNativeView
import com.cleversolutions.ads.AdSize

internal object NativeAdStyler {

    /**
     * Height thresholds are tested in ascending order and the first match wins. For example,
     * height 40 gives group 3, 60 gives 0, 150 gives 1 and 250 gives 2; the small group is
     * numbered 3, not 0.
     */
    fun applyStyle(view: CASNativeView, adSize: AdSize, root: FrameLayout) {
        val sizeGroup = when {
            adSize.height < 50 -> 3 // Small
            adSize.height < 90 -> 0 // Banner
            adSize.height < 200 -> 1 // Medium
            else -> 2 // Fullscreen
        }

        val layoutId = when (sizeGroup) {
            0, 1 -> R.layout.cas_native_ad_banner_view
            // For the fullscreen group, portrait needs height at least width and at least 350 by
            // 500. Landscape needs width above height and at least 500 by 350. Anything else, such
            // as 300 by 250, uses the mrec layout.
            2 -> if (adSize.height >= adSize.width && (adSize.width >= 350 && adSize.height >= 500)) {
                R.layout.cas_native_ad_fullscreen_portrait
            } else if (adSize.height < adSize.width && adSize.width >= 500 && adSize.height >= 350) {
                R.layout.cas_native_ad_fullscreen_landscape
            } else {
                R.layout.cas_native_ad_mrec_view
            }

            else -> R.layout.cas_native_ad_small_view
        }

        // The native view is emptied first, and the layout is attached straight to root, so its
        // top node is then made to fill root.
        view.removeAllViews()
        LayoutInflater.from(view.context).inflate(layoutId, root, true)

        // 设置根节点填满容器
        root.getChildAt(0)?.layoutParams = FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT
        )

        // --- 组件绑定（统一使用 CASNativeView 的规范 Setter） ---
        view.adChoicesView = view.findViewById(R.id.cas_native_ad_choices)
        view.headlineView = view.findViewById(R.id.cas_native_headline)
        view.bodyView = view.findViewById(R.id.cas_native_body)

// 1. 初始化按钮
        view.callToActionView = view.findViewById(R.id.cas_native_cta)

// 2. 首先清除 XML 中自带的 TintList，以便显示自定义背景
        view.callToActionView?.backgroundTintList = null

// 3. 执行带圆角的背景绘制
        view.callToActionView?.let { btn ->
            val metrics = view.context.resources.displayMetrics
            val radius2 = 20

            val shape = android.graphics.drawable.GradientDrawable().apply {
                // 指定图形类型为矩形
                this.shape = android.graphics.drawable.GradientDrawable.RECTANGLE

                // 设置实心背景色
                setColor(Color.rgb(66, 133, 244))

                // At density 2.75, 20 dp gives 55.5, which truncates to 55 pixels.
                cornerRadius = (radius2 * metrics.density + 0.5f).toInt().toFloat()
            }

            // 4. 最终注入
            btn.background = shape
        }

        view.priceView = view.findViewById(R.id.cas_native_price)
        view.adLabelView = view.findViewById(R.id.cas_native_ad_badge)
        view.advertiserView = view.findViewById(R.id.cas_native_advertiser)
        view.storeView = view.findViewById(R.id.cas_native_store)
        view.iconView = view.findViewById(R.id.cas_native_icon)
        view.mediaView = view.findViewById(R.id.cas_native_media_content)

        // 评分与评论
        view.starRatingView = view.findViewById(R.id.cas_native_rating)
        // 文本型评分控件：将星级图标染成 RGB(66, 133, 244)

        val holder = view.starRatingView

        // Only a text-based rating view gets a leading star icon tinted the button's blue; other
        // rating view types are left as they are.
        if (holder is TextView) {
            val drawable = androidx.core.content.ContextCompat.getDrawable(view.context, R.drawable.cas_star)
            drawable?.setTint(Color.rgb(66, 133, 244))
            holder.setCompoundDrawablesWithIntrinsicBounds(drawable, null, null, null)
        }

        view.reviewCountView = view.findViewById(R.id.cas_native_reviews)

        // --- 背景与样式适配 ---
        val linearLayout = view.findViewById<LinearLayout>(R.id.cas_bg_card_liner_layout)

        // Fullscreen layouts get a dark gray backdrop, and the portrait one also gets a
        // translucent rounded card. Every other layout gets a white backdrop and an outlined ad
        // badge.
        if (layoutId == R.layout.cas_native_ad_fullscreen_portrait || layoutId == R.layout.cas_native_ad_fullscreen_landscape) {
            view.setBackgroundColor(Color.rgb(50, 50, 50))
            if (layoutId == R.layout.cas_native_ad_fullscreen_portrait) {
                linearLayout.background = android.graphics.drawable.GradientDrawable().apply {
                    shape = android.graphics.drawable.GradientDrawable.RECTANGLE
                    val metrics = view.context.resources.displayMetrics
                    val radius = (18 * metrics.density + 0.5f).toInt().toFloat()
                    setColor(Color.argb(100, 50, 50, 50)) // 背景色：半透明深灰
                    cornerRadius = radius
                }
            }
        } else {
            view.setBackgroundColor(Color.WHITE)
            view.adLabelView?.background = android.graphics.drawable.GradientDrawable().apply {
                shape = android.graphics.drawable.GradientDrawable.RECTANGLE

                // 1. 纯透明背景
                setColor(Color.TRANSPARENT)

                // 2. 提供微小圆角
                val metrics = view.context.resources.displayMetrics
                // 半径设为 2dp
                val radius = (2 * metrics.density + 0.5f).toInt()
                // At density 3, the 2 dp radius becomes 6 pixels and the 1 dp stroke becomes 3
                // pixels.
                cornerRadius = radius.toFloat()

                // 3. 细窄描边
                val strokeWidth = (1 * metrics.density + 0.5f).toInt() // 描边窄细一点
                val adBadgeColor = Color.rgb(66, 133, 244)

                setStroke(strokeWidth, adBadgeColor)
            }
        }

        // The fullscreen group stops here and keeps the layout's own media scaling, icon size and
        // text sizes.
        if (sizeGroup == 2) return

        // --- 6. 设置媒体填充 ---
        view.mediaView?.imageScaleType = ImageView.ScaleType.CENTER_CROP

        // --- 7. 图标尺寸适配 ---
        view.iconView?.apply {
            scaleType = ImageView.ScaleType.CENTER_INSIDE
            val params = layoutParams
            // Only the icon width changes: it is set to the ad height in pixels as AdSize reports
            // it. The height stays as the layout defines it.
            params.width = adSize.heightPixels(view.context)
            layoutParams = params
        }

        // --- 8. 特定尺寸字号微调 ---
        if (sizeGroup == 1) {
            // The medium group, 90 to 199 high, gets 20 for the headline and 17 for price, body
            // and button. The button width is also capped at 160 dp.
            val textSize = 17f
            view.headlineView?.textSize = 20f
            view.priceView?.textSize = textSize
            view.bodyView?.textSize = textSize
            view.callToActionView?.apply {
                this.textSize = textSize
                val metrics = view.context.resources.displayMetrics
                maxWidth = (160 * metrics.density + 0.5f).toInt()
            }
        }

        // --- 9. 统一字号同步 ---
        val finalTextSize = if (sizeGroup == 1) 17f else 9f
        // Secondary labels get 17 in the medium group and 9 in the banner and small groups.
        view.adLabelView?.textSize = finalTextSize
        view.advertiserView?.textSize = finalTextSize
        view.storeView?.textSize = finalTextSize
        view.reviewCountView?.textSize = finalTextSize
    }
}
