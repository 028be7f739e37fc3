/*
 * Builds the bid request sent to the CAS exchange by overriding the hooks of OpenRtbBidRequest
 * that write the impression, app, user, banner, video and native sections. Every section is
 * streamed through EventParams as name, value, open and close calls, so each open must be matched
 * by a close in the same branch. writeImp, writeApp and writeUser call super first and then append
 * CAS fields, while the banner, video and native writers produce their whole section themselves.
 * Before content loads, fields from the current bid are copied onto the mediation request.
 * Tracking permission additionally depends on the stored purpose-consent string and on GDPR
 * applicability.
 */
package com.velvovik.internal.bidding.source

import com.velvovik.internal.EventParams
import com.velvovik.internal.bidding.ImpressionFieldWriter
import com.velvovik.internal.bidding.OpenRtbBidRequest
import com.velvovik.internal.content.AdConfig
import com.velvovik.internal.content.AdLoadRequest
import com.velvovik.internal.mediation.MediationData
import com.velvovik.internal.services.AppServices
import com.velvovik.mediation.core.MediationAdContentRequest
import com.velvovik.mediation.core.MediationBannerAdRequest
import com.velvovik.mediation.core.MediationNativeAdRequest
import com.velvovik.sdk.AdFormat
import com.cleversolutions.ads.android.CAS

