/*
 * Keeps one FrameLayout container that is moved into whichever CASNativeView is being filled, and
 * fills that view's assets from a mediation native ad. bindContent unbinds the content rendered
 * last, then populate detaches the previous ad, clears click listeners, mounts the container and
 * fills each asset in its own try block. An impression is tracked at the end of populate if the
 * view is attached, or later from onViewAttached; renderPending allows one attempt per populate.
 * Render success or failure is reported to the ad's listener.
 */
package com.velvovik.internal.content.nativead

import android.content.Context
import android.graphics.Color
import android.util.Log
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.RatingBar

import com.velvovik.internal.CASUtils
import com.velvovik.internal.content.LoadError
import com.velvovik.mediation.DebugUnit
import com.velvovik.mediation.DebugUnitLogger
import com.velvovik.mediation.MediationNativeAdContent
import com.velvovik.sdk.android.R
import com.velvovik.sdk.base.CASHandler
import com.velvovik.sdk.nativead.CASNativeView
import com.velvovik.sdk.nativead.NativeAdContent
import com.velvovik.sdk.nativead.NativeAdStarRating
import com.cleversolutions.ads.AdError
import com.cleversolutions.ads.AdSize

import java.lang.ref.WeakReference

internal class NativeAdViewBinder(context: Context) : DebugUnit {
    override val logTag: String
        get() = "Native Ad View"

    /**
     * Created once and reused for every ad. populate moves it between views, and trackImpression
     * re-adds it if it has lost its parent.
     */
    private val adContainer = FrameLayout(context)
    private var ad: MediationNativeAdContent? = null

    private var boundContent: BoundNativeAd? = null
    /**
     * Cleared only at the end of populate and set again on entry to trackImpression, so each
     * populate yields at most one tracking attempt.
     */
    private var renderPending = true
    /**
     * Set from outside. While it is null, the small-layout divider step is skipped and
     * createLayoutParams keeps WRAP_CONTENT.
     */
    var adSize: AdSize? = null

    /**
     * 将控件标记为选中状态。
     */
    private fun CASNativeView.markSelected() {
        isSelected = true
    }

    /**
     * Setting the flag first means no impression can be tracked while content is being swapped.
     */
    fun bindContent(content: NativeAdContent?, view: CASNativeView, maxSize: Boolean) {
        // 1. 重置渲染状态
        renderPending = true

        // 2. 解绑逻辑：清理此前挂载的内容
        boundContent?.let { old ->
            (old.holder.ref?.get() as? CASNativeView)?.let {
                // The weak reference is cleared before unbinding, so the same old content is never
                // unbound twice. It is only filled after a successful render, so content that
                // never rendered is not unbound here.
                old.holder.ref = null
                // 此处调起渲染解绑
                it.renderer.unbind(it, old.content)
            }
        }

        // 3. 匹配判定：适配 NativeAdContent 封装
        val match = content as? BoundNativeAd
        // Anything that is not a BoundNativeAd, including null, clears the bound content and the
        // current ad without calling detachAd.
        if (match == null) {
            boundContent = null
            ad = null
            return
        }

        // 4. 绑定元数据
        boundContent = match

        // 5. 执行核心填充
        populate(view, match.content, match.index, maxSize)
    }

