/*
 * Holds the assets an adapter fills in as plain mutable properties, and offers two ways to show
 * them. As a banner, createView builds a CASNativeView sized by the request and has its renderer
 * bind this ad. As a screen ad, showScreen keeps the listener and opens NativeAdDialog. Clicks
 * reach the listener only through onClick, after overrideClickHandling has made this object the
 * click listener of the views.
 */
package com.velvovik.mediation

import android.content.Context
import android.graphics.drawable.Drawable
import android.net.Uri
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.annotation.MainThread
import com.velvovik.internal.content.nativead.AdChoicesHelper
import com.velvovik.internal.content.nativead.NativeAdDialog
import com.velvovik.internal.services.AppServices
import com.velvovik.mediation.api.MediationAdListener
import com.velvovik.mediation.core.MediationAdBase
import com.velvovik.mediation.core.MediationBannerAd
import com.velvovik.mediation.core.MediationBannerAdRequest
import com.velvovik.mediation.core.MediationScreenAd
import com.velvovik.sdk.nativead.CASNativeView
import com.velvovik.sdk.nativead.NativeAdAssetViews

/**
 * Native ad loaded by an adapter. The adapter fills the assets, and the SDK binds them to the
 * native ad view of the application.
 *
 * Override [onRenderedInView] to register the rendered views with the network SDK, or call
 * [overrideImpressionHandling] and [overrideClickHandling] to let the SDK track them.
 */
abstract class MediationNativeAdContent : MediationAdBase(), MediationScreenAd, MediationBannerAd,
    View.OnClickListener {

    /**
     * Every text and image asset starts null and stays so unless the adapter sets it.
     */
    var headline: String? = null

    var body: String? = null

    var callToAction: String? = null

    var icon: Drawable? = null

    var iconUri: Uri? = null

    var mediaImage: Drawable? = null

    var mediaImageUri: Uri? = null

    var adLabel: String? = null

    var advertiser: String? = null

    var store: String? = null

    var price: String? = null

    var starRating: Double? = null

    var reviewCount: String? = null

    var hasVideoContent: Boolean = false

    /**
     * Set to `false` when the ad has no media content to show.
     */
    var hasMediaContent: Boolean = true

    /**
     * Width divided by height of the media content; zero or less when unknown.
     */
    var mediaContentAspectRatio: Float = 0f

    /**
     * Minimum height of the ad view, in dp, needed to show the media content.
     * The media view is hidden in smaller ad views; zero means no minimum.
     */
    var mediaContentHeightRequired: Int = 120

    /**
     * Cached result of the AdChoices check, `null` until checked.
     */
    var hasAdChoices: Boolean? = null

    /**
     * Create the view of the media content.
     *
     * By default, an image view with [mediaImage], or with the image loaded from [mediaImageUri];
     * `null` when the ad has neither.
     */
    @MainThread
    open fun createMediaContentView(context: Context): View? {
        // The drawable wins: when both mediaImage and mediaImageUri are set, the image view shows
        // the drawable and nothing is loaded.
        val image = mediaImage
        if (image != null) {
            return ImageView(context).apply {
                setImageDrawable(image)
            }
        }
        val uri = mediaImageUri
        // Uri.EMPTY counts as no image, so no empty image view is created.
        if (uri == null || uri == Uri.EMPTY) return null
        val view = ImageView(context)
        // The view is returned at once; filling it with the image is left to
        // AppServices.imageLoader.
        AppServices.imageLoader.load(view, uri)
        return view
    }

    /**
     * Create the AdChoices view of the ad, or `null` if the ad has none.
     */
    @MainThread
    open fun createAdChoicesContentView(context: Context): View? {
        // Subclasses override this to supply a view; createAdChoicesContent builds an icon from a
        // url for them.
        return null
    }

    /**
     * Create the AdChoices icon that opens the [url] on click, or `null` if the url is empty.
     */
    fun createAdChoicesContent(context: Context, url: String?): View? {
        return AdChoicesHelper.createAdChoicesIcon(context, url)
    }

    /**
     * Called when the ad assets are bound to the native ad [view].
     *
     * @param container the layout of the assets inside the [view].
     * @param assets the asset views of the native ad view.
     * @param listener listener of the ad events.
     */
    @MainThread
    open fun onRenderedInView(
        view: ViewGroup,
        container: ViewGroup,
        assets: NativeAdAssetViews,
        listener: MediationAdListener
    ) {
    }

    /**
     * Called when the ad is unbound from the native ad [view].
     */
    @MainThread
    open fun onDetachFromView(
        view: ViewGroup,
        container: ViewGroup,
        assets: NativeAdAssetViews
    ) {
    }

    /**
     * Let the SDK handle clicks of the [views]: each click calls [onClick].
     */
    @MainThread
    fun overrideClickHandling(views: List<View>) {
        for (view in views) {
            // setOnClickListener replaces any click listener already set on each view.
            view.setOnClickListener(this)
        }
    }

    /**
     * Notifies the listener of an ad click.
     */
    override fun onClick(view: View?) {
        // Does nothing while listener is null; the clicked view is ignored, so every registered
        // view reports the same click.
        listener?.onAdClicked(this)
    }

    /**
     * Show the native ad in a banner: the native template of the requested banner size.
     */
    @MainThread
    override fun createView(request: MediationBannerAdRequest, listener: MediationAdListener): View {
        return CASNativeView(request.contextService.context).apply {
            // The layout params and template size come from the request, so the view matches the
            // requested banner size.
            layoutParams = request.createAdLayout()
            setAdTemplateSize(request.adSize)
            renderer.populateViews(this, this@MediationNativeAdContent, 0, true)
        }
    }

    /**
     * Show the native ad in a full screen dialog.
     */
    @MainThread
    override fun showScreen(listener: MediationAdListener) {
        // Nothing is shown when no activity is available; the listener is told of the failure.
        val activity = listener.requireUIContext(this) ?: return
        // Stored before the dialog opens, so onClick reports to the listener of this show.
        this.listener = listener
        NativeAdDialog(activity, this).show()
    }
}
