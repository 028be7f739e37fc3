/*
 * Builds an OpenRTB bid request for Kidoz, whose endpoint URL carries a publisher ID and access
 * token. Order matters here. resolveEndpoint runs while the superclass constructor arguments are
 * evaluated, fills in any missing ID or token and writes them back to the config, and only then is
 * appPublisherId read from that config. The overridden writers append to a shared EventParams
 * stream, and their opens and closes must stay balanced.
 */
package com.velvovik.internal.bidding.source

import com.velvovik.internal.EventParams
import com.velvovik.internal.bidding.BidFieldWriter
import com.velvovik.internal.bidding.OpenRtbBidRequest
import com.velvovik.internal.content.ConfigParams
import com.velvovik.internal.content.AdLoadRequest
import com.velvovik.internal.content.AdConfig
import com.velvovik.internal.mediation.MediationConfig
import com.velvovik.internal.mediation.MediationData
import com.velvovik.internal.services.AppServices
import com.velvovik.mediation.bidding.BidResponse
import com.velvovik.mediation.core.MediationBannerAdRequest

internal class KidozBidSource(
    data: MediationData,
    request: AdLoadRequest,
    config: AdConfig
) : OpenRtbBidRequest(
    data, request,
    endpoint = resolveEndpoint(config), 5
) {
    // resolveEndpoint has written the resolved publisher ID back to the config by now.
    private val appPublisherId: String = (config as MediationConfig).appId

    /**
     * The markup is always the raw body, and the parsed BidResponse is ignored.
     */
    override fun resolveAdMarkup(
        response: BidResponse,
        body: String
    ) = body

    override fun writeBlockLists(body: EventParams) {
        super.writeBlockLists(body)
        body.key("ext").open('{')
        request.format.label.lowercase()?.let {
            body.key("placementType").value(it)
        }
        // This nested object is always written, and it stays empty when signalData is null.
        body.key("buyer_generated_request_data").open('{')
        signalData?.let {
            body.key("data").value(it)
        }
        body.close('}')
        body.close('}')
    }

    override fun writeUser(user: EventParams) {
        super.writeUser(user)
        val privacy = AppServices.privacy
        // Consent is sent whether or not GDPR applies: the stored string if there is one, else "1"
        // only when hasConsent(33) is true, else "0".
        val consent = privacy.getConsentString()
            ?: if (privacy.hasConsent(33) == true) "1" else "0"
        user.key("consent").value(consent)
    }

    override fun writeApp(app: EventParams) {
        super.writeApp(app)
        app.key("publisher").open('{')
        // This reads the publisher ID this source's config held after resolveEndpoint ran.
        app.key("id").value(appPublisherId)
        app.close('}')
    }

    override fun writeImp(imp: EventParams) {
        super.writeImp(imp)
        // With no adapter on the request, nothing is written here. An adapterId of 2 selects
        // "kidoz-sdk" and any other id selects "prado-sdk".
        request.adapter?.let {
            imp.key("displaymanager").value(
                if ((it.config as MediationConfig).adapterId == 2) "kidoz-sdk" else "prado-sdk"
            )
            it.getSDKVersion()?.let { version ->
                imp.key("displaymanagerver").value(version)
            }
        }
    }

    override fun writeBannerImp(
        request: MediationBannerAdRequest,
        banner: EventParams
    ) {
        super.writeBannerImp(request, banner)
        banner.key("api").open('[').apply {
            intArrayOf(
                5, 6, 7
            ).forEach {
                writeNumber(it)
            }
        }.close(']')
        banner.key("battr").open('[').apply {
            intArrayOf(
                1, 2,
                3, 5,
                6,
                8, 9,
                13, 14, 17
            ).forEach {
                writeNumber(it)
            }
        }.close(']')
    }

    /**
     * This replaces the superclass writer and writes a banner object and a video object, with a
     * companionad array nested inside video. All sizes come from the one orientation read below.
     */
    override fun writeVideoImp(imp: EventParams) {
        imp.key("instl").writeNumber(1)

        val portrait = isPortrait()

        imp.key("banner").open('{')
        imp.key("mimes").open('[').apply {
            arrayOf(
                "image/jpg", "image/gif", "text/html"
            ).forEach {
                value(it)
            }
        }.close(']')
        // Sizes are written twice, once directly on banner and again inside a single-entry format
        // array.
        putBannerSizes(portrait, imp)
        imp.key("format").open('[')
            .open('{')
        putBannerSizes(portrait, imp)
        // This closes the format entry and its array, which leaves banner open for pos, api and
        // vcm.
        imp.close('}')
            .close(']')
        imp.key("pos").writeNumber(7)
        imp.key("api").open('[').apply {
            intArrayOf(
                5, 6, 7
            ).forEach {
                writeNumber(it)
            }
        }.close(']')
        imp.key("vcm").writeNumber(1)
        imp.close('}')

        imp.key("video").open('{')
        imp.key("mimes").open('[').apply {
            arrayOf("video/mp4").forEach {
                value(it)
            }
        }.close(']')
        putBannerSizes(portrait, imp)
        imp.key("minduration").writeNumber(5)
        imp.key("maxduration").writeNumber(120)
        imp.key("linearity").writeNumber(1)
        imp.key("boxingallowed").writeNumber(1)
        imp.key("sequence").writeNumber(1)
        imp.key("skip").writeNumber(1)
        imp.key("pos").writeNumber(7)
        imp.key("placement").writeNumber(5)
        imp.key("protocols").open('[').apply {
            intArrayOf(
                2, 5,
                3, 6,
                7, 8
            ).forEach {
                writeNumber(it)
            }
        }.close(']')
        imp.key("delivery").open('[').apply {
            intArrayOf(1).forEach {
                writeNumber(it)
            }
        }.close(']')
        imp.key("playbackmethod").open('[').apply {
            intArrayOf(
                1, 2
            ).forEach {
                writeNumber(it)
            }
        }.close(']')
        imp.key("api").open('[').apply {
            intArrayOf(7).forEach {
                writeNumber(it)
            }
        }.close(']')
        imp.key("companiontype").open('[').apply {
            intArrayOf(1, 2).forEach {
                writeNumber(it)
            }
        }.close(']')
        imp.key("battr").open('[').apply {
            intArrayOf(
                1, 3,
                5,
                8, 9,
                13
            ).forEach {
                writeNumber(it)
            }
        }.close(']')

        // companionad holds one object with id "1", and its sizes and format mirror the banner
        // object.
        imp.key("companionad").open('[').open('{')
        imp.key("id").value("1")
        BidFieldWriter.writeField(imp, "pos", 7, "vcm", 1)
        imp.key("api").open('[').apply {
            intArrayOf(
                5, 6, 7
            ).forEach {
                writeNumber(it)
            }
        }.close(']')
        imp.key("battr").open('[').apply {
            intArrayOf(1, 3, 5, 6, 8, 9).forEach {
                writeNumber(it)
            }
        }.close(']')
        putBannerSizes(portrait, imp)
        imp.key("format").open('[')
            .open('{')
        putBannerSizes(portrait, imp)
        imp.close('}')
            .close(']')
        // This closes the companion object and its array, and the next close ends the video
        // object.
        imp.close('}').close(']')
        imp.close('}')
    }


    companion object {

        private fun resolveEndpoint(config: AdConfig): String {
            val endPoint = (config as ConfigParams).getStrParameter("endpoint")
                ?: "https://p.kidoz.net/openrtb2/auction?src=casai"
            // If appId is empty or the token is missing or empty, both are replaced by the pair
            // for adapterId 2 or the other pair. The pair is then written back, so appPublisherId
            // and later readers of the config see the same values.
            var publisherId = (config as MediationConfig).appId
            var token = (config as ConfigParams).getStrParameter("token")
            if (publisherId.isEmpty() || token.isNullOrEmpty()) {
                if ((config as MediationConfig).adapterId == 2) {
                    publisherId = "YOUR_PUBLISHER_ID_1"
                    token = "YOUR_ACCESS_TOKEN_1"
                } else {
                    publisherId = "YOUR_PUBLISHER_ID_2"
                    token = "YOUR_ACCESS_TOKEN_2"
                }
                (config as MediationConfig).appId = publisherId
                (config as ConfigParams).setParameter("token", token)
            }
            // The parameters are joined with "&", so the endpoint must already carry a query
            // string, as the built-in one does. For example, publisher "abc" and token "t1" make
            // the URL end in "&publisher_id=abc&access_token=t1".
            return "$endPoint&publisher_id=$publisherId&access_token=$token"
        }
    }
}