    /**
     * 将中介广告内容填充到视图中；每项资源单独捕获异常，
     * 某项资源失败只记录日志，不影响其余资源。
     */
    fun populate(view: CASNativeView, ad: MediationNativeAdContent, index: Int, maxSize: Boolean) {
        // 1. 解绑旧广告数据（如果存在）
        this.ad?.let { detachAd(view, it) }
        // detachAd is passed this.ad, so the previous ad is always detached and cleared before the
        // new one is stored.
        this.ad = ad

        // 2. 安全清理点击监听器
        if (view.hasOnClickListeners()) {
            view.setOnClickListener(null)
        }

        view.clickableViews.forEach { clickableView ->
            if (clickableView.hasOnClickListeners()) {
                clickableView.setOnClickListener(null)
            }
        }

        // 3. 层级重置与挂载
        if (adContainer.parent !== view) {
            // Children are removed and the container is taken from any other parent only when this
            // view is not already its parent.
            view.removeAllViewsInLayout()
            view.requestLayout()

            CASUtils.removeFromParent(adContainer)
            view.addView(adContainer)
        }

        // 4. 逐项填充 UI 资源
        try {
            NativeAdAssets.populateChoices(view, adContainer, index, ad)
        } catch (e: Throwable) {
            DebugUnitLogger.log(this, "Populate Ad Choices asset ${Log.getStackTraceString(e)}", Log.ERROR)
        }

        try {
            NativeAdAssets.populateMedia(view, ad)
        } catch (e: Throwable) {
            DebugUnitLogger.log(this, "Populate Ad Media asset ${Log.getStackTraceString(e)}", Log.ERROR)
        }

        // Text assets are filled only when maxSize is true; choices, media, icon and rating are
        // always attempted.
        if (maxSize) {
            try {
                NativeAdAssets.populateText(view, ad)
            } catch (e: Throwable) {
                DebugUnitLogger.log(this, "Populate Ad Text assets ${Log.getStackTraceString(e)}", Log.ERROR)
            }
        }

        // 加载应用图标
        try {
            NativeAdAssets.populateIcon(view, ad)
        } catch (e: Throwable) {
            DebugUnitLogger.log(this, "Populate Ad Icon assets ${Log.getStackTraceString(e)}", Log.ERROR)
        }

        // 加载星级评分
        try {
            val ratingView = view.starRatingView

            val starRating: Double? = ad.starRating

            if (ratingView != null) {
                // A missing rating or one below 3.0 hides the view. The negated less-than also
                // lets NaN through. Rating views other than NativeAdStarRating or RatingBar are
                // shown but get no value.
                if (starRating != null && !(starRating < 3.0)) {
                    ratingView.visibility = View.VISIBLE

                    // 3. 设置星级数据
                    if (ratingView is NativeAdStarRating) {
                        ratingView.setRating(starRating)
                    } else if (ratingView is RatingBar) {
                        ratingView.rating = starRating.toFloat()
                    }
                } else {
                    // 如果分数不符合要求，隐藏控件
                    ratingView.visibility = View.GONE
                }
            }

        } catch (e: Throwable) {
            DebugUnitLogger.log(this, "Populate Ad Star Rating assets ${Log.getStackTraceString(e)}", Log.ERROR)
        }

        // 处理分割线逻辑
        adSize?.let { size ->
            if (size.height < 50) {
                // Below 50 high is the small layout in NativeAdStyler; its body divider is hidden
                // when the body text is null or empty.
                view.findViewById<View>(R.id.cas_native_body_divider)?.visibility =
                    if (ad.body.isNullOrEmpty()) View.GONE else View.VISIBLE
            }
        }

        renderPending = false

        // An unattached view waits for onViewAttached to track the impression.
        if (view.isAttachedToWindow) {
            trackImpression(view)
        }
    }

    /**
     * 若该广告仍是当前绑定的广告，则将其与视图解除关联。
     */
    fun detachAd(view: CASNativeView, ad: MediationNativeAdContent) {
        try {
            if (this.ad === ad) {
                this.ad = null
                // this.ad is cleared before the callback, so if onDetachFromView throws, the error
                // is only logged and the ad stays cleared.
                ad.onDetachFromView(
                    view, // 容器 (Host)
                    adContainer,           // 广告本体 (Asset)
                    view                 // 原生层 (Bridge)
                )
            }
        } catch (e: Throwable) {
            DebugUnitLogger.log(this, "Detach from view error ${Log.getStackTraceString(e)}", Log.ERROR)
        }
    }

