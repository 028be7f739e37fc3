/*
 * Serves a house ad built from locally held content as if it came from a mediation network. Every
 * format's loadAd funnels into loadLastPageAd. That method answers through the request's own
 * callbacks, and each loadAd returns a null loader. Test requests get a TestNativeAd after a
 * random delay. Other requests get a LastPageNativeContent filled from
 * AdapterRegistry.lastPageContent, or fail with NO_FILL when that is null.
 */
package com.velvovik.internal.lastpagead

import android.net.Uri
import com.velvovik.internal.content.AdLoadRequest
import com.velvovik.internal.integration.TestNativeAd
import com.velvovik.internal.main.AdapterRegistry
import com.velvovik.internal.services.AppServices
import com.velvovik.mediation.core.MediationAdLoader
import com.velvovik.mediation.core.MediationAdUnitRequest
import com.velvovik.mediation.core.MediationAdapterBase
import com.velvovik.mediation.core.MediationAppOpenAdRequest
import com.velvovik.mediation.core.MediationBannerAdRequest
import com.velvovik.mediation.core.MediationInitAdRequest
import com.velvovik.mediation.core.MediationInterstitialAdRequest
import com.velvovik.mediation.core.MediationNativeAdRequest
import com.velvovik.mediation.core.MediationRewardedAdRequest
import com.velvovik.sdk.base.CASHandler
import com.cleversolutions.ads.AdError
import com.cleversolutions.ads.android.CAS
import java.lang.ref.WeakReference
import kotlin.random.Random

internal class LastPageAdapter : MediationAdapterBase() {

    /**
     * Registers this instance weakly in its config and sets the adapter id; LastPageNativeContent
     * uses the same number as its sourceId.
     */
    init {
        config.adapterRef.ref = WeakReference(this)
        config.adapterId = 31
    }

    override fun getSDKVersion(): String {
        return "4.8.2-beta1"
    }

    override fun getAdapterVersion(): String {
        return "4.8.2-beta1"
    }

    override fun getActivityClass(): Class<*> {
        return LastPageAdapter::class.java
    }

    override fun isInitialized(): Boolean {
        return true
    }

    /**
     * Nothing needs setting up, so initialization is reported as successful at once.
     */
    override fun initAds(request: MediationInitAdRequest) {
        request.onSuccess()
    }

    override fun loadAd(request: MediationBannerAdRequest): MediationAdLoader? {
        loadLastPageAd(request)
        return null
    }

    override fun loadAd(request: MediationAppOpenAdRequest): MediationAdLoader? {
        loadLastPageAd(request)
        return null
    }

    override fun loadAd(request: MediationInterstitialAdRequest): MediationAdLoader? {
        loadLastPageAd(request)
        return null
    }

    override fun loadAd(request: MediationRewardedAdRequest): MediationAdLoader? {
        // A rewarded request is served when it is a test request or when the global
        // allowInterstitialAdsWhenVideoCostAreLower setting is false; a real request with that
        // setting true fails with NO_FILL.
        if (request.isTestRequest || !CAS.settings.allowInterstitialAdsWhenVideoCostAreLower) {
            loadLastPageAd(request)
            return null
        }
        request.onFailure(AdError.NO_FILL)
        return null
    }

    override fun loadAd(request: MediationNativeAdRequest): MediationAdLoader? {
        loadLastPageAd(request)
        return null
    }

    companion object {
        @JvmStatic
        fun sendLoadRequest(request: AdLoadRequest, unitRequest: MediationAdUnitRequest) {
            // Test loads wrap the unit request in a TestNativeAd and never read lastPageContent.
            request.onContentLoaded(TestNativeAd(unitRequest), null)
        }

        @JvmStatic
        fun loadLastPageAd(request: MediationAdUnitRequest) {
            // Shadows the parameter with a cast to AdLoadRequest, whose callbacks deliver the
            // result in every branch below.
            val request = request as AdLoadRequest
            if (request.isTestRequest) {
                // The delay argument is a random value from 1000 to 2000 inclusive, because
                // nextInt excludes its upper bound.
                CASHandler.post(Random.nextInt(1000, 2001)) {
                    sendLoadRequest(request, request)
                }
            } else {
                val config = AdapterRegistry.lastPageContent
                if (config != null) {
                    val content = LastPageNativeContent()
                    content.costPerMille = -1.0
                    content.revenuePrecision = 0

                    // Yields LastPage_WithNet when isNetworkAllowed() is true and LastPage_NoNet
                    // otherwise, so the two cases report under different unit ids.
                    content.unitId = "LastPage" +
                            if (AppServices.DebugFlags.isNetworkAllowed()) "_WithNet" else "_NoNet"
                    content.headline = config.headline
                    content.body = config.adText
                    content.destinationUrl = config.destinationURL

                    // An empty icon URL leaves iconUri unset rather than parsing an empty string.
                    if (config.iconURL.isNotEmpty()) {
                        content.iconUri = Uri.parse(config.iconURL)
                    }

                    // Without an image URL the content is flagged as having no media content.
                    if (config.imageURL.isNotEmpty()) {
                        content.mediaImageUri = Uri.parse(config.imageURL)
                    } else {
                        content.hasMediaContent = false
                    }

                    request.onContentLoaded(content, null)
                } else {
                    request.onFailure(AdError.NO_FILL)
                }
            }
        }
    }
}
