/*
 * Builds a test-mode mediation manager in onCreate and loads all ads only from its completion
 * listener. Each ad callback goes through print, which appends to the public log that ExampleRun
 * polls. The interstitial shows itself as soon as it loads, so a run ends with its dismissal.
 */
package com.velvovik.example

import android.app.Activity
import android.os.Bundle
import android.widget.LinearLayout
import com.cleversolutions.ads.AdError
import com.cleversolutions.ads.AdSize
import com.cleversolutions.ads.AdType
import com.cleversolutions.ads.AdViewListener
import com.cleversolutions.ads.ConsentFlow
import com.cleversolutions.ads.MediationManager
import com.cleversolutions.ads.android.CAS
import com.cleversolutions.ads.android.CASBannerView
import com.velvovik.sdk.AdContentInfo
import com.velvovik.sdk.AdFormat
import com.velvovik.sdk.OnAdImpressionListener
import com.velvovik.sdk.nativead.CASNativeLoader
import com.velvovik.sdk.nativead.CASNativeView
import com.velvovik.sdk.nativead.NativeAdContent
import com.velvovik.sdk.nativead.NativeAdContentCallback
import com.velvovik.sdk.screen.CASInterstitial
import com.velvovik.sdk.screen.ScreenAdContentCallback

/**
 * The host app's part: builds a mediation manager in test mode, prints the initialization result,
 * then loads a banner, a native ad and an interstitial (shown once loaded) and prints their callbacks.
 */
class ExampleActivity : Activity() {
    /**
     * Assigned in onCreate; reading it before then throws.
     */
    lateinit var manager: MediationManager
    /**
     * Every printed line, in call order.
     */
    val log = mutableListOf<String>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val layout = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
        setContentView(layout)
        // The manager's builder also takes the app context from this activity through build(this).
        manager = CAS.buildManager()
            .withCasId(CAS.TEST_ID)
            .withTestAdMode(true)
            .withConsentFlow(ConsentFlow(false))
            .withAdTypes(AdType.Banner, AdType.Interstitial, AdType.Rewarded, AdType.Native)
            .withCompletionListener { config ->
                print("Initialized: error=${config.error} country=${config.countryCode} " +
                        "consentRequired=${config.isConsentRequired}")
                // Runs whether or not config.error is set, so loads are attempted even after a
                // failed initialization.
                loadAds(layout)
            }
            .build(this)
    }

    private fun loadAds(layout: LinearLayout) {
        // Attached only to the interstitial below; the banner and native ad print no impressions.
        val impressions = OnAdImpressionListener { ad ->
            print("Impression ${ad.format} from ${ad.sourceName}: revenue ${ad.revenue}, depth ${ad.impressionDepth}")
        }
        val banner = CASBannerView(this, CAS.TEST_ID)
        banner.size = AdSize.BANNER
        banner.adListener = object : AdViewListener {
            override fun onAdViewLoaded(view: CASBannerView) = print("Banner loaded")
            override fun onAdViewFailed(view: CASBannerView, error: AdError) = print("Banner failed: $error")
        }
        // The banner is added to the layout before load() is called.
        layout.addView(banner)
        banner.load()

        // The template size is set before any ad content is bound.
        val nativeView = CASNativeView(this).also { it.setAdTemplateSize(AdSize.MEDIUM_RECTANGLE) }
        layout.addView(nativeView)
        // The loader is not stored; the callback object alone handles its results.
        CASNativeLoader(this, CAS.TEST_ID, object : NativeAdContentCallback() {
            override fun onNativeAdLoaded(nativeAd: NativeAdContent, ad: AdContentInfo) {
                nativeView.bindAdContent(nativeAd)
                print("Native loaded: ${nativeAd.headline}")
            }
            override fun onNativeAdFailedToLoad(error: AdError) = print("Native failed: $error")
        }).load(1)

        val interstitial = CASInterstitial(this, CAS.TEST_ID)
        interstitial.onImpressionListener = impressions
        interstitial.contentCallback = object : ScreenAdContentCallback() {
            override fun onAdLoaded(ad: AdContentInfo) {
                print("Interstitial loaded from ${ad.sourceName}")
                // this@ExampleActivity is needed because inside the callback, this is the
                // ScreenAdContentCallback.
                interstitial.show(this@ExampleActivity)
            }
            override fun onAdFailedToLoad(format: AdFormat, error: AdError) = print("Interstitial failed: $error")
            override fun onAdShowed(ad: AdContentInfo) = print("Interstitial showed")
            override fun onAdDismissed(ad: AdContentInfo) = print("Interstitial dismissed")
        }
        interstitial.load(this)
    }

    /**
     * Inside this class, calls to print resolve to this member rather than Kotlin's top-level
     * print, so each line is both logged and written to stdout.
     */
    fun print(line: String) {
        log.add(line)
        println("[example] $line")
    }
}
