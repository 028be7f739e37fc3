/*
 * Builds the JSON body of an OpenRTB bid request for one ad load, writing it token by token into a
 * single JsonBuilder whose open and close tokens must stay balanced. buildRequestBody is the fixed
 * driver. It writes the top-level fields, then passes the same builder to the open writeImp,
 * writeApp, writeUser, writeRegsExt and writeBlockLists hooks in that order, so a subclass can
 * change a section without moving it. writeImp picks a banner, native or video impression from the
 * request's format. Device, privacy and app values are read from AppServices, and targeting values
 * from CAS.targetingOptions, each time a body is built.
 */
package com.velvovik.internal.bidding

import android.os.Build
import android.util.Log
import com.velvovik.internal.JsonBuilder
import com.velvovik.internal.content.AdLoadRequest
import com.velvovik.internal.mediation.MediationData
import com.velvovik.internal.services.AppServices
import com.velvovik.mediation.debug
import com.velvovik.mediation.core.MediationBannerAdRequest
import com.velvovik.mediation.core.MediationNativeAdRequest
import com.velvovik.sdk.AdFormat
import com.cleversolutions.ads.android.CAS
import okhttp3.Request
import java.util.Calendar
import java.util.Locale

/** The 4.8.2 sources call this base BaseBiddingSource. */
internal typealias BaseBiddingSource = OpenRtbBidRequest