    fun onViewAttached(view: CASNativeView) {
        // This does nothing unless populate has finished since the last attempt. The view is
        // marked selected later, through CASHandler.main with 2000.
        trackImpression(view)
        CASHandler.main(2000) {
            view.markSelected()
        }

        // 非硬件加速窗口提示
        if (!view.isHardwareAccelerated) {
            DebugUnitLogger.log(
                this,
                "Attached to non-hardware accelerated window: some native ad views require hardware accelerated Activities to render properly.",
                Log.INFO
            )
        }
    }

    /**
     * 根据外部 LayoutParams 生成广告容器的 FrameLayout.LayoutParams。
     * WRAP_CONTENT 的维度在已知 adSize 时换算为广告的像素尺寸，其余维度填满父容器。
     */
    fun createLayoutParams(params: ViewGroup.LayoutParams?): FrameLayout.LayoutParams {
        // 外部未提供 LayoutParams 时填满父容器
        if (params == null) return FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.FILL_PARENT,
            FrameLayout.LayoutParams.FILL_PARENT
        )

        // 处理宽度
        val width = if (params.width == ViewGroup.LayoutParams.WRAP_CONTENT)
            // A WRAP_CONTENT width becomes the ad width in pixels, or stays WRAP_CONTENT with no
            // adSize. Any other value, including an exact width, becomes FILL_PARENT. For example,
            // WRAP_CONTENT by 300 gives ad-width pixels by FILL_PARENT.
            adSize?.widthPixels(adContainer.context) ?: ViewGroup.LayoutParams.WRAP_CONTENT
        else
            ViewGroup.LayoutParams.FILL_PARENT


        // 处理高度
        val height = if (params.height == ViewGroup.LayoutParams.WRAP_CONTENT)
            adSize?.heightPixels(adContainer.context) ?: ViewGroup.LayoutParams.WRAP_CONTENT
        else
            ViewGroup.LayoutParams.FILL_PARENT

        val result = FrameLayout.LayoutParams(width, height)

        return result
    }

    private fun trackImpression(parent: CASNativeView) {
        if (renderPending) return
        // The flag is set before any check, so a missing listener, an expired ad or a failed
        // render still uses up the attempt.
        renderPending = true
        val ad = ad ?: return
        val listener = ad.listener
        if (listener == null) {
            if (DebugUnitLogger.isLoggable(this, Log.WARN)) {
                DebugUnitLogger.log(
                    this,
                    "${ad.sourceName}: Track Native Ad View skipped with mediation ad listener lost",
                    Log.WARN
                )
            }
            return
        }

        if (ad.isExpired) {
            listener.onAdExpired(ad)
            return
        }

        // The weak reference to the rendered view is stored only on success; bindContent later
        // uses it to unbind this content.
        val rendered = try {
            // 通知中介广告已渲染到 adContainer
            ad.onRenderedInView(parent, adContainer, parent, listener)

            // 记录已渲染的视图，以便重新绑定时解绑
            boundContent?.holder?.ref = WeakReference(parent)
            true
        } catch (e: UnsupportedOperationException) {
            // These failures are reported to the listener and are not rethrown. Placement of the
            // container still runs afterwards, but onAdShowed does not.
            listener.onAdFailedToShow(ad, AdError(0, "The ad may have already been destroyed"))
            false
        } catch (e: Throwable) {
            val message = e.message ?: "The Native ad render failed"
            listener.onAdFailedToShow(ad, LoadError(message, e))
            false
        }

        // If the container lost its parent during rendering, it is re-added to the view's first
        // child when that is a ViewGroup, otherwise to the view itself. If it sits under a nested
        // parent, that parent is made transparent.
        val parentOfAdView = adContainer.parent as? ViewGroup
        if (parentOfAdView == null) {
            // 如果内容容器已被移除，则查找 Parent 内的原生容器并重新挂载
            val mediaLayout = (parent.getChildAt(0) as? ViewGroup) ?: parent
            mediaLayout.addView(adContainer)
        } else if (parentOfAdView !== parent) {
            // 清除中间父容器的背景
            parentOfAdView.setBackgroundColor(Color.TRANSPARENT)
        }

        if (rendered) listener.onAdShowed(ad)
    }
}
