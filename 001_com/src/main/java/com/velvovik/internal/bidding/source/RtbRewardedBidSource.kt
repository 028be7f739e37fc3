/*
 * Customizes the bid request for a second endpoint, which is also read from the "endpoint" config
 * parameter with a built-in fallback. The whole response body is returned as ad markup instead of
 * being taken from the bid. Source and impression fields report one adapter's SDK version, using
 * the default source when no adapter is registered at that index. Video requests get fixed
 * portrait or landscape sizes plus rewarded or interstitial labels. The app and user writers add
 * publisher details, the signal as a buyer id and the raw consent string.
 */
package com.velvovik.internal.bidding.source

import com.velvovik.internal.bidding.BaseBiddingSource
import com.velvovik.internal.bidding.writeIntFields
import com.velvovik.internal.JsonWriter
import com.velvovik.internal.content.AdConfig
import com.velvovik.internal.content.AdLoadRequest
import com.velvovik.internal.mediation.AdSource
import com.velvovik.internal.mediation.MediationConfig
import com.velvovik.internal.mediation.MediationData
import com.velvovik.internal.services.AppServices
import com.velvovik.mediation.bidding.BidResponse
import com.velvovik.mediation.core.MediationBannerAdRequest
import com.velvovik.sdk.AdFormat

internal class RtbRewardedBidSource(
    data: MediationData,
    request: AdLoadRequest,
    config: AdConfig
) : BaseBiddingSource(
    data,
    request,
    (config as MediationConfig).getParameter("endpoint")?.toString()
        ?: "https://2529.display.io/ortb",
    5
) {

    /**
     * Read once at construction; when it is null, writeApp leaves out app.id.
     */
    val appId = (config as MediationConfig).appId

    /**
     * The bid is ignored, and whatever text the endpoint returned is used as the markup.
     */
    override fun resolveAdMarkup(bid: BidResponse, body: String): String? {
        return body
    }

    override fun writeBlockLists(body: JsonWriter) {
        super.writeBlockLists(body)

        body.name("source").beginObject()
        body.name("ext").beginObject()
            .name("omidpn").value("Displayio")
        // SDK version of the adapter registered at index 73, or of the fallback source
        val sdkVersion = (AdSource.sourceList.getOrNull(73) ?: AdSource.defaultSource).getAdapter(true).getSDKVersion()
        sdkVersion?.let { body.name("omidpv").value(it) }
        body.endObject()
            .endObject()
        // Only rewarded requests get a top-level ext with placementType; other formats send none.
        if (request.format == AdFormat.REWARDED) {
            body.name("ext").beginObject()
                .name("placementType").value("rewarded")
                .endObject()
        }
    }

    override fun writeImp(imp: JsonWriter) {
        super.writeImp(imp)
        imp.name("displaymanager").value("display.io SDK")
        // This is the same lookup as in writeBlockLists, so "displaymanagerver" matches "omidpv".
        val sdkVersion = (AdSource.sourceList.getOrNull(73) ?: AdSource.defaultSource).getAdapter(true).getSDKVersion()
        sdkVersion?.let { imp.name("displaymanagerver").value(it) }
        imp.name("clickbrowser").value(0)
    }

    /**
     * bannertype is "infeed" only when adSizeId equals 2, and "banner" otherwise.
     */
    override fun writeBannerImp(request: MediationBannerAdRequest, banner: JsonWriter) {
        super.writeBannerImp(request, banner)
        banner.name("api").beginArray(5, 6, 7).endArray()
            .name("ext").beginObject()
            .name("bannertype").value(if (request.adSizeId == 2) "infeed" else "banner")
            .endObject()
    }

    /**
     * Orientation sets both sizes: portrait gives a 360x640 video and a 320x480 banner, and
     * landscape swaps each pair to 640x360 and 480x320.
     */
    override fun writeVideoImp(imp: JsonWriter): Unit = with(imp) {
        val isPortrait = isPortrait()
        name("instl").value(1)
        name("video").beginObject()
            .name("api").beginArray(7).endArray()
            .name("mimes").beginArray("video/mp4").endArray()
            .name("companiontype").beginArray(1).endArray()
            .writeIntFields("pos", 7, "placement", 5)
            .name("plcmt").value(3)
        if (isPortrait) {
            writeIntFields("w", 360, "h", 640)
        } else {
            writeIntFields("w", 640, "h", 360)
        }
        // Every format other than REWARDED, including interstitial, is labelled interstitial with
        // rewarded set to 0.
        val isRewarded = request.format == AdFormat.REWARDED
        name("ext").beginObject()
        if (isRewarded) {
            name("videotype").value("rewarded")
                .name("rewarded").value(1)
        } else {
            name("videotype").value("interstitial")
                .name("rewarded").value(0)
        }
        endObject()
            .endObject()
            .name("banner").beginObject()
            .name("api").beginArray(5, 6, 7).endArray()
        if (isPortrait) {
            writeIntFields("w", 320, "h", 480)
        } else {
            writeIntFields("w", 480, "h", 320)
        }
        name("pos").value(7)
            .name("ext").beginObject()
            .name("bannertype").value("interstitial")
            .endObject()
            .endObject()
    }

    override fun writeApp(app: JsonWriter) {
        super.writeApp(app)

        appId?.let { app.name("id").value(it) }
        // The publisher object is always written and stays empty when neither the publisher id nor
        // the name is known.
        app.name("publisher").beginObject()
        AppServices.deviceInfo.run {
            appPublisherId?.let { app.name("id").value(it) }
            appPublisherName?.let { app.name("name").value(it) }
        }

        app.endObject()
    }

    override fun writeUser(user: JsonWriter) {
        super.writeUser(user)
        // A blank signal sends no buyeruid at all, rather than an empty one.
        if (!signalData.isNullOrBlank()) {
            signalData?.let { user.name("buyeruid").value(it) }
        }

        // The consent string is sent unchanged, and only when present; there is no fallback value.
        val gdpr = AppServices.privacyFlags.getConsentString()
        if (gdpr != null) {
            user.name("consent").value(gdpr)
        }
    }
}
