/*
 * Fills the asset views of a CASNativeView from a MediationNativeAdContent: the text fields, icon,
 * AdChoices badge, media and star rating. The class cannot be instantiated, so all the work is
 * done by static helpers in its companion object. Each helper first resets the target view, by
 * clearing click listeners, cancelling image loads or removing child views, so that a view that
 * showed an earlier ad can be reused. When an asset is missing, the helper hides its view.
 */
package com.velvovik.internal.content.nativead

import android.net.Uri
import android.util.Log
import android.view.Gravity
import android.view.View
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.RatingBar
import android.widget.TextView

import com.velvovik.internal.CASUtils
import com.velvovik.internal.ErrorLogger
import com.velvovik.internal.services.AppServices
import com.velvovik.mediation.MediationNativeAdContent
import com.velvovik.mediation.debug
import com.velvovik.sdk.nativead.CASChoicesView
import com.velvovik.sdk.nativead.CASNativeView
import com.velvovik.sdk.nativead.NativeAdStarRating

import kotlin.math.roundToInt

internal abstract class NativeAdBinder private constructor() {

    companion object {

        /**
         * A drawable from the ad takes priority over a URI. The URI is only passed to the shared
         * image loader when there is no drawable. If there is neither, the icon is set to GONE.
         */
        fun bindIcon(adView: CASNativeView, ad: MediationNativeAdContent) {
            val icon = adView.iconView ?: return
            if (icon.contentDescription == null) icon.contentDescription = "Ads icon"

            try {
                // Any load the image loader holds for this view is cancelled before the new image
                // is set. A failure here is logged and binding continues, but an AssertionError is
                // rethrown.
                AppServices.imageLoader.cancel(icon)
            } catch (e: AssertionError) {
                throw e
            } catch (e: Throwable) {
                ErrorLogger.logError(e, StringBuilder("Failed to cancel load image "), AppServices, Log.ERROR)
            }

            val drawableIcon = ad.icon
            // Setting the drawable even when it is null clears an image left over from an earlier
            // ad.
            icon.setImageDrawable(drawableIcon)
            if (drawableIcon != null) {
                icon.visibility = View.VISIBLE
                return
            }
            val iconUri: Uri? = ad.iconUri
            // Uri.EMPTY is treated the same as null and hides the icon.
            if (iconUri != null && iconUri != Uri.EMPTY) {
                icon.visibility = View.VISIBLE
                AppServices.imageLoader.load(icon, iconUri)
            } else {
                icon.visibility = View.GONE
            }
        }

        fun bindAssets(view: CASNativeView, content: MediationNativeAdContent) {
            view.headlineView.setTextOrHide(content.headline)
            view.bodyView.setTextOrHide(content.body)
            view.callToActionView.setTextOrHide(content.callToAction)
            view.advertiserView.setTextOrHide(content.advertiser)
            view.storeView.setTextOrHide(content.store)
            view.priceView.setTextOrHide(content.price)
            view.adLabelView.setTextOrHide(content.adLabel)
            view.reviewCountView.setTextOrHide(content.reviewCount)

            val starRatingText = view.starRatingView
            // The star rating view may be a rating widget instead of a TextView, and only a
            // TextView gets the formatted text here.
            if (starRatingText != null && starRatingText is TextView) {
                starRatingText.setTextOrHide(content.starRating?.let {
                    // Rounds the value to one decimal place, so 4.26 becomes 42.6, then 43, then
                    // "4.3". String.format uses the default locale, so the separator may be a
                    // comma.
                    String.format("%.1f", (it * 10).roundToInt().div(10.0))
                })
            }
        }

        /**
         * Does nothing on a null receiver. An empty string hides the view just as null does, and
         * any old click listener is removed.
         */
        fun TextView?.setTextOrHide(value: String?) {
            if (this == null) return
            if (hasOnClickListeners()) setOnClickListener(null)
            text = value
            visibility = if (value.isNullOrEmpty()) View.GONE else View.VISIBLE
        }

        fun bindAdChoices(
            assets: CASNativeView,
            container: FrameLayout,
            position: Int,
            ad: MediationNativeAdContent
        ) {
            // Reuses the AdChoices view already attached to the assets. Otherwise it creates one,
            // stores it on the assets and adds it to the container.
            val choices: CASChoicesView =
                assets.adChoicesView ?: CASChoicesView(container.context).also {
                    assets.adChoicesView = it
                    container.addView(it)
                }

            // Corner of the AdChoices view for the requested position
            choices.gravity = when (position) {
                // Position 0 is top-left, 3 is bottom-left and 2 is bottom-right. Position 1 and
                // any other value fall through to top-right.
                0 -> Gravity.TOP or Gravity.LEFT
                3 -> Gravity.BOTTOM or Gravity.LEFT
                2 -> Gravity.BOTTOM or Gravity.RIGHT
                else -> Gravity.TOP or Gravity.RIGHT
            }
            choices.removeAllViews()
            if (choices.hasOnClickListeners()) choices.setOnClickListener(null)

            // With no content view, the container stays empty and keeps its current visibility.
            val adChoices = ad.createAdChoicesContentView(choices.context)
                ?: return

            CASUtils.prepareView(adChoices)
            choices.addView(adChoices)
            choices.visibility = View.VISIBLE
        }

        /**
         * Media is hidden when the renderer's ad size is shorter than the height the ad requires.
         * When no ad size is known, that check and the width adjustment are both skipped.
         */
        fun bindMedia(adView: CASNativeView, ad: MediationNativeAdContent) {
            val media = adView.mediaView ?: return
            media.removeAllViews()

            val adSize = adView.renderer.adSize
            if (adSize != null) {
                if (adSize.height < ad.mediaContentHeightRequired) {
                    media.visibility = View.GONE
                    return
                }
                val layoutParams = media.layoutParams
                // For example, at a height of 301 with CENTER_CROP the width becomes MATCH_PARENT.
                // At a height of 300 the layout params are left untouched.
                if (adSize.height > 300 && layoutParams != null) {
                    // In tall layouts a center-cropped media view fills the width
                    layoutParams.width = if (media.imageScaleType
                        == ImageView.ScaleType.CENTER_CROP
                    ) MATCH_PARENT else WRAP_CONTENT
                    media.layoutParams = layoutParams
                }
            }

            val mediaContent = ad.createMediaContentView(media.context)
            if (mediaContent != null) {
                CASUtils.prepareView(mediaContent)
                media.aspectRatio = ad.mediaContentAspectRatio
                // An ImageView content copies the media view's scale type, so the crop mode set on
                // the media view also applies to the ad's image.
                if (mediaContent is ImageView) mediaContent.scaleType = media.imageScaleType

                media.addView(
                    mediaContent, FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT)
                )
                media.visibility = View.VISIBLE
            } else {
                media.visibility = View.GONE
                if (AppServices.isDebugMode()) {
                    ad.listener?.debug("MediaContentView is null", Log.INFO)
                }
            }
        }

        fun bindRating(view: View?, value: Double?) {
            if (view == null) return

            // Ratings below 3 are hidden: 2.9 is hidden and 3.0 is shown. A view that is neither
            // rating type is made visible without a value.
            if (value == null || value < 3) {
                view.visibility = View.GONE
                return
            }

            view.visibility = View.VISIBLE
            if (view is NativeAdStarRating)
                view.setRating(value)
            else if (view is RatingBar)
                view.rating = value.toFloat()
        }
    }
}
