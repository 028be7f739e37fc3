/*
 * Builds an OpenRTB bid request for the endpoint in the config's "endpoint" parameter, or else a
 * fixed base URL followed by the config's "EndPointID". The constructor keeps the config's app id
 * and account id and sets a mediation version parameter on the request. The writer overrides then
 * add the display manager, the bid token, a prebuilt native request string, publisher and store
 * fields, and consent values.
 */
package com.velvovik.internal.bidding.source

import com.velvovik.internal.EventParams
import com.velvovik.internal.bidding.OpenRtbBidRequest
import com.velvovik.internal.content.AbstractMediationParameters
import com.velvovik.internal.content.AdContentRequest
import com.velvovik.internal.content.AdapterInitRequest
import com.velvovik.internal.mediation.MediationConfig
import com.velvovik.internal.mediation.MediationNetwork
import com.velvovik.internal.mediation.MediationUnit
import com.velvovik.internal.services.SdkService
import com.velvovik.mediation.core.MediationNativeAdRequest

internal class VungleBidSource(
    data: MediationUnit,
    request: AdContentRequest,
    config: AdapterInitRequest,
) : OpenRtbBidRequest(
    data,
    request,
    (config as AbstractMediationParameters).getStrParameter("endpoint")
        ?: ("https://rtb.ads.vungle.com/bid/t/" +
                ((config as AbstractMediationParameters).getStrParameter("EndPointID") ?: "YOUR_ENDPOINT_ID")),
    5,
) {
    /**
     * configId is taken from the config's appId and may be null, in which case writeApp does not
     * set app.id.
     */
    @JvmField
    val configId: String?

    @JvmField
    val accountId: String

    init {
        configId = (config as MediationConfig).appId
        // A missing AccountID becomes an empty string, and an empty value makes writeApp skip the
        // publisher object entirely.
        accountId = (config as AbstractMediationParameters).getStrParameter("AccountID") ?: ""
        request.setParameter(
            "cas_mediation_ver",
            "16.0.0"
        )
    }

    override fun writeImp(imp: EventParams) {
        super.writeImp(imp)

        imp["displaymanager"] = "Vungle"
        imp.name("displaymanagerver").put(MediationNetwork.getInfo(1).getAdapter(true).getSDKVersion())

        imp.withObject("ext") {
            withObject("vungle") {
                // The bid token sent under ext.vungle is this source's signalData.
                name("bid_token").put(signalData)
            }
        }

        if (request.format.isAdView) {
            imp.withObject("video") {

            }
        }
    }

    override fun writeNativeImp(request: MediationNativeAdRequest, imp: EventParams) {
        imp.withObject("native") {
            // The native request is a fixed JSON string with eleven assets, none marked required,
            // wrapped in a top-level "native" key with context 1 and privacy 1. It is not built
            // from the MediationNativeAdRequest argument, so every native request is the same.
            this["request"] = "{\"native\":{" +
                    "\"ver\":\"1.2\"," +
                    "\"context\":1," +
                    "\"privacy\":1," +
                    "\"eventtrackers\":" +
                    "[{\"event\":1,\"methods\":[1,2]}]," +
                    "\"assets\":" +
                    "[{\"id\":1,\"title\":" +
                    "{\"len\":140}}," +
                    "{\"id\":2,\"img\":{\"type\":1,\"hmin\":50,\"wmin\":50}}," +
                    "{\"id\":3,\"img\":{\"type\":3,\"hmin\":200,\"wmin\":200}}," +
                    "{\"id\":4,\"data\":{\"type\":1,\"len\":25}}," +
                    "{\"id\":5,\"data\":{\"type\":2,\"len\":140}}," +
                    "{\"id\":6,\"data\":{\"type\":3}}," +
                    "{\"id\":7,\"data\":{\"type\":4}}," +
                    "{\"id\":8,\"data\":{\"type\":6}}," +
                    "{\"id\":9,\"data\":{\"type\":11,\"len\":25}}," +
                    "{\"id\":10,\"data\":{\"type\":12,\"len\":25}}," +
                    "{\"id\":11,\"video\":" +
                    "{\"mimes\":[\"video\\/mp4\"],\"minduration\":0,\"maxduration\":60," +
                    "\"protocols\":[2,3]}}]}}"
            this["ver"] = "1.2"
            withArray("api") {
                put(5)
            }
            withArray("battr") {
                put(5)
            }
        }
    }

    /**
     * app.id is written only for a non-null configId. The publisher block needs a non-empty
     * accountId.
     */
    override fun writeApp(app: EventParams) {
        super.writeApp(app)
        configId?.let {
            app["id"] = it
        }
        if (accountId.isNotEmpty()) {
            app.withObject("publisher") {
                accountId?.let {
                    this["id"] = it
                }
                // The store name is written only when an account id exists and the device reports
                // a non-null store name.
                SdkService.deviceInfo.storeName?.let {
                    app["name"] = it
                }
            }
        }
    }

    /**
     * user.consent carries the raw consent string only when GDPR applies and a string is stored.
     * user.ext.consent is "1" or "0" from hasConsent(33), and it is omitted when GDPR does not
     * apply or that call returns null.
     */
    override fun writeUser(user: EventParams) {
        super.writeUser(user)
        val privacy = SdkService.privacyStore
        val appliesGDPR = privacy.isAppliesGDPR
        val consentStr = if (appliesGDPR) privacy.consentString else null
        if (appliesGDPR && consentStr != null) {
            user["consent"] = consentStr
        }
        user.withObject("ext") {
            val gdprConsent: Boolean? = if (appliesGDPR)
                privacy.hasConsent(33) else null
            if (gdprConsent != null) {
                this["consent"] = if (gdprConsent) "1" else "0"
            }
        }
    }
}
