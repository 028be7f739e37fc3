/*
 * Builds an OpenRTB bid request for InMobi by overriding the user, impression, app, banner, video
 * and native writers of OpenRtbBidRequest. Every writer appends to a shared EventParams stream
 * through key, value, open and close calls, so each open must be matched by a close in the same
 * order or the JSON nesting breaks. The endpoint is chosen once, in the constructor. Privacy and
 * device data are read from AppServices when each section is written.
 */
package com.velvovik.internal.bidding.source

import com.velvovik.internal.EventParams
import com.velvovik.internal.bidding.BidFieldWriter
import com.velvovik.internal.bidding.OpenRtbBidRequest
import com.velvovik.internal.content.ConfigParams
import com.velvovik.internal.content.AdLoadRequest
import com.velvovik.internal.content.AdConfig
import com.velvovik.internal.mediation.MediationData
import com.velvovik.internal.services.AppServices
import com.velvovik.mediation.core.MediationBannerAdRequest
import com.velvovik.mediation.core.MediationNativeAdRequest
import com.velvovik.sdk.AdFormat
import com.cleversolutions.ads.android.CAS
import kotlin.math.roundToInt

/**
 * The endpoint comes from a companion function because the superclass constructor needs it before
 * any instance state exists; the trailing 5 is passed through positionally.
 */
