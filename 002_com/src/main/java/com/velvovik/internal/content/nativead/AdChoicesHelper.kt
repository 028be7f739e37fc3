/*
 * Builds an AdChoices icon view that opens a given URL when tapped.
 */
package com.velvovik.internal.content.nativead

import android.content.Context
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import androidx.core.content.res.ResourcesCompat
import com.velvovik.internal.services.AppServices
import com.velvovik.sdk.android.R

internal abstract class AdChoicesHelper {

    companion object {
        fun createAdChoicesIcon(context: Context, url: String?): ImageView? {
            // A null or empty URL, or a missing drawable below, yields no icon.
            if (url.isNullOrEmpty()) return null

            val icon = ResourcesCompat.getDrawable(
                context.resources,
                R.drawable.cas_ad_choices,
                context.theme
            ) ?: return null
            val density = context.resources.displayMetrics.density
            // Converts 15 dp to pixels with rounding: density 1.5 gives 22.5 + 0.5 = 23, and
            // density 2 gives 30.
            val size = (15 * density + 0.5f).toInt()
            return ImageView(context).apply {
                scaleType = ImageView.ScaleType.FIT_CENTER
                setImageDrawable(icon)
                tag = "ad_choices"
                setOnClickListener { openAdChoicesLink(url, it) }
                layoutParams = FrameLayout.LayoutParams(
                    size,
                    size
                )
            }
        }

        fun openAdChoicesLink(url: String, view: View) {
            // Opens the URL through AppServices.appContext rather than the tapped view's context.
            AppServices.appContext.openUrl(url)
        }
    }
}