// Scope codes passed to EventParams.open/close: 3 and 5 for objects, 1 and 2 for arrays.
internal class CasBidSource(
    data: MediationData,
    request: AdLoadRequest,
    config: AdConfig
) : OpenRtbBidRequest(
    data,
    request,
    config.getStrParameter("endpoint") ?: "https://ssp-eu.exchange.example",
    5
) {

    /**
     * Copies data from the current bid onto the mediation request. If there is no current bid,
     * nothing is added and loading proceeds unchanged.
     */
    override fun loadAdContent(
        request: MediationAdContentRequest,
        timeoutMillis: Double,
        roundFactor: Int
    ) {
        // The size is set only when the bid carries an obj JSON, and the loss URL only when
        // getNoticeUrl returns one. The two are independent.
        currentBid?.let { response ->
            response.obj?.let { json ->
                request.setParameter("cas_exchange_w", json.optInt("w"))
                request.setParameter("cas_exchange_h", json.optInt("h"))
            }
            // The escaped dollar sign keeps the literal text ${AUCTION_LOSS} instead of a Kotlin
            // string template.
            response.getNoticeUrl("lurl", 0.0, 0.0, "\${AUCTION_LOSS}")?.let {
                request.setParameter("cas_loss_url", it)
            }
        }
        // The parameters are set before this call so that the base loading already sees them.
        super.loadAdContent(request, timeoutMillis, roundFactor)
    }

    /**
     * Extends the base impression with display-manager fields. displaymanagerver is left out when
     * CAS reports no SDK version.
     */
    override fun writeImp(imp: EventParams) {
        super.writeImp(imp)
        imp.name("displaymanager")
        imp.stringValue("cas")
        CAS.getSDKVersion()?.let {
            imp.name("displaymanagerver")
            imp.stringValue(it)
        }
        imp.name("clickbrowser")
        imp.intValue(0)
        // Only rewarded requests get ext.prebid.is_rewarded_inventory = 1. The two closes that
        // follow end prebid first and then ext.
        if (request.format == AdFormat.REWARDED) {
            imp.name("ext")
            imp.open(3, "{")
            imp.name("prebid")
            imp.open(3, "{")
            imp.name("is_rewarded_inventory")
            imp.intValue(1)
            imp.close(3, 5, "}")
            imp.close(3, 5, "}")
        }
    }

    /**
     * After the base app fields, writes ext.cas with the SDK version and a fixed code, and then a
     * publisher object.
     */
    override fun writeApp(app: EventParams) {
        super.writeApp(app)
        app.name("ext")
        app.open(3, "{")
        app.name("cas")
        app.open(3, "{")
        CAS.getSDKVersion()?.let {
            app.name("ver")
            app.stringValue(it)
        }
        app.name("code")
        app.intValue(406000)
        app.close(3, 5, "}")
        app.close(3, 5, "}")
        // The publisher object is always opened, so it is written as {} when both the publisher id
        // and name are null.
        app.name("publisher")
        app.open(3, "{")
        val deviceInfo = AppServices.deviceInfo
        deviceInfo.appPublisherId?.let {
            app.name("id")
            app.stringValue(it)
        }
        deviceInfo.appPublisherName?.let {
            app.name("name")
            app.stringValue(it)
        }
        app.close(3, 5, "}")
    }

    /**
     * Combines the base check with the first character of the purpose-consent string. For example,
     * "1…" gives true and "0…" gives false. When there is no first character, tracking is allowed
     * only if GDPR does not apply. A base result of false always wins.
     */
    override val isTrackingAllowed: Boolean get() {
        if (!super.isTrackingAllowed) return false
        val gdpr = AppServices.consentData
            .purposeConsents?.firstOrNull()

        return when (gdpr) {
            null -> !AppServices.privacy.isAppliesGDPR()
            '1' -> true
            else -> false
        }
    }

    /**
     * Adds user.ext.consent only when a consent string exists. Otherwise no ext object is written.
     */
    override fun writeUser(user: EventParams) {
        super.writeUser(user)
        AppServices.privacy.getConsentString()?.let {
            val ext = user.name("ext")
            ext.open(3, "{")
            ext.name("consent").stringValue(it)
            ext.close(3, 5, "}")
        }
    }

    /**
     * Fills the banner object. Adaptive and inline sizes report their closest standard size as w/h
     * and list it ahead of the requested size in format. If the closest size is 320x50 for a
     * 360x56 request, w=320, h=50 and format holds 320x50 and then 360x56.
     */
    override fun writeBannerImp(request: MediationBannerAdRequest, banner: EventParams) {
        val adSize = request.adSize
        writeApiFrameworks(banner)
        banner.name("pos")
        banner.intValue(1)
        banner.name("battr")
        banner.open(1, "[")
        intArrayOf(3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15).forEach { banner.intValue(it) }
        banner.close(1, 2, "]")
        // findClosestSize may also yield null, which falls through to the else branch just like a
        // fixed size.
        val exactSize = when {
            adSize.isAdaptive() || adSize.isInline() -> {
                adSize.findClosestSize()
            }
            else -> null
        }
        if (exactSize != null) {
            banner.name("w")
            banner.intValue(exactSize.width)
            banner.name("h")
            banner.intValue(exactSize.height)
            banner.name("format")
            banner.open(1, "[")
            banner.open(3, "{")
            banner.name("w")
            banner.intValue(exactSize.width)
            banner.name("h")
            banner.intValue(exactSize.height)
            banner.close(3, 5, "}")
            banner.open(3, "{")
            banner.name("w")
            banner.intValue(adSize.width)
            banner.name("h")
            banner.intValue(adSize.height)
            banner.close(3, 5, "}")
            banner.close(1, 2, "]")
        } else {
            banner.name("w")
            banner.intValue(adSize.width)
            banner.name("h")
            banner.intValue(adSize.height)
            banner.name("format")
            banner.open(1, "[")
            banner.open(3, "{")
            banner.name("w")
            banner.intValue(adSize.width)
            banner.name("h")
            banner.intValue(adSize.height)
            banner.close(3, 5, "}")
            banner.close(1, 2, "]")
        }
    }

    /**
     * Writes a full-screen impression (instl = 1). Rewarded requests get a video object with one
     * companion ad. All others get a banner object.
     */
    override fun writeVideoImp(imp: EventParams) {
        imp.name("instl")
        imp.intValue(1)
        val portrait = isPortrait()
        if (request.format == AdFormat.REWARDED) {
            imp.name("video")
            imp.open(3, "{")
            imp.name("mimes")
            imp.open(1, "[")
            arrayOf("video/mp4", "video/3gpp", "video/webm", "video/mkv").forEach { imp.stringValue(it) }
            imp.close(1, 2, "]")
            imp.name("protocols")
            imp.open(1, "[")
            intArrayOf(2, 5).forEach { imp.intValue(it) }
            imp.close(1, 2, "]")
            ImpressionFieldWriter.writeIntFields(imp, "pos", 7, "placement", 5)
            ImpressionFieldWriter.writeIntFields(imp, "skip", 0, "playbackend", 1)
            imp.name("playbackmethod")
            imp.open(1, "[")
            imp.intValue(1)
            imp.close(1, 2, "]")
            imp.name("linearity")
            imp.intValue(1)
            imp.name("delivery")
            imp.open(1, "[")
            imp.intValue(3)
            imp.close(1, 2, "]")
            // The video size follows the current orientation, and the companion below does the
            // same.
            putBannerSizes(portrait, imp)
            imp.name("maxbitrate")
            imp.intValue(2500)
            imp.name("minduration")
            imp.intValue(5)
            imp.name("maxduration")
            imp.intValue(60)
            imp.name("battr")
            imp.open(1, "[")
            intArrayOf(1, 2, 3, 4, 5, 8, 9, 10, 12, 13, 14, 17, 16).forEach { imp.intValue(it) }
            imp.close(1, 2, "]")
            imp.name("companiontype")
            imp.open(1, "[")
            intArrayOf(1, 2, 3).forEach { imp.intValue(it) }
            imp.close(1, 2, "]")
            imp.name("companionad")
            imp.open(1, "[")
            imp.open(3, "{")
            imp.name("id")
            imp.stringValue("1")
            ImpressionFieldWriter.writeIntFields(imp, "pos", 7, "vcm", 1)
            imp.name("battr")
            imp.open(1, "[")
            intArrayOf(1, 2, 6, 7).forEach { imp.intValue(it) }
            imp.close(1, 2, "]")
            putBannerSizes(portrait, imp)
            imp.close(3, 5, "}")
            imp.close(1, 2, "]")
            imp.close(3, 5, "}")
        } else {
            // The format array lists one entry for each orientation, always false first and then
            // true. The banner's own size then follows the current orientation.
            imp.name("banner")
            imp.open(3, "{")
            imp.name("pos")
            imp.intValue(7)
            imp.name("format")
            imp.open(1, "[")
            imp.open(3, "{")
            putBannerSizes(false, imp)
            imp.close(3, 5, "}")
            imp.open(3, "{")
            putBannerSizes(true, imp)
            imp.close(3, 5, "}")
            imp.close(1, 2, "]")
            putBannerSizes(portrait, imp)
            writeApiFrameworks(imp)
            imp.name("battr")
            imp.open(1, "[")
            intArrayOf(1, 2, 3, 4, 5, 8, 9, 10, 12, 14, 17).forEach { imp.intValue(it) }
            imp.close(1, 2, "]")
            imp.close(3, 5, "}")
        }
    }

    /**
     * The native request is embedded as a JSON string rather than as nested objects. Its inner ver
     * value and the ver field written next are both 1.2 and must be changed together.
     */
    override fun writeNativeImp(request: MediationNativeAdRequest, imp: EventParams) {
        imp.name("native")
        imp.open(3, "{")
        imp.name("request")
        imp.stringValue("""{"native":{"ver":"1.2","context":1,"privacy":1,"eventtrackers":[{"event":1,"methods":[1,2]}],"assets":[{"id":1,"title":{"len":140}},{"id":2,"img":{"type":1,"hmin":50,"wmin":50}},{"id":3,"img":{"type":3,"hmin":200,"wmin":200}},{"id":4,"data":{"type":1,"len":25}},{"id":5,"data":{"type":2,"len":140}},{"id":6,"data":{"type":3}},{"id":7,"data":{"type":4}},{"id":8,"data":{"type":6}},{"id":9,"data":{"type":11,"len":25}},{"id":10,"data":{"type":12,"len":25}},{"id":11,"video":{"mimes":["video\/mp4"],"minduration":0,"maxduration":60,"protocols":[2,3]}}]}}""")
        imp.name("ver")
        imp.stringValue("1.2")
        writeApiFrameworks(imp)
        imp.close(3, 5, "}")
    }

    companion object {

        @JvmStatic
        fun writeApiFrameworks(writer: EventParams) {
            writer.name("api")
            writer.open(1, "[")
            intArrayOf(3, 5, 6, 7).forEach { writer.intValue(it) }
            writer.close(1, 2, "]")
        }
    }
}
