/*
 * Builds an OpenRTB-style bid request for the BigoBidSource network by overriding the JSON-writing
 * hooks of BaseBiddingSource. Most hooks first call the base version and then append extra fields
 * to the same JsonWriter. writeVideoImp and writeNativeImp write their objects entirely by
 * themselves. The request endpoint is fixed once, during construction, by resolveEndpoint. The app
 * id from the config feeds both the app object and the imp networkids. Privacy settings from
 * AppServices decide the host and whether a consent flag is sent.
 */
package com.velvovik.internal.bidding.source

import com.velvovik.internal.JsonWriter
import com.velvovik.internal.bidding.BaseBiddingSource
import com.velvovik.internal.bidding.putInts
import com.velvovik.internal.content.AdConfig
import com.velvovik.internal.content.AdLoadRequest
import com.velvovik.internal.mediation.AdSourceRegistry
import com.velvovik.internal.mediation.MediationConfig
import com.velvovik.internal.mediation.MediationData
import com.velvovik.internal.services.AppServices
import com.velvovik.mediation.core.MediationBannerAdRequest
import com.velvovik.mediation.core.MediationNativeAdRequest
import com.velvovik.sdk.AdFormat

/**
 * The endpoint is resolved before any instance field exists, so resolveEndpoint lives in the
 * companion and reads only the config and AppServices.
 */
