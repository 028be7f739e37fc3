/*
 * Native ad content for the last-page ad: it opens destinationUrl on click and takes over click
 * and impression handling once rendered. The media view is created once and cached, so the same
 * view can later join the clickable views in onRenderedInView. The init fixes the source id, the
 * "Details" call to action and a required media height of zero.
 */
package com.velvovik.internal.lastpagead

import android.content.Context
import android.view.View
import android.view.ViewGroup
import com.velvovik.internal.services.SdkService
import com.velvovik.mediation.MediationNativeAdContent
import com.velvovik.mediation.api.MediationAdListener
import com.velvovik.sdk.nativead.NativeAdAssetViews

internal open class LastPageNativeContent : MediationNativeAdContent() {

    var destinationUrl = ""
    var mediaContentView: View? = null

    final override fun createAdChoicesContentView(context: Context): View {
        return createAdChoicesContent(context, "https://privacy.example/privacy-policy/")
    }

    final override fun createMediaContentView(context: Context): View? {
        // The cache keeps the view created here as the same one that onRenderedInView makes
        // clickable.
        if (mediaContentView == null)
            mediaContentView = super.createMediaContentView(context)
        return mediaContentView
    }

    override fun onRenderedInView(view: ViewGroup, container: ViewGroup, assets: NativeAdAssetViews, listener: MediationAdListener) {
        val clickableViews = assets.clickableViews
        // If no media view was ever created, only the asset views handle clicks.
        mediaContentView?.let { clickableViews.add(it) }
        overrideClickHandling(clickableViews)

        overrideImpressionHandling(view)
    }

    final override fun onClick(view: View?) {
        super.onClick(view)
        // The URL opens after the base click handling. An unset destinationUrl stays an empty
        // string.
        SdkService.appContext.openUrl(destinationUrl)
    }

    final override fun onViewImpression(view: View) {
        super.onViewImpression(view)
    }

    init {
        sourceId = 31
        callToAction = "Details"
        mediaContentHeightRequired = 0
    }
}