internal class InMobiBidSource(
    data: MediationData,
    request: AdLoadRequest,
    config: AdConfig
) : OpenRtbBidRequest(
    data, request,
    endpoint = resolveEndpoint(config), 5
) {
    override fun writeUser(user: EventParams) {
        super.writeUser(user)
        // When the inherited signalData is null, no buyeruid key is written at all.
        signalData?.let {
            user.key("buyeruid").value(it)
        }
        // The ext object is always emitted, so it is left empty when GDPR does not apply.
        user.key("ext").open('{')
        val privacy = AppServices.privacy
        if (privacy.isAppliesGDPR()) {
            // A stored consent string wins; without one the value is "1" only when hasConsent(33)
            // returns true, so false and null both give "0".
            val consent = privacy.getConsentString()
                ?: if (privacy.hasConsent(33) == true) "1" else "0"
            user.key("consent").value(consent)
        }
        user.close('}')
    }

    override fun writeImp(imp: EventParams) {
        super.writeImp(imp)
        // The version key is omitted when CAS reports no SDK version.
        imp.key("displaymanager").value("c_casai")
        CAS.getSDKVersion()?.let {
            imp.key("displaymanagerver").value(it)
        }
    }

    override fun writeApp(app: EventParams) {
        super.writeApp(app)
        // The id and name fields are each skipped when missing, so the publisher object can be
        // empty.
        app.key("publisher").open('{')
        val deviceInfo = AppServices.deviceInfo
        deviceInfo.appPublisherId?.let {
            app.key("id").value(it)
        }
        deviceInfo.appPublisherName?.let {
            app.key("name").value(it)
        }
        app.close('}')
    }

    override fun writeBannerImp(request: MediationBannerAdRequest, banner: EventParams) {
        super.writeBannerImp(request, banner)
        banner.key("api").open('[').apply {
            intArrayOf(
                3,
                5,
                7
            ).forEach {
                writeNumber(it)
            }
        }.close(']')
    }

    /**
     * This replaces the superclass video writer, with no super call, so every video field comes
     * from here.
     */
    override fun writeVideoImp(imp: EventParams) {
        // Video Ad Specific Object
        imp.key("instl").writeNumber(1)
        imp.key("video").open('{')
        imp.key("mimes").open('[').apply {
            arrayOf(
                "video/mp4",
                "video/3gpp",
                "video/webm",
                "video/mkv"
            ).forEach {
                value(it)
            }
        }.close(']')
        val metrics = AppServices.contextService.application.resources.displayMetrics
        // Size is in density-independent units, rounded: a 1080-pixel width at density 2.75 gives
        // 392.7, which is written as 393.
        imp.key("w").writeNumber((metrics.widthPixels / metrics.density).roundToInt())
        imp.key("h").writeNumber((metrics.heightPixels / metrics.density).roundToInt())
        imp.key("minduration").writeNumber(0)
        imp.key("maxduration").writeNumber(90)
        imp.key("startdelay").writeNumber(0)
        imp.key("protocols").open('[').apply {
            intArrayOf(
                2,
                3, 5, 6
            ).forEach {
                writeNumber(it)
            }
        }.close(']')
        imp.key("api").open('[').apply {
            intArrayOf(
                1,
                2, 4, 3,
                5, 6, 7
            ).forEach {
                writeNumber(it)
            }
        }.close(']')
        BidFieldWriter.writeField(imp, "pos", 7, "placement", 5)
        imp.key("linearity").writeNumber(1)

        // InMobi specific fields
        if (request.format == AdFormat.REWARDED && !AppServices.privacy.isChildDirected()) {
            // Only rewarded video in an app that is not child-directed is marked unskippable;
            // every other case, including child-directed rewarded, gets skip 1 with skipafter 5.
            imp.key("skip").writeNumber(0)
        } else {
            BidFieldWriter.writeField(imp, "skip", 1, "skipafter", 5)
        }
        imp.key("ext").open('{')
        // The rewarded flag depends only on the format, not on the skip choice above.
        imp.key("rewarded").writeNumber(if (request.format == AdFormat.REWARDED) 1 else 0)
        imp.close('}')
        // The first close ends ext, and this one ends the video object opened at the start.
        imp.close('}')
    }

    override fun writeNativeImp(
        request: MediationNativeAdRequest,
        imp: EventParams
    ) {
        // There is no super call here, so the native object holds only what is written in this
        // method.
        imp.key("native").open('{')
        // The native request is sent as a JSON string value rather than as a nested object, so its
        // quotes and slashes are escaped; its ver matches the outer ver written below.
        imp.key("request").value(
            // language=JSON
            "{\"native\":{" +
                    "\"ver\":\"1.2\"," +
                    "\"context\":1,\"privacy\":1," +
                    "\"eventtrackers\":[{\"event\":1,\"methods\":[1,2]}]," +
                    "\"assets\":[" +

                    "{\"id\":1,\"title\":{\"len\":140}}," +
                    "{\"id\":2,\"img\":{\"type\":1,\"hmin\":50,\"wmin\":50}}," +
                    "{\"id\":3,\"img\":{\"type\":3,\"hmin\":200,\"wmin\":200}}," +
                    "{\"id\":4,\"data\":{\"type\":1,\"len\":25}}," +
                    "{\"id\":5,\"data\":{\"type\":2,\"len\":140}}," +
                    "{\"id\":6,\"data\":{\"type\":3}}," +
                    "{\"id\":7,\"data\":{\"type\":4}}," +
                    "{\"id\":8,\"data\":{\"type\":6}}," +
                    "{\"id\":9,\"data\":{\"type\":11,\"len\":25}}," +
                    "{\"id\":10,\"data\":{\"type\":12,\"len\":25}}," +
                    "{\"id\":11,\"video\":{\"mimes\":[\"video\\/mp4\"],\"minduration\":0,\"maxduration\":60,\"protocols\":[2,3]}}" +
                    "]" +
                    "}}"
        )
        imp.key("ver").value("1.2")
        imp.key("api").open('[').apply {
            intArrayOf(
                3,
                5,
                7
            ).forEach {
                writeNumber(it)
            }
        }.close(']')
        imp.close('}')
    }

    private companion object {
        private fun resolveEndpoint(config: AdConfig): String {
            // The config must be a ConfigParams, otherwise the cast throws. A
            // missing "endpoint" parameter selects the built-in URL.
            return (config as ConfigParams).getStrParameter("endpoint")
                ?: "https://api.w.inmobi.com/ortb/imsdk"
        }
    }
}
