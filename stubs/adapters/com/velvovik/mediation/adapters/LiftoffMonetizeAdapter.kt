// Stand-in for the LiftoffMonetize (Vungle, source id 1) network adapter that an app ships: the
// registry (internal/mediation/AdSource) finds it by name as
// com.velvovik.mediation.adapters.LiftoffMonetizeAdapter. No network SDK behind it: a waterfall unit
// whose unit id starts with "fail" gets no fill, any other fills; a bid is answered through
// signals and the won markup (from StandInServer's OpenRTB answer) is accepted only when it
// carries this adapter's signal for the unit. It extends the SDK's adapter API, so the SDK's
// tests and the example build it (stubs/adapters), not the stubs module.
package com.velvovik.mediation.adapters

import android.app.Activity
import android.view.View
import com.cleversolutions.ads.AdError
import com.velvovik.mediation.MediationUserPrivacy
import com.velvovik.mediation.api.MediationAdListener
import com.velvovik.mediation.core.MediationAdBase
import com.velvovik.mediation.core.MediationAdLoader
import com.velvovik.mediation.core.MediationAdLoaderWork
import com.velvovik.mediation.core.MediationAdSignalRequest
import com.velvovik.mediation.core.MediationAdUnitRequest
import com.velvovik.mediation.core.MediationBannerAd
import com.velvovik.mediation.core.MediationBannerAdRequest
import com.velvovik.mediation.core.MediationInitAdRequest
import com.velvovik.mediation.core.MediationInterstitialAdRequest
import com.velvovik.mediation.core.MediationRtbAdapter
import com.velvovik.mediation.core.MediationScreenAd
import org.json.JSONObject
import java.util.concurrent.CopyOnWriteArrayList

class LiftoffMonetizeAdapter : MediationRtbAdapter() {

    /**
     * Fixed text; an adapter backed by the network's SDK returns the version of that SDK.
     */
    override fun getSDKVersion(): String = "7.4.0"

    override fun getAdapterVersion(): String = "7.4.0.0"

    override fun getActivityClass(): Class<*> = Activity::class.java

    override fun initAds(request: MediationInitAdRequest) {
        request.onSuccess()
    }

    override fun collectSignals(request: MediationAdSignalRequest) {
        request.onSuccess(signalOf(request.unitId))
    }

    override fun loadAd(request: MediationInterstitialAdRequest): MediationAdLoader = StandInAd()

    override fun loadAd(request: MediationBannerAdRequest): MediationAdLoader = StandInAd()

    private class StandInAd : MediationAdBase(), MediationScreenAd, MediationBannerAd, MediationAdLoaderWork {
        override fun loadAd(request: MediationAdUnitRequest) {
            requests += request.unitId
            // A network SDK is told the user's privacy with each request.
            privacyOfRequests += request.privacy
            val markup = request.bidResponse
            val filled = if (markup != null) {
                runCatching { JSONObject(markup).optString("signal") }.getOrNull() == signalOf(request.unitId)
            } else !request.unitId.startsWith("fail")
            when {
                !filled -> request.onFailure(AdError.NO_FILL)
                request.format.isAdView -> request.forBannerAd().onSuccess(this)
                else -> request.forScreenAd().onSuccess(this)
            }
        }

        // Reports showed, impression and dismissed in one go with nothing on screen, whereas an
        // adapter backed by the network's SDK reports each one as the full-screen ad appears and
        // closes.
        override fun showScreen(listener: MediationAdListener) {
            listener.onAdShowed(this)
            listener.onAdImpression(this)
            listener.onAdDismissed(this)
        }

        override fun createView(request: MediationBannerAdRequest, listener: MediationAdListener): View =
            View(request.context)
    }

    companion object {
        /** Unit ids of the load requests this adapter got, in order. */
        @JvmField
        val requests = CopyOnWriteArrayList<String>()

        /** The user privacy handed over with each load request, in order. */
        @JvmField
        val privacyOfRequests = CopyOnWriteArrayList<MediationUserPrivacy>()

        private fun signalOf(unitId: String) = "signal-$unitId"
    }
}
