/*
 * Holds screen ad content that is also the request object for app-open, interstitial and rewarded
 * loads, and carries the three app callbacks; onSuccess passes the loaded ad to onContentLoaded
 * with null as the second argument.
 */
package com.velvovik.internal.content.screen

import com.velvovik.internal.content.nativead.AdContentBase
import com.velvovik.mediation.core.MediationAppOpenAdRequest
import com.velvovik.mediation.core.MediationInterstitialAdRequest
import com.velvovik.mediation.core.MediationRewardedAdRequest
import com.velvovik.mediation.core.MediationScreenAd
import com.velvovik.sdk.AdFormat
import com.velvovik.sdk.screen.ScreenAdContentCallback
import com.cleversolutions.ads.AdCallback
import com.cleversolutions.ads.LoadAdCallback

internal class ScreenAdContent(
    format: AdFormat,
    casId: String
) : AdContentBase(format, casId),
    MediationAppOpenAdRequest,
    MediationInterstitialAdRequest,
    MediationRewardedAdRequest {

    var contentCallback: ScreenAdContentCallback? = null
    var adCallback: AdCallback? = null
    var loadAdCallback: LoadAdCallback? = null

    override fun onSuccess(ad: MediationScreenAd) {
        onContentLoaded(ad, null)
    }
}

/**
 * ScreenContentController names this same class, so code can use either name.
 */
internal typealias ScreenContentController = ScreenAdContent
