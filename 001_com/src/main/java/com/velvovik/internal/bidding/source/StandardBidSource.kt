/*
 * Writes the request for a bidding source whose token is carried in imp.ext, on top of
 * BaseBiddingSource. The app id and account id are read from the MediationConfig once, at
 * construction, and writeApp reuses them; construction also sets a mediation version parameter on
 * the load request. The write overrides add display-manager data, a fixed native request template,
 * publisher data when an account id exists, and GDPR consent under user. All of this goes through
 * one JsonWriter, whose opens and closes must nest in order.
 */
package com.velvovik.internal.bidding.source

import com.velvovik.internal.content.AdLoadRequest
import com.velvovik.internal.content.AdConfig
import com.velvovik.internal.mediation.AdSourceRegistry
import com.velvovik.internal.mediation.MediationConfig
import com.velvovik.internal.mediation.MediationData
import com.velvovik.internal.services.AppServices
import com.velvovik.internal.JsonWriter
import com.velvovik.internal.bidding.BaseBiddingSource
import com.velvovik.mediation.core.MediationNativeAdRequest

internal class StandardBidSource(
    data: MediationData,
    request: AdLoadRequest,
    config: AdConfig
) : BaseBiddingSource(
    data,
    request,
    config.endpointOf,
    5
) {

    /**
     * This is null when the config has no app id, and writeApp then leaves out app.id.
     */
    @JvmField
    val appId = (config as MediationConfig).appId
    /**
     * This is empty rather than null when the AccountID parameter is missing, and an empty value
     * suppresses the publisher object.
     */
    @JvmField
    val accountId = (config as MediationConfig).getParameter("AccountID")?.toString().orEmpty()

    init {
        // This parameter is set on the load request each time a source is constructed.
        request.setParameter("cas_mediation_ver", "16.0.0")
    }

    override fun writeImp(imp: JsonWriter) {
        super.writeImp(imp)

        imp.name("displaymanager").value("Vungle")
        // The display manager version comes from the adapter registered under id 1.
        imp.name("displaymanagerver").value(
            AdSourceRegistry.getAdapterById(1)
                .getAdapter(true)
                .getSDKVersion()
        )
        // Scopes: 3 = empty object, 5 = nonempty object
        val ext = imp.name("ext")
        ext.open(3, "{")
        val vungle = ext.name("vungle")
        vungle.open(3, "{")
        // The bid token is the collected signal data, nested two objects deep under ext.
        vungle.name("bid_token").value(signalData)
        vungle.close(3, 5, "}")
        // END vungle
        ext.close(3, 5, "}")
        // END EXT

        if (request.format.isAdView) {
            // Ad-view formats get an empty video object; other formats get none.
            imp.name("video").open(3, "{")
                .close(3, 5, "}")
            // END video
        }
    }

    override fun writeNativeImp(
        request: MediationNativeAdRequest,
        imp: JsonWriter
    ) {
        val nativeObj = imp.name("native")
        nativeObj.open(3, "{")
        // The native request template is sent as a single string value, not as nested JSON
        // objects.
        nativeObj.name("request").value(
            """{"native":{"ver":"1.2","context":1,"privacy":1,"eventtrackers":[{"event":1,"methods":[1,2]}],"assets":[{"id":1,"title":{"len":140}},{"id":2,"img":{"type":1,"hmin":50,"wmin":50}},{"id":3,"img":{"type":3,"hmin":200,"wmin":200}},{"id":4,"data":{"type":1,"len":25}},{"id":5,"data":{"type":2,"len":140}},{"id":6,"data":{"type":3}},{"id":7,"data":{"type":4}},{"id":8,"data":{"type":6}},{"id":9,"data":{"type":11,"len":25}},{"id":10,"data":{"type":12,"len":25}},{"id":11,"video":{"mimes":["video\/mp4"],"minduration":0,"maxduration":60,"protocols":[2,3]}}]}}"""
        )
        nativeObj.name("ver").value("1.2")
        // Scopes: 1 = empty array, 2 = nonempty array
        imp.name("api")
        // api and battr are each written as a one-element array, and the close after each array
        // matches its own open.
        imp.open(1, "[")
        imp.writeValue(5)
        imp.close(1, 2, "]")
        imp.name("battr")
        imp.open(1, "[")
        imp.writeValue(5)
        imp.close(1, 2, "]")
        // The native object is closed last, after both arrays.
        nativeObj.close(3, 5, "}")
    }

    override fun writeApp(app: JsonWriter) {
        super.writeApp(app)
        if (appId != null) {
            app.name("id").value(appId)
        }
        // The publisher object is written only when an account id was configured, and its name is
        // added only when the device service knows one.
        if (accountId.isNotEmpty()) {
            app.name("publisher").open(3, "{")
                .name("id").value(accountId)
            AppServices.deviceService.appPublisherName?.let {
                app.name("name").value(it)
            }
            app.close(3, 5, "}")
            // END publisher
        }
    }

    override fun writeUser(user: JsonWriter) {
        super.writeUser(user)
        val privacy = AppServices.privacyService
        val gdpr = privacy.isAppliesGDPR()
        val consent = AppServices.consentService.gdprConsent
        // user.consent carries the consent string only when GDPR applies and a string exists.
        if (gdpr && consent != null) {
            user.name("consent").value(consent)
        }

        val ext = user.name("ext")
        // user.ext is always written, and it stays empty when GDPR does not apply or hasConsent
        // returns null.
        ext.open(3, "{")
        if (gdpr) {
            privacy.hasConsent(33)?.let {
                // consent is written here as the string "1" or "0", not as a number.
                ext.name("consent").value(
                    if (it) "1" else "0"
                )
            }
        }

        ext.close(3, 5, "}")
    }

    companion object {
        /**
         * Uses the endpoint parameter if it is set. Otherwise it joins a built-in base with the
         * EndPointID parameter, or with a default id when that parameter is also missing.
         */
        private val AdConfig.endpointOf: String
            get() = (this as MediationConfig)
                .getParameter("endpoint")?.toString()
                ?: "https://rtb.ads.vungle.com/bid/t/" + (getParameter("EndPointID")?.toString()
                    ?: "YOUR_ENDPOINT_ID")
    }

}
