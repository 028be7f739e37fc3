/*
 * Builds the JSON for a bid request on one ad format and routes loading between a finished bid
 * response, an attached bidding unit and an RTB adapter's own bid fetch. Most builders take a
 * caller-supplied JSONStringer, add keys and return it. createBody, createImp, createApp and
 * createUser leave their object or array open, so the caller must close each one. endImp is the
 * closing step for createImp. The builders share auctionId, floor, adSize and context, and read
 * device, privacy and targeting data from AppServices and CAS.targetingOptions.
 */
package com.velvovik.internal.bidding

import android.os.Build
import android.util.Log
import com.velvovik.internal.content.banner.BannerAdContent
import com.velvovik.internal.services.AppServices
import com.velvovik.mediation.bidding.BidRequest
import com.velvovik.mediation.bidding.BidTargeting
import com.velvovik.mediation.bidding.BiddingUnit
import com.velvovik.mediation.core.MediationAdBid
import com.velvovik.mediation.core.MediationAdLoader
import com.velvovik.mediation.core.MediationAdapterBase
import com.velvovik.mediation.core.MediationAppOpenAdRequest
import com.velvovik.mediation.core.MediationInterstitialAdRequest
import com.velvovik.mediation.core.MediationRewardedAdRequest
import com.velvovik.mediation.core.MediationRtbAdapter
import com.velvovik.mediation.core.MediationScreenAd
import com.velvovik.mediation.debug
import com.velvovik.sdk.AdFormat
import com.cleversolutions.ads.AdError
import com.cleversolutions.ads.android.CAS
import org.json.JSONStringer
import java.text.DecimalFormat
import java.text.DecimalFormatSymbols
import java.util.Calendar
import java.util.Locale
import kotlin.math.floor
import kotlin.math.roundToInt

/** The 4.8.2 bid units call this request BidRequestBuilder. */
internal typealias BidRequestBuilder = OpenRtbBidRequest2

/**
 * One object serves as the banner content and as the app-open, interstitial and rewarded request.
 * The JSON builders below therefore read adSize and floor from the same instance that receives the
 * load results.
 */
