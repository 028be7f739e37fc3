/*
 * Builds an OpenRTB bid request aimed at the "endpoint" parameter or a built-in default. It
 * changes the base writers: the imp gets an ext with an ad type name, video and banner imps are
 * cut down to a few fields, and native imps get nothing. The user gets a data segment holding the
 * collected signal, the app gets a publisher map, and regs ext gets GDPR consent and the TCF
 * string. The ad markup is read from the response's ext.signaldata rather than a standard field.
 */
package com.velvovik.internal.bidding.source

import com.velvovik.internal.EventParams
import com.velvovik.internal.bidding.OpenRtbBidRequest
import com.velvovik.internal.content.AbstractMediationParameters
import com.velvovik.internal.content.AdContentRequest
import com.velvovik.internal.content.AdapterInitRequest
import com.velvovik.internal.mediation.MediationUnit
import com.velvovik.internal.services.SdkService
import com.velvovik.mediation.bidding.BidResponse
import com.velvovik.mediation.core.MediationBannerAdRequest
import com.velvovik.mediation.core.MediationNativeAdRequest
import com.velvovik.sdk.AdFormat

internal class YandexBidder(
    data: MediationUnit,
    request: AdContentRequest,
    config: AdapterInitRequest
) : OpenRtbBidRequest(
    data,
    request,
    (config as AbstractMediationParameters).getStrParameter("endpoint")
        ?: "https://mobile.yandexadexchange.net/openbidding?ssp-id=306536165",
    5
) {

    override fun extractAdm(response: BidResponse): String? {
        // Returns null when the response object, its ext or signaldata is missing; otherwise the
        // value is turned into a string.
        return response.obj?.optJSONObject("ext")?.opt("signaldata")?.toString()
    }

    override fun writeImp(imp: EventParams) {
        super.writeImp(imp)
        imp.key("ext")
        imp.beginMap()

        // isAdView is tested first, so every view format becomes "banner". Values 1–4 map to
        // names, and any other value sends an empty string.
        imp.key("ad_type").value(when {
            adRequest.format.isAdView -> "banner"
            adRequest.format.value == 1 -> "interstitial"
            adRequest.format.value == 2 -> "rewarded"
            adRequest.format.value == 3 -> "appopenad"
            adRequest.format.value == 4 -> "native"
            else -> ""
        })

        imp.endMap()
    }

    override fun writeVideoImp(imp: EventParams) {
        // Replaces the base video imp: only instl is written, as 1 for INTERSTITIAL and 0
        // otherwise.
        imp.key("instl").number(if (adRequest.format == AdFormat.INTERSTITIAL) 1 else 0)
    }

    /**
     * The base banner writer is not called, so the banner holds only width and height.
     */
    override fun writeBannerImp(request: MediationBannerAdRequest, banner: EventParams) {
        banner.key("w").number(request.adSize.width)
        banner.key("h").number(request.adSize.height)
    }

    override fun writeNativeImp(request: MediationNativeAdRequest, imp: EventParams) {

    }

    override fun writeUser(user: EventParams) {
        // Produces user.data = [{segment: [{signal: signalData}]}].
        super.writeUser(user)
        user.key("data")
        user.beginArray()
        user.beginMap()
        user.key("segment")
        user.beginArray()
        user.beginMap()
        user.key("signal").value(signalData)
        user.endMap()
        user.endArray()
        user.endMap()
        user.endArray()
    }

    override fun writeApp(app: EventParams) {
        super.writeApp(app)
        // The publisher map is always written, even empty when both id and name are null.
        app.key("publisher").beginMap()

        SdkService.deviceInfo.appPublisherId?.let {
            app.key("id").value(it)
        }
        SdkService.deviceInfo.appPublisherName?.let {
            app.key("name").value(it)
        }
        app.endMap()
    }

    override fun writeRegsExt(regsExt: EventParams) {
        val privacy = SdkService.privacyStore
        // Consent is written only when GDPR applies and consent for id 33 is known. The TCF string
        // is written whenever it is present, whatever the GDPR flag.
        if (privacy.isAppliesGDPR) privacy.hasConsent(33)?.let {
            regsExt.key("consent").number(if (it) 1 else 0)
        }
        privacy.consentString?.let {
            regsExt.key("tcf_consent_string").value(it)
        }
    }
}