// JSON token scopes: 1 = empty array, 2 = nonempty array, 3 = empty object, 5 = nonempty object.
@Suppress("DEPRECATION")
internal abstract class OpenRtbBidRequest(
    data: MediationData,
    request: AdLoadRequest,
    endpoint: String,
    @JvmField val openRtbVersion: Int
) : BidRequestAd(data, request, endpoint) {

    /**
     * The version header is "2." followed by openRtbVersion, so a value of 5 sends "2.5"; the
     * builder from the superclass is returned with this header added.
     */
    override fun createRequest(url: String): Request.Builder {
        return super.createRequest(url).addHeader("X-OpenRTB-Version", "2.$openRtbVersion")
    }

    /**
     * Empty hook called inside the regs.ext object, after its gdpr and us_privacy keys and before
     * that object closes, so anything written here must be complete key-value pairs.
     */
    open fun writeRegsExt(regsExt: JsonBuilder) {}

    /**
     * Final, so every subclass keeps this section order; each section's scope is opened and closed
     * here, and the hooks only fill it, so a hook must close any array or object it opens itself.
     */
    final override fun buildRequestBody(): String {
        val root = JsonBuilder()
        root.token(3, "{")
        root.key("id").string(auctionId)
        root.key("at").int(1)
        root.key("tmax").int(4000)
        // cur is a one-element array holding USD, which matches the bidfloorcur written in
        // writeImp.
        root.key("cur").token(1, "[")
        root.string("USD")
        root.token(1, 2, "]")
        val sdk = AppServices
        if (sdk.isTestMode()) {
            root.key("test").int(1)
        }
        // imp always holds exactly one impression object, which writeImp fills.
        root.key("imp").token(1, "[")
        root.token(3, "{")
        writeImp(root)
        // Closes the impression object first and then the imp array, in the reverse of the order
        // they were opened.
        root.token(3, 5, "}")
            .token(1, 2, "]")
        root.key("app").token(3, "{")
        writeApp(root)
        root.token(3, 5, "}")
        root.key("user").token(3, "{")
        writeUser(root)
        root.token(3, 5, "}")
        root.key("regs").token(3, "{")
        val privacy = sdk.privacy
        // A null COPPA answer leaves the coppa key out entirely, whereas gdpr is always sent as 0
        // or 1.
        val coppa = privacy.isAppliesCOPPA()
        if (coppa != null) {
            root.key("coppa").int(if (coppa) 1 else 0)
        }
        val gdpr = if (privacy.isAppliesGDPR()) 1 else 0
        root.key("gdpr").int(gdpr)
        val consent = sdk.consentData
        val gpp = consent.gppString
        // gpp_sid is written only when a GPP string exists and the section list is non-empty, so
        // an empty list gives no gpp_sid key rather than an empty array.
        if (gpp != null) {
            root.key("gpp").string(gpp)
            val gppSections = consent.gppSectionIds
            if (gppSections != null && gppSections.isNotEmpty()) {
                root.key("gpp_sid").token(1, "[")
                for (section in gppSections) {
                    root.int(section)
                }
                root.token(1, 2, "]")
            }
        }
        // us_privacy is sent only when CCPA applies and the privacy string is non-null.
        val ccpa = if (sdk.privacy.isAppliesCCPA()) sdk.privacy.getUSPrivacyString() else null
        if (ccpa != null) {
            root.key("us_privacy").string(ccpa)
        }
        // regs.ext repeats gdpr and us_privacy with the same values already written to regs above.
        root.key("ext").token(3, "{")

        root.key("gdpr").int(gdpr)
        if (ccpa != null) {
            root.key("us_privacy").string(ccpa)
        }
        writeRegsExt(root)

        // Closes regs.ext first, then regs.
        root.token(3, 5, "}")
            .token(3, 5, "}")
        root.key("device").token(3, "{")

        // The location manager fills the geo object between its open and close tokens, so writeGeo
        // must leave the scope balanced.
        val geo = root.key("geo")
        geo.token(3, "{")
        sdk.locationManager.writeGeo(geo)
        geo.token(3, 5, "}")

        val info = sdk.deviceInfo
        root.key("ua").any(info.deviceUserAgent)
        root.key("dnt").int(0)
        // lmt is 0 only when advertIdTracking equals 3; any other value sends 1.
        root.key("lmt").int(if (info.advertIdTracking == 3) 0 else 1)
        root.key("js").int(1)
        info.ipV4?.let { root.key("ip").string(it) }
        info.ipV6?.let { root.key("ipv6").string(it) }
        // ifa is left out for a child-directed app, and also when no advertising ID exists.
        if (isTrackingAllowed) {
            info.advertId?.let { root.key("ifa").string(it) }
        }
        root.key("devicetype").int(info.deviceType)
        root.key("make").string(Build.MANUFACTURER)
        root.key("model").string(Build.MODEL)
        root.key("os").string("Android")
        root.key("osv").string(Build.VERSION.RELEASE)
        root.key("language").string(Locale.getDefault().language)
        root.key("carrier").string(info.carrierName)
        info.carrierCode?.let { root.key("mccmnc").string(it) }
        root.key("connectiontype").int(sdk.networkState.getNetworkType())
        root.key("hwv").string(Build.DEVICE)

        val resources = sdk.contextService.application.resources
        val displayMetrics = resources.displayMetrics
        // Width and height come from the current display metrics, so they swap when the device
        // rotates.
        root.key("w").int(displayMetrics.widthPixels)
        root.key("h").int(displayMetrics.heightPixels)
        root.key("pxratio").any(displayMetrics.density)
        root.key("ppi").int(displayMetrics.densityDpi)

        val ext = root.key("ext")
        ext.token(3, "{")
        // When an app set ID exists, the same value goes into both ifv and appsetid along with its
        // scope; without one, device.ext is still written, as an empty object.
        info.appSetId?.let {
            ext.key("ifv").string(it)
            ext.key("appsetid").string(it)
            ext.key("appsetidscope").int(info.appSetIdScope)
        }
        ext.token(3, 5, "}")
        root.token(3, 5, "}")

        // Block lists are written at the top level after device, not inside imp.
        writeBlockLists(root)

        // Closes the root object and returns all the text accumulated in the builder.
        return root.token(3, 5, "}").builder.toString()
    }

    /**
     * Tracking is allowed unless the app is child-directed; this decides whether ifa is sent in
     * device and whether writeUser may fall back to the MD5 device ID.
     */
    open val isTrackingAllowed: Boolean
        get() = !AppServices.privacy.isChildDirected()

    /**
     * Writes into the impression object that buildRequestBody has already opened.
     */
    open fun writeImp(imp: JsonBuilder) {
        auctionId?.let { imp.key("id").string(it) }
        unitId?.let { imp.key("tagid").string(it) }
        val bidFloor = getBidFloor()
        imp.key("bidfloor").double(bidFloor)
        imp.key("bidfloorcur").string("USD")
        BidRequestJson.putIntPair(imp, "secure", AppServices.deviceInfo.secureRequest, "exp", 14400)
        // rwdd is 1 only for the rewarded format, whichever impression type follows.
        imp.key("rwdd").int(if (request.format == AdFormat.REWARDED) 1 else 0)
        // Ad-view formats are checked first. The casts below assume the request object's type
        // matches its format, and a mismatch throws ClassCastException. Any format that is neither
        // an ad view nor native is written as video.
        if (request.format.isAdView) {
            imp.key("instl").int(0)
            imp.key("banner").token(3, "{")
            writeBannerImp(request as MediationBannerAdRequest, imp)
            imp.token(3, 5, "}")
        } else if (request.format == AdFormat.NATIVE) {
            imp.key("instl").int(0)
            writeNativeImp(request as MediationNativeAdRequest, imp)
        } else {
            writeVideoImp(imp)
        }
    }

    open fun writeApp(app: JsonBuilder) {
        val packageName = AppServices.contextService.application.applicationContext.packageName
        app.key("bundle").string(packageName)
        val info = AppServices.deviceInfo
        info.appStoreUrl?.let { app.key("storeurl").string(it) }
        // privacypolicy is always sent as 1.
        app.key("privacypolicy").int(1)
        info.appName?.let { app.key("name").string(it) }
        app.key("ver").string(info.appVersion)
        CAS.targetingOptions.keywords?.let {
            // joinToString uses its default ", " separator, so keywords travel as a single
            // comma-separated string.
            app.key("keywords").string(it.joinToString())
        }
        // cat is written only when the category list is non-null.
        info.appIABCategories?.let {
            app.key("cat").token(1, "[")
            for (category in it) {
                app.string(category)
            }
            app.token(1, 2, "]")
        }
    }

    open fun writeUser(user: JsonBuilder) {
        val targetingOptions = CAS.targetingOptions

        // Optional; either user.id or user.buyeruid should be submitted to allow bidder to associate data with the user.
        var userID = targetingOptions.userID
        // The fallback order is targeting user ID, then advertising ID, then app set ID, then the
        // MD5 device ID (only while tracking is allowed), then the install ID.
        if (userID == null) {
            val info = AppServices.deviceInfo
            userID = info.advertId ?: info.appSetId
            if (userID == null) {
                userID = if (isTrackingAllowed) info.deviceIdMD5 else null
                if (userID == null) userID = AppServices.installId
            }
        }
        // If every source is null, the user object has no id key.
        if (userID != null) user.key("id").string(userID)

        user.key("geo").token(3, "{")
        // Geo is written into the user.geo object opened just above, in the same way device.geo is
        // filled.
        AppServices.locationManager.writeGeo(user)
        user.token(3, 5, "}")

        // Optional; Ethnicity, Keywords and Customdata is omitted

        if (targetingOptions.gender == 1) {
            // Gender 1 maps to M and 2 maps to F; any other value leaves the key out.
            user.key("gender").string("M")
        } else if (targetingOptions.gender == 2) {
            user.key("gender").string("F")
        }
        // Age must be positive. yob is the current year minus the age, so an age of 30 gives a
        // year 30 below the current one. A failure is logged at error level and the key is
        // skipped.
        if (targetingOptions.age > 0) {
            runCatching {
                val yob = Calendar.getInstance()[Calendar.YEAR] - targetingOptions.age
                user.key("yob").int(yob)
            }.onFailure {
                debug(
                    this,
                    "Calculate User year of birth failed ${Log.getStackTraceString(it)}",
                    Log.ERROR
                )
            }
        }
    }

    /**
     * Each of bcat, badv and bapp is written only when its list is non-null, and an empty list
     * still yields an empty array.
     */
    open fun writeBlockLists(body: JsonBuilder) {
        val info = AppServices.deviceInfo
        info.blockedIABCategory?.let {
            body.key("bcat").token(1, "[")
            for (category in it) {
                body.string(category)
            }
            body.token(1, 2, "]")
        }
        info.blockedAdDomain?.let {
            body.key("badv").token(1, "[")
            for (domain in it) {
                body.string(domain)
            }
            body.token(1, 2, "]")
        }
        info.blockedAdApps?.let {
            body.key("bapp").token(1, "[")
            for (app in it) {
                body.string(app)
            }
            body.token(1, 2, "]")
        }
    }

    /**
     * Writes into the banner object that writeImp opened and closes; size ids 0, 1 and 2 map to
     * 320x50, 728x90 and 300x250.
     */
    open fun writeBannerImp(request: MediationBannerAdRequest, banner: JsonBuilder) {
        // Fixed sizes for the standard size ids, otherwise the requested size
        when (request.adSizeId) {
            0 -> {
                BidRequestJson.putIntPair(banner, "w", 320, "h", 50)
            }
            1 -> {
                BidRequestJson.putIntPair(banner, "w", 728, "h", 90)
            }
            2 -> {
                BidRequestJson.putIntPair(banner, "w", 300, "h", 250)
            }
            else -> {
                banner.key("w").int(request.adSize.width)
                banner.key("h").int(request.adSize.height)
            }
        }
    }

    open fun writeVideoImp(imp: JsonBuilder) {
        // instl is 1 here, whereas banner and native impressions set it to 0 in writeImp; the
        // video object is both opened and closed within this method.
        imp.key("instl").int(1)
        imp.key("video").token(3, "{")
        val mimes = arrayOf("video/mp4", "video/3gpp")
        imp.key("mimes").token(1, "[")
        for (mime in mimes) {
            imp.string(mime)
        }
        imp.token(1, 2, "]")
        BidRequestJson.putIntPair(imp, "pos", 7, "placement", 5) // Fullscreen position, interstitial placement
        // Allowed durations run from 5 to 61.
        BidRequestJson.putIntPair(imp, "minduration", 5, "maxduration", 61)
        imp.key("linearity").int(1) // Linear

        // Rewarded video is sent as non-skippable unless the app is child-directed. Every other
        // case allows a skip after 5 seconds.
        if (request.format == AdFormat.REWARDED
            && !AppServices.privacy.isChildDirected()) {
            imp.key("skip").int(0)
        } else {
            BidRequestJson.putIntPair(imp, "skip", 1, "skipafter", 5)
        }
        imp.token(3, 5, "}")
    }

    open fun writeNativeImp(request: MediationNativeAdRequest, imp: JsonBuilder) {
        imp.key("native").token(3, "{")
        // The native request is sent as a string value that holds JSON, not as a nested object,
        // alongside version 1.2.
        imp.key("request").string(NATIVE_REQUEST_1_2)
        imp.key("ver").string("1.2")
        imp.token(3, 5, "}")
    }

    companion object {
        /**
         * Fixed native 1.2 request listing eleven assets, with ids 1 to 11.
         */
        private const val NATIVE_REQUEST_1_2 =
            "{\"native\":{\"ver\":\"1.2\",\"context\":1,\"privacy\":1,\"eventtrackers\":[{\"event\":1,\"methods\":[1,2]}],\"assets\":[{\"id\":1,\"title\":{\"len\":140}},{\"id\":2,\"img\":{\"type\":1,\"hmin\":50,\"wmin\":50}},{\"id\":3,\"img\":{\"type\":3,\"hmin\":200,\"wmin\":200}},{\"id\":4,\"data\":{\"type\":1,\"len\":25}},{\"id\":5,\"data\":{\"type\":2,\"len\":140}},{\"id\":6,\"data\":{\"type\":3}},{\"id\":7,\"data\":{\"type\":4}},{\"id\":8,\"data\":{\"type\":6}},{\"id\":9,\"data\":{\"type\":11,\"len\":25}},{\"id\":10,\"data\":{\"type\":12,\"len\":25}},{\"id\":11,\"video\":{\"mimes\":[\"video\\/mp4\"],\"minduration\":0,\"maxduration\":60,\"protocols\":[2,3]}}]}}"

        /**
         * Device types 1 and 4 get 320 by 480 and all others get 768 by 1024. Portrait writes the
         * pair as given and landscape swaps it, so type 1 in landscape sends w 480 and h 320.
         */
        @JvmStatic
        fun putBannerSizes(
            portrait: Boolean,
            body: JsonBuilder
        ) {
            val type = AppServices.deviceInfo.deviceType
            val width: Int
            val height: Int
            // Phone-class device types use the smaller screen size
            if (type == 1 || type == 4) {
                width = 320
                height = 480
            } else {
                width = 768
                height = 1024
            }
            if (portrait) {
                BidRequestJson.putIntPair(body, "w", width, "h", height)
            } else {
                BidRequestJson.putIntPair(body, "w", height, "h", width)
            }
        }

        @JvmStatic
        fun isPortrait(): Boolean {
                // Counts as portrait only when the width is strictly less than the height, so a
                // square display is treated as landscape.
                val resources = AppServices.contextService.application.resources
                val match = resources.displayMetrics
                return match.widthPixels < match.heightPixels
            }
    }
}