internal class OpenRtbBidRequest2(format: AdFormat, casID: String) : BannerAdContent(format, casID),
    BidRequest, MediationAppOpenAdRequest, MediationInterstitialAdRequest,
    MediationRewardedAdRequest {

    /**
     * Written into both the top-level "id" and the impression "id". It stays empty until a caller
     * assigns it, so it must be set before createBody and createImp run.
     */
    override var auctionId: String = ""

    /**
     * A getter, so each access reads the current AppServices.deviceInfo rather than a copy taken
     * when the request was built.
     */
    override val targeting: BidTargeting get() = AppServices.deviceInfo

    /**
     * English symbols force a dot separator whatever the device locale. "#.##" keeps at most two
     * decimals and drops trailing zeros: a floor of 1.236 gives "1.24", 0.5 gives "0.5" and 2.0
     * gives "2".
     */
    override val floorStr: String
        get() = DecimalFormat(
            "#.##",
            DecimalFormatSymbols.getInstance(java.util.Locale.ENGLISH)
        ).format(floor)

    /**
     * A fetched bid is reported through the same onContentLoaded path as loaded content, with null
     * in the second argument.
     */
    override fun onSuccess(bid: MediationAdBid) {
        onContentLoaded(bid, null)
    }

    /**
     * A screen ad is reported through the same onContentLoaded path as a bid, again with null in
     * the second argument.
     */
    override fun onSuccess(ad: MediationScreenAd) {
        onContentLoaded(ad, null)
    }

    /**
     * The checks run in priority order, and the first match returns. Both failure paths call
     * onFailure before returning null, so callers need not report an error for a null result.
     */
    override fun createLoader(adapter: MediationAdapterBase): MediationAdLoader? {
        // Once a bid response exists, loading goes through the base class instead of fetching
        // another bid.
        bidResponse?.let {
            return super.createLoader(adapter)
        }
        // An attached bidding unit is returned as the loader itself and takes precedence over any
        // adapter fetch.
        biddingUnit?.let {
            return it
        }
        // Only an RTB adapter can fetch a bid on the client, and it receives this request as its
        // input.
        if (adapter is MediationRtbAdapter) {
            // An RTB adapter with client RTB disabled fails here rather than falling through to
            // the non-RTB error below.
            if (adapter.isClientRtbDisabled) {
                onFailure(AdError("Client RTB disabled"))
                return null
            }
            return adapter.fetchAdBid(this)
        }
        // Reached by any adapter that is not a MediationRtbAdapter when there is neither a bid
        // response nor a bidding unit.
        onFailure(AdError("Fetch ad bid failed for not RTB adapter"))
        return null
    }

    /**
     * Checked by createLoader after bidResponse; while non-null it is returned as the loader for
     * every adapter.
     */
    var biddingUnit: BiddingUnit? = null

    /**
     * Builds a separate JSON document and embeds it as one string value under "request". The outer
     * "ver" is written after that string, on the caller's stringer.
     */
    override fun appendNativeAd(withVideo: Boolean, source: JSONStringer): JSONStringer {
        // The native request is sent as a serialized JSON string
        val request = JSONStringer().`object`().run {
            // The whole native request sits under a single "native" key in its own wrapper object,
            // which is closed by the endObject after the block.
            key("native").write {
                `object`().run {
                    key("ver").value("1.2")

                    key("context").value(2)
                    key("contextsubtype").value(20)
                    key("plcmttype").value(11)
                    key("plcmtcnt").value(1)
                    key("aurlsupport").value(0)
                    key("privacy").value(1)

                    // Two tracker entries are written: event 1 lists methods 1 and 2, and event 2
                    // lists only method 1.
                    key("eventtrackers").write {
                        array().run {
                            `object`().run {
                                key("event").value(1)
                                key("methods").write {
                                    array().run {
                                        value(1)
                                        value(2)
                                    }.endArray()
                                }
                            }.endObject()

                            `object`().run {
                                key("event").value(2)
                                key("methods").write {
                                    array().run {
                                        value(1)
                                    }.endArray()
                                }
                            }.endObject()
                        }.endArray()
                    }

                    // Assets take ids 1 through 10 in sequence, and id 11 is added only with
                    // video. Every asset sets "required" to 0.
                    key("assets").write {
                        array().run {

                            `object`().run {
                                // This block writes the id value and then carries on with a
                                // "required" key, so one write call emits two keys in the asset
                                // object.
                                key("id").write {
                                    value(1).key("required").value(0)
                                }
                                key("title").write {
                                    `object`().run {
                                        key("len").value(140)
                                    }.endObject()
                                }
                            }.endObject()

                            `object`().run {
                                key("id").write {
                                    value(2).key("required").value(0)
                                }
                                key("img").write {
                                    `object`().run {
                                        key("type").write {
                                            value(1).key("hmin").value(50)
                                        }

                                        key("wmin").value(50)
                                    }.endObject()
                                }
                            }.endObject()

                            `object`().run {
                                key("id").write {
                                    value(3).key("required").value(0)
                                }
                                key("img").write {
                                    `object`().run {
                                        key("type").write {
                                            value(3).key("hmin").value(627)
                                        }

                                        key("wmin").value(1115)
                                    }.endObject()
                                }
                            }.endObject()

                            `object`().run {
                                key("id").write {
                                    value(4).key("required").value(0)
                                }
                                key("data").write {
                                    `object`().run {
                                        key("type").write {
                                            value(1).key("len").value(25)
                                        }
                                    }.endObject()
                                }
                            }.endObject()

                            `object`().run {
                                key("id").write {
                                    value(5).key("required").value(0)
                                }
                                key("data").write {
                                    `object`().run {
                                        key("type").write {
                                            value(2).key("len").value(140)
                                        }
                                    }.endObject()
                                }
                            }.endObject()

                            `object`().run {
                                key("id").write {
                                    value(6).key("required").value(0)
                                }
                                key("data").write {
                                    `object`().run {
                                        key("type").value(3)
                                    }.endObject()
                                }
                            }.endObject()

                            `object`().run {
                                key("id").write {
                                    value(7).key("required").value(0)
                                }
                                key("data").write {
                                    `object`().run {
                                        key("type").value(4)
                                    }.endObject()
                                }
                            }.endObject()

                            `object`().run {
                                key("id").write {
                                    value(8).key("required").value(0)
                                }
                                key("data").write {
                                    `object`().run {
                                        key("type").value(6)
                                    }.endObject()
                                }
                            }.endObject()

                            `object`().run {
                                key("id").write {
                                    value(9).key("required").value(0)
                                }
                                key("data").write {
                                    `object`().run {
                                        key("type").write {
                                            value(11).key("len").value(25)
                                        }
                                    }.endObject()
                                }
                            }.endObject()

                            `object`().run {
                                key("id").write {
                                    value(10).key("required").value(0)
                                }
                                key("data").write {
                                    `object`().run {
                                        key("type").write {
                                            value(12).key("len").value(25)
                                        }
                                    }.endObject()
                                }
                            }.endObject()

                            // Only when withVideo is true is an eleventh asset added, which limits
                            // video to mp4 with a 5 to 60 duration range.
                            if (withVideo) {
                                `object`().run {
                                    key("id").write {
                                        value(11).key("required").value(0)
                                    }
                                    key("video").write {
                                        `object`().run {
                                            key("mimes").write {
                                                array().run {
                                                    value("video/mp4")
                                                }.endArray()
                                            }
                                            key("minduration").value(5)
                                            key("maxduration").value(60)

                                            key("protocols").write {
                                                array().run {
                                                    value(2)
                                                    value(3)
                                                    value(5)
                                                    value(6)
                                                }.endArray()
                                            }
                                        }.endObject()
                                    }
                                }.endObject()
                            }

                            // Returning the stringer lets endArray chain onto the result of run.
                            this
                        }.endArray()
                    }
                }.endObject()
            }
            // Closes the wrapper object opened at the start, so the toString below yields a
            // complete JSON document.
            endObject()
        }.toString()

        // The native JSON is passed as a string, so the receiver sees one escaped string value
        // rather than a nested object.
        return source.key("request").value(request).key("ver").value("1.2")
    }

    /**
     * Opens the top-level object and returns with it still open. Later builders append
     * impressions, app and user data to it, and the caller closes it.
     */
    override fun createBody(auctionType: Int) = JSONStringer().`object`().run {
        key("id").value(auctionId)

        // "at" is written only for a positive auctionType; zero or a negative value leaves the key
        // out.
        if (auctionType > 0) {
            key("at").value(auctionType)
        }

        key("device").write {
            `object`().run {
                // At most one of two shapes is written: coordinates with type 1, or a country with
                // type 2. When there is neither a location nor a country, "geo" is an empty
                // object.
                key("geo").write {
                    `object`().run {

                        // The let block ends with a JSONStringer call, so it yields non-null and
                        // the country fallback runs only when no location is set.
                        CAS.targetingOptions.location?.let {

                            key("lat").value(it.latitude)
                            key("lon").value(it.longitude)
                            key("accuracy").value(it.accuracy)

                            key("type").value(1)
                        } ?: AppServices.deviceInfo.countryIso3?.let {
                            key("country").value(it)
                            key("type").value(2)
                        }
                    }
                    endObject()
                }

                AppServices.deviceInfo.let {
                    key("ua").value(it.deviceUserAgent)
                    key("dnt").value(0)
                    // "lmt" takes advertIdTracking exactly as stored; "dnt" above is always 0.
                    key("lmt").value(it.advertIdTracking)

                    it.ipV4?.let { ip ->
                        key("ip").value(ip)
                    }

                    it.ipV6?.let { ip ->
                        key("ipv6").value(ip)
                    }

                    it.advertId?.let { ifa ->
                        key("ifa").value(ifa)
                    }

                    // The block continues after the device type with a "make" key, so manufacturer
                    // follows devicetype in the output.
                    key("devicetype").write {
                        value(it.deviceType).key("make").value(Build.MANUFACTURER)
                    }

                    key("model").value(Build.MODEL)
                    key("os").value("Android")
                    key("osv").value(Build.VERSION.RELEASE)

                    key("language").value(Locale.getDefault().language)

                    key("carrier").value(it.carrierName)

                    key("connectiontype").value(AppServices.networkState.getNetworkType())

                    // dpidmd5 is left out for a child-directed app. The user id in createUser
                    // follows the same rule.
                    if (!AppServices.privacy.isChildDirected()) {
                        it.deviceIdMD5?.let { hashID ->
                            key("dpidmd5").value(hashID)
                        }
                    }

                    // These values are physical pixels, with density as "pxratio".
                    // appendScreenSizeDP divides by the same density to get dp.
                    context.resources.displayMetrics.also { screen ->
                        key("w").write {
                            value(screen.widthPixels).key("h").write {
                                value(screen.heightPixels).key("pxratio").value(
                                    screen.density
                                )
                            }
                        }

                        // densityDpi is Android's bucketed density, written as "ppi".
                        key("ppi").value(screen.densityDpi)
                    }

                    // The device "ext" object is always written and holds only "ifv", and only
                    // when appSetId is non-null; otherwise it stays empty.
                    key("ext").write {
                        `object`().run {

                            it.appSetId?.let { appSet ->
                                key("ifv").value(appSet)
                            }
                        }
                        endObject()
                    }
                }

            }.endObject()
        }

        // Privacy flags are read fresh from AppServices.privacy each time a body is built.
        key("regs").write {
            `object`().run {
                val privacy = AppServices.privacy
                // COPPA is tri-state: null leaves "coppa" out, and true or false writes 1 or 0.
                privacy.isAppliesCOPPA()?.let {
                    key("coppa").value(if (it) 1 else 0)
                }

                // Unlike coppa, "gdpr" is always present, as 0 when GDPR does not apply.
                key("gdpr").value(if (privacy.isAppliesGDPR()) 1 else 0)

                // "us_privacy" is added only while CCPA applies.
                if (privacy.isAppliesCCPA()) {
                key("us_privacy").value(privacy.getUSPrivacyString())
                }

                key("ext").write {
                    `object`().run {
                        // Consent is evaluated only under the "gdpr" policy; any other policy
                        // leaves hasGDPR null, and "consent" is omitted. createUser applies the
                        // same rule.
                        val hasGDPR =
                            if (privacy.privacyPolicy == "gdpr") privacy.hasConsent(33)
                            else null
                        hasGDPR?.let {
                            key("consent").value(if (it) "1" else "0")
                        }

                        // The consent string is added whenever one exists, whatever the privacy
                        // policy.
                        privacy.getConsentString()?.let {
                            key("tcf_consent_string").value(it)
                        }
                    }
                    endObject()
                }
            }.endObject()
        }

        // Currency is a one-element array fixed to USD, matching "bidfloorcur" in createImp.
        key("cur").write {
            array().value("USD").endArray()
        }

        key("tmax").value(4000)

        // "test" appears only in test mode and is never written as 0.
        if (AppServices.isTestMode()) {
            key("test").value(1)
        }

        val deviceInfo = AppServices.deviceInfo
        // Each blocked list is written only when non-null. An empty list still produces the key
        // with an empty array.
        deviceInfo.blockedIABCategory?.let {
            key("bcat").write {
                array().run {
                    for (iab in it) value(iab)
                }
                endArray()
            }
        }

        deviceInfo.blockedAdApps?.let {
            key("bapp").write {
                array().run {
                    for (app in it) value(app)
                }
                endArray()
            }
        }

        deviceInfo.blockedAdDomain?.let {
            key("badv").write {
                array().run {
                    for (domain in it) value(domain)
                }
                endArray()
            }
        }

        // Returns the stringer with the top-level object still open.
        this
    }

    /**
     * Opens the "imp" array and one impression object and leaves both open for format-specific
     * keys. endImp must be called afterwards to close them.
     */
    override fun createImp(
        placementId: String,
        displayManager: String?,
        displayManagerVersion: String?,
        source: JSONStringer
    ) = source.key("imp").array().run {
        `object`().run {
            key("id").value(auctionId)
            key("tagid").value(placementId)
            displayManager?.let {
                key("displaymanager").value(it)
            }
            displayManagerVersion?.let {
                key("displaymanagerver").value(it)
            }
            // The qualifier picks the class property, not the imported kotlin.math.floor.
            // Multiplying by 100 and flooring truncates to cents: 1.239 gives 1.23. floorStr
            // rounds the same value to 1.24.
            key("bidfloor").value(floor(this@OpenRtbBidRequest2.floor * 100.0) / 100.0)
            key("bidfloorcur").value("USD")
            // secureRequest is written as stored, with no conversion.
            key("secure").value(AppServices.deviceInfo.secureRequest)
        }
    }

    /**
     * Closes the impression object and then the imp array, the reverse of the order in which
     * createImp opened them.
     */
    override fun endImp(source: JSONStringer): JSONStringer {
        return source.endObject().endArray()
    }

    /**
     * Writes the screen size in dp, each side rounded to the nearest integer.
     */
    override fun appendScreenSizeDP(source: JSONStringer): JSONStringer {
        val metrics = context.resources.displayMetrics
        source.key("w").write {
            // 1080 px at density 2.625 is 411.43, which rounds to 411. The block continues on to
            // write "h" the same way.
            value((metrics.widthPixels / metrics.density).roundToInt())
                .key("h")
                .value((metrics.heightPixels / metrics.density).roundToInt())
        }
        return source
    }

    /**
     * The same keys as appendScreenSizeDP, but in raw pixels with no density conversion.
     */
    override fun appendScreenSize(source: JSONStringer): JSONStringer {
        val metrics = context.resources.displayMetrics
        source.key("w").write {
            value(metrics.widthPixels)
                .key("h")
                .value(metrics.heightPixels)
        }
        return source
    }

    /**
     * The ad height picks one of three fixed sizes; the width of adSize is not read.
     */
    override fun appendBanner(content: JSONStringer): JSONStringer {
        when {
            // The thresholds are exclusive: a height of 250 gives 300x250, 249 or 90 gives 728x90,
            // and 89 or less gives 320x50.
            adSize.height > 249 -> {
                content.key("w").value(300)
                content.key("h").value(250)
            }
            adSize.height > 89 -> {
                content.key("w").value(728)
                content.key("h").value(90)
            }
            else -> {
                content.key("w").value(320)
                content.key("h").value(50)
            }
        }
        return content
    }

    /**
     * Opens the "app" object and returns with it still open for the caller to close.
     */
    override fun createApp(
        id: String,
        publisherId: String,
        source: JSONStringer
    ): JSONStringer = source.key("app").run {
        `object`().run {

            // An empty id or publisherId leaves out its key, and "publisher" is written only with
            // a non-empty id.
            if (id.isNotEmpty()) {
                key("id").value(id)
            }

            if (publisherId.isNotEmpty()) {
                key("publisher").write {
                    `object`().run {
                        key("id").value(publisherId)
                    }.endObject()
                }
            }

            // The bundle is always the application package name, whatever id was passed in.
            key("bundle").value(context.applicationContext.packageName)

            AppServices.deviceInfo.also {

                it.appStoreUrl?.let { storeUrl ->
                    key("storeurl").value(storeUrl)
                }

                // "privacypolicy" is written as 1 every time.
                key("privacypolicy").value(1)

                it.appName?.let { appName ->
                    key("name").value(appName)
                }

                it.appVersion?.let { appVersion ->
                    key("ver").value(appVersion)
                }
            }

            // Keywords are joined with joinToString's default ", " separator into a single string.
            CAS.targetingOptions.keywords?.let {
                key("keywords").value(it.joinToString())
            }

            this
        }
    }

    /**
     * Opens the "user" object and returns it still open. Each extra pair is written into user
     * "ext" after the consent flag.
     */
    override fun createUser(source: JSONStringer, vararg ext: Pair<String, Any?>) =
        source.key("user").run {
            `object`().run {
                // The id key is skipped entirely for a child-directed app, matching dpidmd5 in the
                // device block.
                if (!AppServices.privacy.isChildDirected()) {
                    // The first non-null value wins: the CAS user ID, then advertId, then
                    // appSetId, then deviceIdMD5.
                    key("id").value(
                        CAS.targetingOptions.userID
                            ?: AppServices.deviceInfo.let {
                                it.advertId ?: it.appSetId ?: it.deviceIdMD5
                            }
                    )
                }

                CAS.targetingOptions.let {
                    // Gender codes: 1 - male, 2 - female
                    if (it.gender == 1) {
                        key("gender").value("M")
                    } else if (it.gender == 2) {
                        key("gender").value("F")
                    }

                    // Birth year is derived only for a positive age; zero or a negative age writes
                    // no "yob".
                    if (it.age > 0) {
                        try {
                            // The year comes from subtracting age from the current calendar year,
                            // so an age of 30 gives the year 30 before the current one. Any
                            // throwable is logged at error level and not rethrown.
                            key("yob").value(Calendar.getInstance().get(Calendar.YEAR) - it.age)
                        } catch (e: Throwable) {
                            this@OpenRtbBidRequest2.debug(
                                "Calculate User year of birth failed " + Log.getStackTraceString(e),
                                Log.ERROR
                            )
                        }
                    }
                }

                key("ext").write {
                    `object`().run {

                        // Mirrors the regs consent rule: the consent key is written only under the
                        // "gdpr" policy, as "1" or "0".
                        val hasGDPR =
                            if (AppServices.privacy.privacyPolicy == "gdpr") AppServices.privacy.hasConsent(
                                33
                            )
                            else null
                        hasGDPR?.let {
                            key("consent").value(if (it) "1" else "0")
                        }

                        // Pairs are written in the order given. A null second value is passed on
                        // to value unchanged.
                        for (param in ext) {
                            key(param.first).value(param.second)
                        }

                    }
                    endObject()
                }

                // Returns the stringer so the outer run yields it, with the user object still
                // open.
                this
            }
        }

}
