/*
 * Serves a fallback native ad built from the page content stored in MainRegistry, with every
 * result delivered through the request's own callbacks. Every loadAd overload returns a null
 * loader and routes the request to loadLastPage. loadLastPage takes one of three paths: a test
 * request schedules a TestNativeAd, a stored page fills a LastPageNativeContent, and a missing
 * page fails with NO_FILL. Rewarded requests first pass a check on a CAS setting. Initialization
 * succeeds at once, and the adapter always reports itself as initialized.
 */
package com.velvovik.internal.lastpagead

import android.net.Uri
import com.velvovik.internal.content.LoadAdRequest
import com.velvovik.internal.integration.TestNativeAd
import com.velvovik.internal.main.MainRegistry
import com.velvovik.internal.services.SdkService
import com.velvovik.mediation.MediationNativeAdContent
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

    override fun getSDKVersion(): String = "4.6.0"

    override fun getAdapterVersion(): String = "4.6.0"

    override fun getActivityClass(): Class<*> {
        return this::class.java
    }

    init {
        config.adapterInfo.adapterRef = WeakReference(this)
        // This uses the same source id, 31, that LastPageNativeContent sets in its own init.
        config.adSourceId = 31
    }

    override fun isInitialized() = true

    override fun initAds(request: MediationInitAdRequest) {
        request.onSuccess()
    }

    private fun loadLastPage(request: MediationAdUnitRequest) {
        // Every format's request is assumed to be a LoadAdRequest, so a request of any other type
        // throws ClassCastException here before any callback runs.
        val loadRequest = request as LoadAdRequest
        if (request.isTestRequest) {
            // Test ads are delivered after a random delay of one to two seconds
            CASHandler.post(Random.nextInt(1000, 2001)) {
                sendLoad(loadRequest) {
                    TestNativeAd(it)
                }
            }
            return
        }

        val page = MainRegistry.lastPageContent
        if (page != null) {
            LastPageNativeContent().apply {
                setCostPerMille(-1.0)
                setRevenuePrecision(0)
                // The unit id records whether the network was available at load time, not at
                // display time.
                setUnitId(
                    if (SdkService.networkManager.isNetworkAvailable()) "LastPage_WithNet"
                    else "LastPage_NoNet"
                )

                setHeadline(page.headline)
                setBody(page.adText)
                destinationUrl = page.destinationURL

                // Empty URLs are skipped, so no icon is set for them. A missing image also marks
                // the ad as having no media content.
                if (page.iconURL.isNotEmpty()) setIconUri(Uri.parse(page.iconURL))
                if (page.imageURL.isNotEmpty()) setMediaImageUri(Uri.parse(page.imageURL))
                else setHasMediaContent(false)
            }.let { loadRequest.onAdLoaded(it, null) }
        } else {
            // With no stored page, the request fails with NO_FILL and nothing is scheduled.
            request.onFailure(AdError.NO_FILL)
        }
    }

    /**
     * The factory receives the same request it is delivered to, and the content is reported with a
     * null second argument, as in the real-page path.
     */
    private fun sendLoad(request: LoadAdRequest, of: (LoadAdRequest) -> MediationNativeAdContent) {
        request.onAdLoaded(
            of(request),
            null
        )
    }

    override fun loadAd(request: MediationInterstitialAdRequest): MediationAdLoader? {
        loadLastPage(request)
        return null
    }

    override fun loadAd(request: MediationRewardedAdRequest): MediationAdLoader? {
        // A non-test rewarded request loads only while allowInterstitialAdsWhenVideoCostAreLower
        // is false. For example, if that setting is true and the request is not a test, the
        // request gets NO_FILL.
        if (request.isTestRequest || !CAS.settings.allowInterstitialAdsWhenVideoCostAreLower)
            loadLastPage(request)
        else request.onFailure(AdError.NO_FILL)
        return null
    }

    override fun loadAd(request: MediationBannerAdRequest): MediationAdLoader? {
        loadLastPage(request)
        return null
    }

    override fun loadAd(request: MediationAppOpenAdRequest): MediationAdLoader? {
        loadLastPage(request)
        return null
    }

    override fun loadAd(request: MediationNativeAdRequest): MediationAdLoader? {
        loadLastPage(request)
        return null
    }
}
