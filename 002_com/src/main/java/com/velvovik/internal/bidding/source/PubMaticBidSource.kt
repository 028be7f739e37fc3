/*
 * Builds an OpenRTB bid request for the endpoint in the config's "endpoint" parameter, or a fixed
 * URL when that parameter is absent, by overriding the section writers of OpenRtbBidRequest. The
 * constructor resolves a profile id and a publisher id once. writeApp and writeBlockLists later
 * place them in the body. writeImp adds display-manager fields, the ext object and, for medium
 * rectangles, a video object, while banner, video and native formats each get their own hook.
 * writeUser adds impression depth, session length and a consent value to user.ext.
 */
package com.velvovik.internal.bidding.source

import android.os.SystemClock
import com.velvovik.internal.EventParams
import com.velvovik.internal.bidding.BidJsonUtils
import com.velvovik.internal.bidding.OpenRtbBidRequest
import com.velvovik.internal.content.ConfigParams
import com.velvovik.internal.content.AdLoadRequest
import com.velvovik.internal.content.AdConfig
import com.velvovik.internal.mediation.MediationConfig
import com.velvovik.internal.mediation.AdSource
import com.velvovik.internal.mediation.MediationData
import com.velvovik.internal.services.AppServices
import com.velvovik.mediation.bidding.BidResponse
import com.velvovik.mediation.core.MediationBannerAdRequest
import com.velvovik.mediation.core.MediationNativeAdRequest
import com.velvovik.sdk.AdFormat

