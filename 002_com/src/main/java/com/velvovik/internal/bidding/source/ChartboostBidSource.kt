/*
 * Builds the JSON bid request for one particular bidder by extending OpenRtbBidRequest and
 * overriding the hooks it calls for each section: impression, block lists, banner, video, app and
 * user. Every hook writes through an EventParams streaming writer, where each open('{') or
 * open('[') must be matched by a close of the same kind in the same order. The companion holds the
 * fields shared by banner, interstitial and companion objects. Config values such as app id,
 * signature and publisher id are read once at construction and reused when the app and user
 * sections are written.
 */
package com.velvovik.internal.bidding.source

import android.content.Context
import com.velvovik.internal.EventParams
import com.velvovik.internal.bidding.OpenRtbBidRequest
import com.velvovik.internal.content.ConfigParams
import com.velvovik.internal.content.AdLoadRequest
import com.velvovik.internal.content.AdConfig
import com.velvovik.internal.mediation.MediationConfig
import com.velvovik.internal.mediation.AdSource
import com.velvovik.internal.mediation.MediationData
import com.velvovik.internal.services.AppServices
import com.velvovik.mediation.core.MediationBannerAdRequest
import com.velvovik.sdk.AdFormat

/**
 * The endpoint comes from the config's "endpoint" parameter and falls back to the companion
 * constant when that is null; config must also implement ConfigParams and MediationConfig, or the
 * casts here and below throw ClassCastException.
 */
