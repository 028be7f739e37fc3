/*
 * Native ad content for the locally held last-page ad, shown either inside a host's views or full
 * screen. The media view is created once and cached, so the same view is later made clickable in
 * onRenderedInView. Clicks go to destinationUrl through the app context. showScreen hands this
 * instance to LastPageAdHolder before starting LastPageActivity.
 */
package com.velvovik.internal.lastpagead

import android.content.Context
import android.content.Intent
import android.view.View
import android.view.ViewGroup
import com.velvovik.internal.main.LastPageAdHolder
import com.velvovik.internal.services.AppServices
import com.velvovik.mediation.MediationNativeAdContent
import com.velvovik.mediation.api.MediationAdListener
import com.velvovik.sdk.nativead.NativeAdAssetViews

open class LastPageNativeContent : MediationNativeAdContent() {

    var destinationUrl: String = ""
    var mediaView: View? = null

    init {
        // Matches the adapterId set by LastPageAdapter.
        sourceId = 31
        callToAction = "Details"
        mediaContentHeightRequired = 0
    }

    final override fun createAdChoicesContentView(context: Context): View? {
        return createAdChoicesContent(context, "https://ads.example/privacy-policy/")
    }

    final override fun createMediaContentView(context: Context): View? {
        // Created on the first call and reused afterwards, so the view returned here is the same
        // one added to the clickable views.
        if (mediaView == null) {
            mediaView = super.createMediaContentView(context)
        }
        return mediaView
    }

    override fun onRenderedInView(
        view: ViewGroup,
        container: ViewGroup,
        assets: NativeAdAssetViews,
        listener: MediationAdListener
    ) {
        // The cached media view, when one exists, joins the host's clickable views before click
        // handling is taken over.
        assets.getClickableViews().apply {
            mediaView?.let(::add)
            overrideClickHandling(this)
        }
        overrideImpressionHandling(view)
    }

    /**
     * Shows the ad full screen in [LastPageActivity], which reads it from [LastPageAdHolder].
     */
    override fun showScreen(listener: MediationAdListener) {
        // Without a UI context nothing is stored or started; the listener is set before the ad is
        // published to the holder, so the activity finds it in place.
        val activity = listener.requireUIContext(this) ?: return
        this.listener = listener
        LastPageAdHolder.setAd(this)
        activity.startActivity(Intent(activity, LastPageActivity::class.java))
    }

    final override fun onClick(view: View?) {
        super.onClick(view)
        AppServices.appContext.openUrl(destinationUrl)
    }

    final override fun onViewImpression(view: View) {
        super.onViewImpression(view)
    }
}