internal class PubMaticBidSource(
    data: MediationData,
    request: AdLoadRequest,
    config: AdConfig
) : OpenRtbBidRequest(
    data,
    request,
    (config as ConfigParams).getStrParameter("endpoint")
        ?: "https://ow.pubmatic.com/openrtb/2.5",
    5
) {

    @JvmField
    val profileId: Int

    @JvmField
    val publisherId: String?

    init {
        // The profile id is looked up in three places, and the first non-zero value wins: a
        // format-specific request key (the format's field plus "_profileid"), then the generic
        // request key "profileid", then the config's "profileid". Zero counts as unset, so an id
        // of 0 cannot be chosen on purpose. If no source gives a value, 0 is still sent later in
        // ext.wrapper.
        var profileId = request.getIntParameter(
            request.format.field + "_profileid",
            0
        )
        if (profileId == 0) {
            profileId = request.getIntParameter("profileid", 0)
        }
        if (profileId == 0) {
            profileId = (config as ConfigParams).getIntParameter("profileid", 0)
        }
        this.profileId = profileId
        // The config is cast to both ConfigParams and MediationConfig, so a config that is not
        // both throws ClassCastException at construction. appId may be null, and in that case
        // writeApp leaves publisher.id out.
        publisherId = (config as MediationConfig).appId
    }

    /**
     * The bid is ignored and the response body is returned unchanged as the ad markup.
     */
    override fun resolveAdMarkup(bid: BidResponse, body: String): String? {
        return body
    }

    /**
     * The base imp fields are written first, and this method then adds PubMatic-specific keys to
     * the same imp.
     */
    override fun writeImp(imp: EventParams) {
        super.writeImp(imp)

        imp["clickbrowser"] = 1
        imp["displaymanager"] = "PubMatic_OpenWrap_SDK"

        // If the adapter reports no SDK version, displaymanagerver is left out rather than written
        // empty.
        AdSource[28].getAdapter(true).getSDKVersion()?.let { version ->
            imp["displaymanagerver"] = version
        }

        // Inside ext, gpid is added only when unitId is non-null.
        imp.withObject("ext") {
            unitId?.let {
                imp["gpid"] = it
            }

            // for ALL families except (Banner(s) and Native)
            if (!request.format.isAdView && request.format != AdFormat.NATIVE) {
                imp.withObject("owsdk") {
                    this["ctaoverlay"] = 1
                }
                if (request.format == AdFormat.REWARDED) {
                    imp["reward"] = 1
                }
            }
        }

        // A medium rectangle also gets a fixed 300x250 video object next to the base imp fields,
        // so video can bid for the slot. Its placement 2 and plcmt 4 differ from the 5 and 3 that
        // writeVideoImp sends.
        if (request.format == AdFormat.MEDIUM_RECTANGLE) {
            imp.withObject("video") {
                BidJsonUtils.putIntPairs(this, "w", 300, "h", 250)

                withArray("protocols") {
                    put(2)
                    put(3)
                    put(5)
                    put(6)
                    put(7)
                    put(8)
                    put(11)
                    put(12)
                    put(13)
                    put(14)
                }

                withArray("mimes") {
                    put("video/3gpp")
                    put("video/mp4")
                    put("video/webm")
                }

                BidJsonUtils.putIntPairs(
                    this,
                    "linearity", 1,
                    "boxingallowed", 1
                )

                withArray("delivery") {
                    put(2)
                }

                withArray("companiontype") {
                    put(1)
                    put(2)
                    put(3)
                }

                BidJsonUtils.putIntPairs(
                    this,
                    "placement", 2,
                    "plcmt", 4
                )

                BidJsonUtils.putIntPairs(
                    this,
                    "minbitrate", 250,
                    "maxbitrate", 5000
                )

                BidJsonUtils.putIntPairs(
                    this,
                    "playbackend", 1,
                    "startdelay", 0
                )

                withArray("api") {
                    put(7)
                }

                // The companion offers one format matching the 300x250 video size, with vcm set to
                // 1.
                withArray("companionad") {
                    withObject {
                        withArray("format") {
                            withObject {
                                this["w"] = 300
                                this["h"] = 250
                            }
                        }
                        this["vcm"] = 1
                    }
                }
            }
        }
    }

    /**
     * The base banner writer runs inside the first object of a "format" array, so its fields land
     * in banner.format[0] instead of directly on banner. The api list is then added at banner
     * level.
     */
    override fun writeBannerImp(request: MediationBannerAdRequest, banner: EventParams) {
        banner.withArray("format") {
            withObject {
                super.writeBannerImp(request, this)
            }
        }
        banner.withArray("api") {
            put(5)
            put(6)
            put(7)
        }
    }

    /**
     * Every imp written here is flagged interstitial. Only the INTERSTITIAL format also gets a
     * banner object so display creatives can compete; any other format reaching this method
     * requests video only.
     */
    override fun writeVideoImp(imp: EventParams) {
        imp["instl"] = 1

        // Orientation is read once, so the banner, video and companion sizes all use the same
        // portrait flag within one request.
        val portrait = isPortrait()
        val isFullscreen = request.format === AdFormat.INTERSTITIAL

        if (isFullscreen) {
            imp.withObject("banner") {
                this["pos"] = 7
                withArray("format") {
                    withObject {
                        putBannerSizes(portrait, this)
                    }
                }
                withArray("api") {
                    put(5)
                    put(6)
                    put(7)
                }
            }
        }

        imp.withObject("video") {
            putBannerSizes(portrait, this)

            this["pos"] = 7

            withArray("protocols") {
                put(2)
                put(3)
                put(5)
                put(6)
                put(7)
                put(8)
                put(11)
                put(12)
                put(13)
                put(14)
            }

            withArray("mimes") {
                put("video/3gpp")
                put("video/mp4")
                put("video/webm")
            }

            BidJsonUtils.putIntPairs(
                this,
                "linearity", 1,
                "boxingallowed", 1
            )

            withArray("delivery") {
                put(2)
            }

            withArray("companiontype") {
                put(1)
                put(2)
                put(3)
            }

            BidJsonUtils.putIntPairs(
                this,
                "placement", 5,
                "plcmt", 3
            )

            BidJsonUtils.putIntPairs(
                this,
                "minbitrate", 250,
                "maxbitrate", 5000
            )

            BidJsonUtils.putIntPairs(
                this,
                "playbackend", 1,
                "startdelay", 0
            )

            withArray("api") {
                put(7)
            }

            // The companion carries the same orientation-based size as the main video. Its api
            // list has only 5 and 6, while the interstitial banner also lists 7.
            withArray("companionad") {
                withObject {
                    this["pos"] = 7

                    withArray("format") {
                        withObject {
                            putBannerSizes(portrait, this)
                        }
                    }

                    this["vcm"] = 1

                    withArray("api") {
                        put(5)
                        put(6)
                    }
                }
            }
        }
    }

    /**
     * The native asset request is built as a separate JSON document and stored as a string in
     * native.request, and "ver" appears both in that string and in the outer native object. All
     * eight assets (ids 0 to 7) have required=0, so a bid may return any subset of them.
     */
    override fun writeNativeImp(request: MediationNativeAdRequest, imp: EventParams) {
        imp.withObject("native") {
            this["ver"] = "1.2"

            withArray("api") {
                put(7)
            }

            val reqStr = EventParams().withObject {
                this["ver"] = "1.2"

                withArray("assets") {
                    withObject {
                        this["id"] = 0
                        this["required"] = 0
                        withObject("data") {
                            this["type"] = 12
                        }
                    }
                    withObject {
                        this["id"] = 1
                        this["required"] = 0
                        withObject("data") {
                            this["type"] = 1
                        }
                    }
                    withObject {
                        this["id"] = 2
                        this["required"] = 0
                        withObject("data") {
                            this["type"] = 2
                        }
                    }
                    withObject {
                        this["id"] = 3
                        this["required"] = 0
                        withObject("data") {
                            this["type"] = 3
                        }
                    }
                    withObject {
                        this["id"] = 4
                        this["required"] = 0
                        withObject("data") {
                            this["type"] = 6
                        }
                    }
                    withObject {
                        this["id"] = 5
                        this["required"] = 0
                        withObject("title") {
                            this["len"] = 25
                        }
                    }
                    withObject {
                        this["id"] = 6
                        this["required"] = 0
                        withObject("img") {
                            this["type"] = 1
                            this["wmin"] = 50
                            this["hmin"] = 50
                            withArray("mimes") {
                                put("image/jpg")
                                put("image/jpeg")
                                put("image/png")
                            }
                        }
                    }
                    withObject {
                        this["id"] = 7
                        this["required"] = 0
                        withObject("img") {
                            this["type"] = 3
                            this["wmin"] = 284
                            this["hmin"] = 144
                            withArray("mimes") {
                                put("image/jpg")
                                put("image/jpeg")
                                put("image/png")
                            }
                        }
                    }
                }

                withArray("eventtrackers") {
                    withObject {
                        this["event"] = 1
                        withArray("methods") {
                            put(1)
                            put(2)
                        }
                    }
                }

                this["privacy"] = 1
            }.builder.toString()

            // If the builder yields no string, native.request is omitted and only ver and api
            // remain.
            reqStr?.let {
                this["request"] = it
            }
        }
    }

    override fun writeUser(user: EventParams) {
        super.writeUser(user)

        user.withObject("ext") {
            this["impdepth"] = AppServices.impressionDepth

            // Session duration adds the tracker's accumulated visible time to the current resumed
            // stretch; a resumedAtMillis of 0 means no stretch is open, so nothing is added. For
            // example, 90,000 ms visible plus a resume at 1,000,000 with elapsedRealtime at
            // 1,030,000 gives 120,000 ms. Without a tracker the value stays 0.
            var sessionDuration = 0L
            val lifecycle = AppServices.activityTracker
            if (lifecycle != null) {
                sessionDuration = lifecycle.visibleDurationMillis + if (lifecycle.resumedAtMillis == 0L) 0L
                else SystemClock.elapsedRealtime() - lifecycle.resumedAtMillis
            }
            // Integer division sends whole seconds and truncates, so 1,999 ms becomes 1.
            this["sessionduration"] = sessionDuration / 1000

            val privacy = AppServices.privacy
            if (privacy.isAppliesGDPR()) {
                // When GDPR applies, the stored consent string is sent if present. Otherwise "1"
                // or "0" comes from hasConsent(28), and a null answer counts as "0". When GDPR
                // does not apply, no consent key is written.
                val consentStr = privacy.getConsentString() ?: if (privacy
                        .hasConsent(28) == true
                ) "1" else "0"
                this["consent"] = consentStr
            }
        }
    }

    override fun writeApp(app: EventParams) {
        super.writeApp(app)

        app.withObject("publisher") {
            publisherId?.let {
                this["id"] = it
            }
        }
    }

    /**
     * This hook, after the base block lists, also writes source.ext and ext.wrapper. Unlike
     * displaymanagerver, omidpv is assigned even when the adapter reports no version.
     */
    override fun writeBlockLists(body: EventParams) {
        super.writeBlockLists(body)

        body.withObject("source") {
            withObject("ext") {
                this["omidpn"] = "Pubmatic"
                this["omidpv"] = AdSource[28].getAdapter(true).getSDKVersion()
            }
        }

        body.withObject("ext") {
            withObject("wrapper") {
                // clientconfig=1 is sent together with the resolved profile id, which is 0 when
                // none of the three lookups found one.
                BidJsonUtils.putIntPairs(this, "profileid", profileId, "clientconfig", 1)
            }
        }
    }
}
