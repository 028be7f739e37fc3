/*
 * Customizes the JSON bid request for an endpoint taken from the config's "endpoint" parameter, or
 * a built-in URL when that parameter is absent. The writers add fields to objects the caller has
 * already opened, so each writer must close every object it opens. writeImp is the central writer.
 * It adds a screen-sized video object, the ids and the bid floor, then picks the banner, native or
 * video writer by ad format. The app and user writers add ext objects that carry the signal token,
 * the session count and a consent flag.
 */
package com.velvovik.internal.bidding.source

import com.velvovik.internal.JsonWriter
import com.velvovik.internal.bidding.BaseBiddingSource
import com.velvovik.internal.content.AdConfig
import com.velvovik.internal.content.AdLoadRequest
import com.velvovik.internal.mediation.MediationConfig
import com.velvovik.internal.mediation.MediationData
import com.velvovik.internal.services.AppServices
import com.velvovik.mediation.core.MediationBannerAdRequest
import com.velvovik.mediation.core.MediationNativeAdRequest
import com.velvovik.sdk.AdFormat

internal class RtbAppOpenBidSource(
    data: MediationData,
    request: AdLoadRequest,
    config: AdConfig
) : BaseBiddingSource(
    data,
    request,
    (config as MediationConfig).getParameter("endpoint")?.toString()
        ?: "https://cas-bid.hyprmx.com/openrtb/v1/is/auction",
    5
) {

    override fun writeApp(app: JsonWriter) {
        super.writeApp(app)

        app.name("ext").beginObject()
        // "token" is omitted when signalData is null, but "sessionDepth" is always sent.
        signalData?.let { app.name("token").value(it) }  //string
        app.name("sessionDepth").value(AppServices.sessionCount)
            .endObject()
    }

    override fun writeImp(imp: JsonWriter): Unit = with(imp) {
        name("video").beginObject()
            .name("mimes").beginArray("video/mp4").endArray()

        val context = AppServices.appContext.application
        val metrics = context.resources.displayMetrics
        // Pixel sizes are divided by density and truncated to density-independent units; for
        // example, 1080 px at density 2.75 gives 392.
        name("w").value((metrics.widthPixels / metrics.density).toInt())
            .name("h").value((metrics.heightPixels / metrics.density).toInt())
            .name("linearity").value(2)
            .endObject()

        // id and tagid are left out when null, but the floor and its USD currency are always sent.
        auctionId?.let { name("id").value(it) }
        request.unitId?.let { name("tagid").value(it) }
        name("bidfloor").value(getBidFloor())
            .name("bidfloorcur").value("USD")

        if (request.format.isAdView()) {
            // writeBannerImp writes fields into an open object, so the "banner" wrapper is opened and
            // closed here.
            name("banner").beginObject()
            writeBannerImp(request as MediationBannerAdRequest, imp)
            endObject()
        } else if (request.format == AdFormat.NATIVE) {
            writeNativeImp(request as MediationNativeAdRequest, imp)
        } else {
            writeVideoImp(imp)
        }
    }

    override fun writeBannerImp(request: MediationBannerAdRequest, banner: JsonWriter) {
        super.writeBannerImp(request, banner)

        banner.name("id").value("1") // string
            .name("btype").beginArray().endArray()
            .name("pos").value(1) // int

            // insert copy of this banner object
            // but inside array
            .name("format").beginArray()
            .beginObject()
        super.writeBannerImp(request, banner)
        banner.endObject()
            .endArray()
    }

    override fun writeVideoImp(imp: JsonWriter): Unit = with(imp) {
        // instl is 1 only for interstitial requests; every other format that reaches this writer
        // sends 0.
        val isInterstetial = request.format == AdFormat.INTERSTITIAL

        val isPortrait = isPortrait()
        name("instl").value(if (isInterstetial) 1 else 0)

        name("banner").beginObject()
            .name("id").value("1")
        // Sizes are written once on the banner and again inside its single "format" entry, so both
        // use the same orientation.
        putBannerSizes(isPortrait, imp)
        name("btype").beginArray().endArray()
            .name("battr").beginArray(1, 2, 5, 8, 9, 14, 17).endArray()
            .name("pos").value(7)

            .name("format").beginArray()
            .beginObject()
        putBannerSizes(isPortrait, imp)
        endObject()
            .endArray()

            .endObject()
    }

    override fun writeUser(user: JsonWriter) {
        super.writeUser(user)

        val gdpr = AppServices.privacyFlags.hasConsent(16)
        // The flag is "1" unless the US sale opt-out is explicitly true or consent check 16 is
        // explicitly false; a null result from either check leaves it at "1".
        val ccpa = AppServices.privacyFlags.isOptOutSaleUS() != true && gdpr != false

        user.name("ext").beginObject()
            .name("consent").value(if (ccpa) "1" else "0")
            .endObject()
    }
}
