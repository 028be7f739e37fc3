/*
 * Builds the full-screen layout for a native ad dialog. The layout is a translucent scrim holding
 * a rounded header tab with the app's icon, name and an arrow, and below it a white rounded panel
 * filling the remaining height with a CASNativeView rendered from the ad content. NativeAdDialog
 * passes its activity, content and two fixed numbers to NativeAdDialogBase and supplies
 * createContentView, which calls createHeaderView. The header starts unclickable; createHeaderView
 * posts a main-thread task after delay that, if the dialog is still showing, enables the arrow and
 * routes header clicks to the dialog.
 */
package com.velvovik.internal.content.nativead

import android.app.Activity
import android.graphics.Color
import android.graphics.PorterDuff
import android.graphics.drawable.GradientDrawable
import android.util.DisplayMetrics
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.velvovik.mediation.MediationNativeAdContent
import com.velvovik.sdk.android.R
import com.velvovik.sdk.base.CASHandler
import com.velvovik.sdk.nativead.CASNativeView
import com.cleversolutions.ads.AdSize
import kotlin.math.roundToInt

internal class NativeAdDialog(
    activity: Activity,
    adContent: MediationNativeAdContent
) : NativeAdDialogBase(activity, adContent, 3000L, 16973840) {

    override fun createContentView(): View {
        val metrics = context.resources.displayMetrics

        return FrameLayout(context).apply {
            layoutParams = FrameLayout.LayoutParams(-1, -1)
            // Alpha 70 of 255 on black, so the app behind stays visible but dimmed.
            setBackgroundColor(Color.argb(70, 0, 0, 0))
            addView(
                LinearLayout(context).apply {
                    orientation = LinearLayout.VERTICAL
                    gravity = Gravity.TOP or Gravity.CENTER_HORIZONTAL
                    layoutParams = FrameLayout.LayoutParams(-1, -1)
                    // The header is widthPixels minus sideMargin wide, with that same amount as
                    // its left margin, so it ends at the right screen edge; on a 1080 px wide
                    // screen sideMargin is 162 and the header is 918 px wide.
                    val sideMargin = (metrics.widthPixels * 0.15f).toInt()
                    // Dp-to-pixel conversion rounded to nearest by adding 0.5 before truncating;
                    // at density 2.75, 6 dp gives 16.5 + 0.5 = 17 px.
                    val bottomMargin = (6 * metrics.density + 0.5f).toInt()
                    addView(
                        createHeaderView(metrics),
                        LinearLayout.LayoutParams(
                            metrics.widthPixels - sideMargin,
                            LinearLayout.LayoutParams.WRAP_CONTENT
                        ).apply {
                            setMargins(sideMargin, 0, 0, bottomMargin)
                        }
                    )
                    addView(
                        FrameLayout(context).apply {
                            // Zero height with weight 1 makes this panel take all vertical space
                            // left below the header.
                            layoutParams = LinearLayout.LayoutParams(-1, 0, 1F)
                            background = GradientDrawable().apply {
                                cornerRadius = (14 * metrics.density + 0.5f).toInt().toFloat()
                                setColor(Color.WHITE)
                            }
                            // Clips the native view to the 14 dp rounded background so its content
                            // does not draw over the corners.
                            clipToOutline = true
                            addView(
                                CASNativeView(context).apply {
                                    // The template size in dp is the whole screen; a 1080 x 2400
                                    // px screen at density 2.75 gives 393 x 873 (392.7 and 872.7
                                    // rounded).
                                    setAdTemplateSize(
                                        AdSize.getInlineBanner(
                                            (metrics.widthPixels / metrics.density).roundToInt(),
                                            (metrics.heightPixels / metrics.density).roundToInt()
                                        )
                                    )
                                    renderer.render(this, adContent, 0, true)
                                    val padding = (5f / metrics.density).roundToInt()
                                    val padding2 = (5f / metrics.density).roundToInt()
                                    setPadding(
                                        padding,
                                        padding2,
                                        padding,
                                        padding2
                                    )
                                },
                                FrameLayout.LayoutParams(-1, -1)
                            )
                        }
                    )
                }
            )
        }
    }

    fun createHeaderView(metrics: DisplayMetrics): LinearLayout {
        val cornerRadius = (18 * metrics.density + 0.5f).toInt().toFloat()
        val headerBackground = GradientDrawable().apply {
            setColor(Color.argb(235, 245, 245, 245))
            // The eight values are x/y pairs for top-left, top-right, bottom-right and
            // bottom-left, so only the left corners get the 18 dp radius, fitting a tab that
            // touches the right screen edge.
            cornerRadii = floatArrayOf(
                cornerRadius, cornerRadius,
                0f, 0f,
                0f, 0f,
                cornerRadius, cornerRadius,
            )
        }
        val root = LinearLayout(context).apply {
            orientation = LinearLayout.HORIZONTAL
            gravity = Gravity.CENTER_VERTICAL
            background = headerBackground
            val padding = (12 * metrics.density + 0.5f).toInt()
            val paddingVertical = (10 * metrics.density + 0.5f).toInt()
            setPadding(
                padding,
                paddingVertical,
                (4 * metrics.density + 0.5f).toInt(),
                paddingVertical
            )
        }

        val appInfo = context.applicationInfo
        // If the icon cannot be loaded, the throwable is swallowed and the header shows only the
        // name and arrow.
        try {
            val icon = context.packageManager.getApplicationIcon(appInfo)
            val iconSize = (22 * metrics.density + 0.5f).toInt()
            val marginRight = (10 * metrics.density + 0.5f).toInt()
            root.addView(ImageView(context).apply {
                setImageDrawable(icon)
            }, LinearLayout.LayoutParams(iconSize, iconSize).apply {
                rightMargin = marginRight
            })
        } catch (_: Throwable) {
        }

        // A failed label lookup yields an empty title, so the header is still built.
        val appName = try {
            context.packageManager.getApplicationLabel(appInfo).toString()
        } catch (_: Throwable) {
            ""
        }
        // Width 0 with weight 1 lets the single-line name fill the space between icon and arrow,
        // pushing the arrow to the right.
        root.addView(TextView(context).apply {
            text = appName
            setTextColor(Color.BLACK)
            textSize = 16f
            maxLines = 1
        }, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1F))

        val colorBlue = Color.rgb(26, 115, 232)
        val imageView = ImageView(context).apply {
            setImageResource(R.drawable.cas_ip_ic_arrow_right)
            setColorFilter(colorBlue, PorterDuff.Mode.SRC_IN)
            // Stays disabled until the delayed task below enables it.
            isEnabled = false
        }
        // 10% of the screen width, e.g. 108 px on a 1080 px screen, used as the arrow's right
        // margin to keep it away from the right edge.
        val startPos = (metrics.widthPixels * 0.1f).toInt()
        val imageSize = (26 * metrics.density + 0.5f).toInt()
        root.addView(
            imageView,
            LinearLayout.LayoutParams(imageSize, imageSize).apply {
                leftMargin = (8 * metrics.density + 0.5f).toInt()
                rightMargin = startPos
            }
        )
        // The task is scheduled when the header is built; enableDismissOnClick checks isShowing
        // when it runs, so a dialog closed before the delay gets no listener.
        CASHandler.main(delay.toInt()) {
            enableDismissOnClick(this@NativeAdDialog, imageView, root)
        }
        return root
    }

    companion object {
        /**
         * Enables the arrow and routes clicks on the whole header, not only the arrow, to the
         * dialog as its View.OnClickListener; does nothing once the dialog is no longer showing.
         */
        private fun enableDismissOnClick(
            dialog: NativeAdDialog,
            closeButton: ImageView,
            header: LinearLayout
        ) {
            if (dialog.isShowing) {
                closeButton.isEnabled = true
                header.setOnClickListener(dialog)
            }
        }
    }
}