internal class ChartboostBidSource(
    data: MediationData,
    request: AdLoadRequest,
    config: AdConfig
) : OpenRtbBidRequest(
    data, request,
    (config as ConfigParams).getStrParameter("endpoint")
        ?: EndPoint, 6
) {

    companion object {

        private const val EndPoint = "https://da.chartboost.com/auction/bidding/clearinvest"

        /**
         * Writes fields into an object the caller has already opened; type becomes "pos", so
         * banners pass 1 while interstitial banners and companions pass 7.
         */
        @JvmStatic
        fun writeImpression(type: Int, params: EventParams) {
            params.key("pos").writeInt(type)
            params.key("vcm").writeInt(1)
            params.key("mimes").writeArray("image/jpg", "image/jpeg", "image/gif", "image/png",
                "text/css", "text/html", "text/javascript", "application/javascript")
            params.key("btype").writeArray(4)
            params.key("api").writeArray(3, 5, 6, 7)
        }

        /**
         * Writes one complete companion object, so the caller must have an array open; the id
         * distinguishes the entries ("1" and "2" in writeVideoImp).
         */
        @JvmStatic
        fun writeCompanion(id: String, portrait: Boolean, params: EventParams) {
            params.open('{')
            params.key("id").writeString(id)
            writeImpression(7, params)
            params.key("battr").writeArray(1, 2, 6, 7)
            putBannerSizes(portrait, params)
            params.close('{')
        }
    }

    /**
     * Read from the current bid's ext.impressionid and null when there is no bid, no ext or no
     * such key; assignments are ignored.
     */
    override var creativeId: String?
        get() = currentBid?.obj?.optJSONObject("ext")?.opt("impressionid")?.toString()
        set(value) {}

    val appId = (config as MediationConfig).appId

    val signature = (config as ConfigParams).getStrParameter("signature") ?: ""

    /**
     * A fixed fallback text is sent as publisher id whenever "publisherid" is missing.
     */
    val publisherId = (config as ConfigParams).getStrParameter("publisherid") ?: "PUBLISHER_ID_PLACEHOLDER"

    /**
     * Display manager fields are added after the base fields; the version is queried from
     * AdSource[3]'s adapter on every call.
     */
    override fun writeImp(params: EventParams) {
        super.writeImp(params)

        params.key("displaymanager").writeString("Chartboost-Android-SDK")
        params.key("displaymanagerver").writeString(AdSource[3].getAdapter(true).getSDKVersion())
        params.key("clickbrowser").writeInt(1)
    }

    override fun writeBlockLists(body: EventParams) {
        super.writeBlockLists(body)
        val source = body.key("source")
        source.open('{')
        source.key("omidpn").writeString("Chartboost")
        source.close('{')
    }

    /**
     * The base banner fields are written twice: once directly on the banner object and again as
     * the single entry of its "format" array.
     */
    override fun writeBannerImp(request: MediationBannerAdRequest, banner: EventParams) {
        super.writeBannerImp(request, banner)
        banner.key("format").open('[')
        banner.open('{')
        super.writeBannerImp(request, banner)
        banner.close('{')
        banner.close('[')
        banner.key("topframe").writeInt(1)
        writeImpression(1, banner)
        banner.key("battr").writeArray(
                                1, 2, 3, 4,
                                5, 6, 7, 8,
                                9, 10, 12, 13,
                                14, 17)
        val ext = banner.key("ext")
        ext.open('{')
        ext.key("placementtype").writeString("banner")
        ext.key("playableonly").value(false)
        ext.close('{')
    }

    /**
     * Writes an interstitial impression with both a banner and a video object; the banner's own
     * sizes follow the current orientation, while its format array always lists a landscape entry
     * and then a portrait entry.
     */
    override fun writeVideoImp(imp: EventParams) {
        imp.key("instl").writeInt(1)

        val rewarded = request.format == AdFormat.REWARDED
        val isPortrait = isPortrait()
        val placementtype = if (rewarded) "rewarded" else "interstitial"

        val banner = imp.key("banner")
        banner.open('{')
        putBannerSizes(isPortrait, banner)
        banner.key("format").open('[')
        banner.open('{')
        putBannerSizes(false, banner)
        banner.close('{')
        banner.open('{')
        putBannerSizes(true, banner)
        banner.close('{')
        banner.close('[')
        banner.key("topframe").writeInt(1)
        writeImpression(7, banner)

        banner.key("battr").writeArray(
                                1, 2, 3, 4,
                                5, 8, 9, 10,
                                12, 14, 17)

        val ext = banner.key("ext")
        ext.open('{')
        ext.key("placementtype").writeString(placementtype)
        ext.key("playableonly").value(false)
        ext.close('{')
        banner.close('{')

        val video = imp.key("video")
        video.open('{')
        video.key("mimes").writeArray("video/mp4", "video/3gpp", "video/3gpp2", "video/x-m4v")
        video.key("pos").writeInt(7)
        video.key("placement").writeInt(5)
        // Rewarded requests send skip 0, so the video cannot be skipped; interstitials send 1.
        video.key("skip").writeInt(if (rewarded) {
            0
        } else {
            1
        })
        video.key("skipmin").writeInt(0)
        video.key("skipafter").writeInt(5)
        video.key("minduration").writeInt(5)
        video.key("maxduration").writeInt(61)
        video.key("maxbitrate").writeInt(6000)
        video.key("linearity").writeInt(1)
        video.key("boxingallowed").writeInt(1)
        video.key("sequence").writeInt(1)
        video.key("startdelay").writeInt(1)
        video.key("protocols").writeArray(2, 3, 7, 11, 13, 15, 5, 6, 8, 12, 14, 16)
        video.key("api").writeArray(7)
        video.key("playbackmethod").writeArray(1)
        video.key("delivery").writeArray(2)

        // The array stays open after the chained writes so that rewarded requests can append one
        // extra value before it is closed.
        video.key("battr").open('[')
            .writeInt(1)
            .writeInt(2)
            .writeInt(3)
            .writeInt(4)
            .writeInt(5)
            .writeInt(8)
            .writeInt(9)
            .writeInt(10)
            .writeInt(12)
            .writeInt(13)
            .writeInt(14)
            .writeInt(17)
        if (rewarded) {
            video.writeInt(16)
        }
        video.close('[')

        // Sizes are written again on the video object, using the same orientation as the banner.
        putBannerSizes(isPortrait, video)
        val videoExt = video.key("ext")
        videoExt.open('{')
        videoExt.key("placementtype").writeString(placementtype)
        videoExt.close('{')
        video.key("companiontype").writeArray(1, 2)
        // The companion array holds two companion objects that differ only in id.
        video.key("companionad").open('[')
        writeCompanion("1", isPortrait, video)
        writeCompanion("2", isPortrait, video)
        video.close('[')
        video.close('{')
    }

    /**
     * appId fills app.id, content.id and ext.appid; categories and publisher name are written only
     * when device info provides them.
     */
    override fun writeApp(app: EventParams) {
        super.writeApp(app)

        app.key("id").writeString(appId)

        val content = app.key("content")
        content.open('{')
        content.key("id").writeString(appId)
        val info = AppServices.deviceInfo
        info.appIABCategories?.let {
            content.key("cat").writeArray(*it)
        }
        content.close('{')

        val publisher = app.key("publisher")
        publisher.open('{')
        publisher.key("id").writeString(publisherId)
        info.appPublisherName?.let {
            publisher.key("name").writeString(it)
        }
        publisher.close('{')

        val ext = app.key("ext")
        ext.open('{')
        ext.key("appid").writeString(appId)
        ext.key("appsignature").writeString(signature)
        ext.key("package").writeString(
            (AppServices.appContext.application as Context)
                .applicationContext.packageName)
        // Only the one store package compared here yields the alternative platform name; every
        // other value, null included, reports "Google Play".
        ext.key("platform").writeString(
            if (info.appStorePackage == "com.amazon.venezia")
                "Amazon"
            else "Google Play")
        ext.close('{')
    }

    /**
     * buyeruid carries signalData; the consent string is added only when GDPR applies and a string
     * is stored.
     */
    override fun writeUser(user: EventParams) {
        super.writeUser(user)
        user.key("buyeruid").writeString(signalData)

        val privacyStore = AppServices.privacy
        val isGDPR = privacyStore.isAppliesGDPR()

        if (isGDPR) {
            privacyStore.getConsentString()?.let {
                user.key("consent").writeString(it)
            }
        }

        // The ext object is always written and may stay empty; ext.consent is 1 or 0 only when
        // GDPR applies and hasConsent(33) returns non-null.
        val ext = user.key("ext")
        ext.open('{')
        if (isGDPR) {
            privacyStore.hasConsent(33)?.let {
                ext.key("consent").writeInt(if (it) 1 else 0)
            }
        }
        ext.close('{')
    }
}