internal class BigoBidSource(
    data: MediationData,
    request: AdLoadRequest,
    config: AdConfig
) : BaseBiddingSource(data, request, resolveEndpoint(config), 5) {

    @JvmField
    val appId: String? = (config as MediationConfig).appId

    /**
     * Only the loss code is remapped. Price and reason pass through unchanged, and any code other
     * than 103 reaches the base class as is.
     */
    override fun noticeLoss(lossCode: Int, price: Double, reason: Int) {
        // Loss code 103 is reported to this network as 102
        super.noticeLoss(
            if (lossCode == 103) 102 else lossCode,
            price, reason
        )
    }

    override fun writeUser(user: JsonWriter) {
        super.writeUser(user)
        // buyeruid is written only when signal data exists.
        signalData?.let {
            user.name("buyeruid")
            user.stringValue(it)
        }
        // The ext object is always written. When GDPR does not apply it stays empty.
        user.name("ext")
        user.open(3, "{")
        val privacy = AppServices.privacySettings
        if (privacy.isAppliesGDPR()) {
            // hasConsent may return null. Only an explicit true gives "1", so null and false both
            // give "0".
            val consent = if (privacy.hasConsent(33) == true) "1" else "0"
            user.name("consent")
            user.stringValue(consent)
        }
        user.close(3, 5, "}")
    }

    override fun writeApp(app: JsonWriter) {
        super.writeApp(app)

        appId?.let {
            app.name("id")
            app.stringValue(it)
        }

        // publisher is always opened, so it becomes an empty object when both id and name are
        // null.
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

    override fun writeImp(imp: JsonWriter) {
        super.writeImp(imp)

        imp.name("displaymanager")
        imp.stringValue("bigo.sg")

        // displaymanagerver is skipped when the adapter reports no SDK version.
        AdSourceRegistry.getAdapterById(19).getAdapter(true).getSDKVersion()?.let {
            imp.name("displaymanagerver")
            imp.stringValue(it)
        }

        imp.name("ext")
        imp.open(3, "{")

        // Any view format maps to 2 before the format value is checked. Otherwise a value of 3
        // gives 12, and an unknown value gives 0.
        val adType = if (request.format.isAdView()) {
            2 // View
        } else when (request.format.value) {
            1 -> 3
            2 -> 4
            3 -> 12
            4 -> 1
            else -> 0
        }
        imp.name("adtype")
        imp.intValue(adType)

        imp.name("networkids")
        imp.open(3, "{")
        appId?.let {
            imp.name("appid")
            imp.stringValue(it)
        }
        request.unitId?.let {
            imp.name("placementid")
            imp.stringValue(it)
        }
        // This close ends networkids and the next one ends ext, matching the two opens in reverse
        // order.
        imp.close(3, 5, "}")
        imp.close(3, 5, "}")
    }

    override fun writeBannerImp(request: MediationBannerAdRequest, banner: JsonWriter) {
        super.writeBannerImp(request, banner)

        // The format array's first entry holds a second copy of whatever the base writer put at
        // the banner level.
        banner.name("format")
        banner.open(1, "[")

        banner.open(3, "{")
        super.writeBannerImp(request, banner)
        banner.close(3, 5, "}")

        // Adaptive or inline sizes add two more entries: a fixed 300x50 and the request's own
        // width and height. Other sizes keep only the first entry.
        if (request.adSize.isAdaptive || request.adSize.isInline) {
            // Standard banner size
            banner.open(3, "{")
            banner.name("w")
            banner.intValue(300)
            banner.name("h")
            banner.intValue(50)
            banner.close(3, 5, "}")

            // Actual Size
            banner.open(3, "{")
            val aW = request.adSize.width
            banner.name("w")
            banner.intValue(aW)
            val aH = request.adSize.height
            banner.name("h")
            banner.intValue(aH)
            banner.close(3, 5, "}")
        }
        banner.close(1, 2, "]")

        banner.name("pos")
        banner.intValue(5)

        banner.name("api")
        banner.open(1, "[")
        for (api in intArrayOf(3, 5, 7)) {
            banner.intValue(api)
        }
        banner.close(1, 2, "]")

        banner.name("battr")
        banner.open(1, "[")
        for (attr in intArrayOf(1, 2, 5, 8, 9, 14, 17)) {
            banner.intValue(attr)
        }
        banner.close(1, 2, "]")
    }

    override fun writeVideoImp(imp: JsonWriter) {
        imp.name("instl")
        // Only format value 1 is marked interstitial; every other value gets 0.
        imp.intValue(if (request.format.value == 1) 1 else 0)

        // The same isPortrait result goes to all three putBannerSizes calls, so the banner, its
        // single format entry and the video object receive matching sizes.
        val debugMode = isPortrait()

        imp.name("banner")
        imp.open(3, "{")
        imp.name("battr")
        imp.open(1, "[")
        for (attr in intArrayOf(1, 2, 5, 8, 9, 14, 17)) {
            imp.intValue(attr)
        }
        imp.close(1, 2, "]")
        imp.name("btype")
        imp.open(1, "[")
        // btype is written as an empty array.
        imp.close(1, 2, "]")
        imp.name("pos")
        imp.intValue(7)
        putBannerSizes(debugMode, imp)

        imp.name("format")
        imp.open(1, "[")
        imp.open(3, "{")
        putBannerSizes(debugMode, imp)
        imp.close(3, 5, "}")
        imp.close(1, 2, "]")
        imp.close(3, 5, "}")

        imp.name("video")
        imp.open(3, "{")

        imp.name("mimes")
        imp.open(1, "[")
        for (mime in arrayOf("video/mp4", "video/3gpp", "video/3gpp2", "video/x-m4v")) {
            imp.stringValue(mime)
        }
        imp.close(1, 2, "]")

        imp.putInts("minduration", 5, "maxduration", 60)

        putBannerSizes(debugMode, imp)

        imp.name("companiontype")
        imp.open(1, "[")
        imp.intValue(1)
        imp.close(1, 2, "]")

        imp.name("battr")
        imp.open(1, "[")
        for (attr in intArrayOf(1, 2, 5, 8, 9, 14, 17)) {
            imp.intValue(attr)
        }
        imp.close(1, 2, "]")

        imp.putInts("pos", 7, "placement", 5)
        imp.putInts("plcmt", 3, "linearity", 1)
        imp.name("startdelay")
        imp.intValue(0)
        imp.name("playbackmethod")
        imp.open(1, "[")
        imp.intValue(1)
        imp.close(1, 2, "]")

        // Rewarded requests get no skip fields, while every other format gets skipmin and
        // skipafter.
        if (request.format != AdFormat.REWARDED) {
            imp.putInts("skipmin", 1, "skipafter", 5)
        }

        imp.close(3, 5, "}")
    }

    override fun writeNativeImp(request: MediationNativeAdRequest, imp: JsonWriter) {
        imp.name("native")
        imp.open(3, "{")

        imp.name("ver")
        imp.stringValue("1.2")

        // The native request is fixed JSON text sent as a string value under request, not as a
        // nested object.
        val nativeRequestStr = "{\"native\":{\"ver\":\"1.2\",\"context\":1,\"privacy\":1,\"eventtrackers\":[{\"event\":1,\"methods\":[1,2]}],\"assets\":[{\"id\":1,\"title\":{\"len\":140}},{\"id\":2,\"img\":{\"type\":1,\"hmin\":50,\"wmin\":50}},{\"id\":3,\"img\":{\"type\":3,\"hmin\":200,\"wmin\":200}},{\"id\":4,\"data\":{\"type\":1,\"len\":25}},{\"id\":5,\"data\":{\"type\":2,\"len\":140}},{\"id\":6,\"data\":{\"type\":3}},{\"id\":7,\"data\":{\"type\":4}},{\"id\":8,\"data\":{\"type\":6}},{\"id\":9,\"data\":{\"type\":11,\"len\":25}},{\"id\":10,\"data\":{\"type\":12,\"len\":25}},{\"id\":11,\"video\":{\"mimes\":[\"video\\/mp4\"],\"minduration\":0,\"maxduration\":60,\"protocols\":[2,3]}}]}}"
        imp.name("request")
        imp.stringValue(nativeRequestStr)

        imp.name("battr")
        imp.open(1, "[")
        for (attr in intArrayOf(8, 9, 10, 14)) {
            imp.intValue(attr)
        }
        imp.close(1, 2, "]")
        imp.close(3, 5, "}")
    }

    companion object {
        // Uses the configured endpoint, else picks a host by privacy rules and region
        private fun resolveEndpoint(config: AdConfig): String {
            val mediationConfig = config as MediationConfig
            // A configured endpoint is returned as is, with no host or path added.
            mediationConfig.getParameter("endpoint")?.toString()?.let { return it }
            // GDPR is checked before the country, so a GDPR user in a listed country still gets
            // the first host. For example, with no GDPR and country "BR", the result is the second
            // host plus the default path when endpointid is absent.
            val host = if (AppServices.privacySettings.isAppliesGDPR()) {
                "https://api.gov-static.tech/"
            } else when (AppServices.regionInfo.countryCode) {
                "AR", "BR", "CA", "CL", "CO", "MX", "PE", "US" -> "https://api.img-static.tech/"
                else -> "https://api.gov-img.site/"
            }
            // endpointid replaces only the path; the host still comes from the rules above.
            val path = mediationConfig.getParameter("endpointid")?.toString() ?: "Ad/GetUniAdS2s?id=200117"
            return host + path
        }
    }
}
