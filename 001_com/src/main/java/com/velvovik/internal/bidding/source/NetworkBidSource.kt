/*
 * Builds this bidding source's additions to the bid request on top of BaseBiddingSource, and reads
 * ad markup from its responses. Overrides that call super let the base class write the shared
 * fields first, then add this source's keys to the same JsonWriter. Nested objects and arrays are
 * closed in reverse order of opening. Publisher and privacy values are read from AppServices each
 * time a request is written.
 */
package com.velvovik.internal.bidding.source

import com.velvovik.internal.content.AdLoadRequest
import com.velvovik.internal.content.AdConfig
import com.velvovik.internal.mediation.MediationConfig
import com.velvovik.internal.mediation.MediationData
import com.velvovik.internal.services.AppServices
import com.velvovik.internal.JsonWriter
import com.velvovik.internal.bidding.BaseBiddingSource
import com.velvovik.mediation.bidding.BidResponse
import com.velvovik.mediation.core.MediationBannerAdRequest
import com.velvovik.mediation.core.MediationNativeAdRequest
import com.velvovik.sdk.AdFormat

internal class NetworkBidSource(
    data: MediationData,
    request: AdLoadRequest,
    config: AdConfig
) : BaseBiddingSource(
    data,
    request,
    config.endpointOf,
    5
) {

    /**
     * Returns ext.signaldata of the response object as text; the result is null when the object,
     * its ext or that key is absent.
     */
    override fun getAdMarkup(response: BidResponse): String? =
        response.obj?.optJSONObject("ext")?.opt("signaldata")
            ?.toString()

    override fun isExternalBid(): Boolean = false

    override fun writeImp(imp: JsonWriter) {
        super.writeImp(imp)
        // Scopes: 3 = empty object, 5 = nonempty object
        imp.name("ext").open(3, "{")
        // Every ad-view format becomes "banner" whatever its value. Other formats map by value, so
        // value 3 gives "appopenad", and an unmapped value writes an empty string.
        val adType = if (request.format.isAdView) {
            "banner"
        } else {
            when (request.format.value) {
                1 -> "interstitial"
                2 -> "rewarded"
                3 -> "appopenad"
                4 -> "native"
                else -> ""
            }
        }
        imp.name("ad_type").value(adType)
        imp.close(3, 5, "}")
    }

    override fun writeBannerImp(request: MediationBannerAdRequest, banner: JsonWriter) {
        banner.name("w").writeValue(request.adSize.width)
        banner.name("h").writeValue(request.adSize.height)
    }

    override fun writeVideoImp(imp: JsonWriter) {
        // instl is 1 only for the interstitial format and 0 for every other format.
        imp.name("instl").writeValue(
            if (request.format == AdFormat.INTERSTITIAL) 1 else 0
        )
    }

    override fun writeNativeImp(request: MediationNativeAdRequest, imp: JsonWriter) {
        // Native requests add no fields
    }

    override fun writeUser(user: JsonWriter) {
        // Writes data[{segment[{signal}]}]; the four closes below undo the four opens in reverse
        // order.
        super.writeUser(user)
        // Scopes: 1 = empty array, 2 = nonempty array
        user.name("data").open(1, "[")
            .open(3, "{")
            .name("segment").open(1, "[")
            .open(3, "{")
            .name("signal").value(signalData)
        user.close(3, 5, "}")
        // END segment item
        user.close(1, 2, "]")
        // END segment
        user.close(3, 5, "}")
        // END data item
        user.close(1, 2, "]")
        // END data
    }

    override fun writeApp(app: JsonWriter) {
        super.writeApp(app)
        // The publisher object is always written, and it stays empty when neither the id nor the
        // name is known.
        app.name("publisher").open(3, "{")
        val deviceService = AppServices.deviceService
        deviceService.appPublisherId?.let {
            app.name("id").value(it)
        }
        deviceService.appPublisherName?.let {
            app.name("name").value(it)
        }
        // END publisher
        app.close(3, 5, "}")
    }

    override fun writeRegsExt(regsExt: JsonWriter) {
        val privacy = AppServices.privacyService
        // consent is written only when GDPR applies and hasConsent gives a non-null answer;
        // tcf_consent_string below is written whenever a consent string exists, whether or not
        // GDPR applies.
        if (privacy.isAppliesGDPR()) {
            privacy.hasConsent(33)?.let {
                regsExt.name("consent").writeValue(if (it) 1 else 0)
            }
        }
        AppServices.consentService.gdprConsent?.let {
            regsExt.name("tcf_consent_string").value(it)
        }
    }

    companion object {
        /**
         * Uses the endpoint parameter if it is set and a built-in default otherwise; the cast
         * throws ClassCastException for a config that is not a MediationConfig.
         */
        private val AdConfig.endpointOf: String
            get() = (this as MediationConfig)
                .getParameter("endpoint")?.toString()
                ?: "https://mobile.yandexadexchange.net/openbidding?ssp-id=YOUR_SSP_ID"
    }

}
