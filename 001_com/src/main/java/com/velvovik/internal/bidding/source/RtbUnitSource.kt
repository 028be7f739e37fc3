/*
 * Adds this RTB source's fields to the request that BaseBiddingSource builds: display-manager
 * identification on the impression, the signal and its collection time under user.data, GDPR flags
 * under regs.ext, and publisher and installed-SDK versions under app. The collection time is a
 * measured value only after onSignalAdSuccess has run; before that the field keeps its initial
 * value. All nesting goes through one JsonWriter, so each close must undo the matching open in
 * reverse order.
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
import com.velvovik.mediation.core.MediationAdapterBase
import com.cleversolutions.ads.android.CAS

/**
 * The config is cast to MediationConfig before its endpoint is read, so any other config type
 * throws during construction.
 */
internal class RtbUnitSource(
    data: MediationData,
    request: AdLoadRequest,
    config: AdConfig
) : BaseBiddingSource(
    data,
    request,
    (config as MediationConfig).endpointOf,
    5
) {

    /**
     * Holds the milliseconds from request start to signal success, taken from
     * request.elapsedMillis() and truncated to Int.
     */
    @JvmField
    var signalTimeMs = 42

    override fun isExternalBid(): Boolean = false

    override fun onSignalAdSuccess(signalData: String) {
        // The time is stored before super runs, so the field already holds the measured value when
        // the base handling continues.
        signalTimeMs = request.elapsedMillis().toInt()
        super.onSignalAdSuccess(signalData)
    }

    override fun writeImp(imp: JsonWriter) {
        super.writeImp(imp)
        imp.name("displaymanager").value(
            "cas_ai_mediation"
        )
        val version = CAS.getSDKVersion()
        // displaymanagerver is left out when the SDK reports no version.
        if (version != null) {
            imp.name("displaymanagerver").value(version)
        }
    }

    override fun writeUser(user: JsonWriter) {
        super.writeUser(user)
        // Scopes: 1/2 = empty/nonempty array, 3/5 = empty/nonempty object
        user.name("data").open(1, "[")
            .open(3, "{")
            .name("id").value("1")
        user.name("name").value("Publisher Passed")
        user.name("segment").open(1, "[")
            .open(3, "{")
            .name("is_cached").value("false")
        user.name("signal").value(signalData)
        // The collection time is sent as a JSON string, like is_cached above; for example, 150 ms
        // is written as "150".
        user.name("signal_collection_time_ms").value(signalTimeMs.toString())
        user.close(3, 5, "}")
        // END segment-item
        user.close(1, 2, "]")
        // END segment
        user.close(3, 5, "}")
        // END data-item
        user.close(1, 2, "]")
        // END data
    }

    override fun writeRegsExt(regsExt: JsonWriter) {
        val privacy = AppServices.privacyService
        // consent is 1 or 0 only when GDPR applies and hasConsent returns an answer; the TCF
        // string is written whenever one exists.
        if (privacy.isAppliesGDPR()) {
            privacy.hasConsent(33)?.let {
                regsExt.name("consent").writeValue(if (it) 1 else 0)
            }
        }
        AppServices.consentService.gdprConsent?.let {
            regsExt.name("tcf_consent_string").value(it)
        }
    }

    override fun writeApp(app: JsonWriter) {
        super.writeApp(app)
        app.name("publisher").open(3, "{")
        val deviceService = AppServices.deviceService
        deviceService.appPublisherId?.let {
            app.name("id").value(it)
        }
        deviceService.appPublisherName?.let {
            app.name("name").value(it)
        }

        // ext is nested inside publisher
        app.name("ext").open(3, "{")
            .name("installed_sdk").open(3, "{")
            .name("id").value("YSO_BIDDING")
        // The adapter registered under id 25 supplies both versions written into installed_sdk.
        val adapter: MediationAdapterBase = AdSourceRegistry.getAdapterById(25)
            .getAdapter(true)
        // Each version is written as a {major, minor, micro} object through writeVersion.
        writeVersion(app.name("sdk_version"), adapter.getSDKVersion())
        writeVersion(app.name("adapter_version"), adapter.getAdapterVersion())
        // END installed_sdk
        app.close(3, 5, "}")
        // END ext
        app.close(3, 5, "}")
        // END publisher
        app.close(3, 5, "}")
    }

    companion object {

        /**
         * Splits the version on dots and writes the first three parts as integers. A missing or
         * non-numeric part becomes 0, so "4.12" gives 4, 12, 0 and "1.2.3-rc" gives 1, 2, 0. Parts
         * after the third are ignored.
         */
        @JvmStatic
        fun writeVersion(json: JsonWriter, version: String) {
            json.open(3, "{")
            val versions = version.split('.')
            var index = 0
            arrayOf("major", "minor", "micro").forEach { type ->
                json.name(type).writeValue(
                    try {
                        // index++ runs before parsing can fail, so each key reads its own part. A
                        // version with fewer parts throws IndexOutOfBoundsException, which the
                        // catch turns into 0.
                        Integer.parseInt(versions[index++])
                    } catch (ignored: Throwable) {
                        0
                    }
                )
            }
            json.close(3, 5, "}")
        }

        /**
         * Uses the endpoint parameter if it is present and a built-in default otherwise.
         */
        private val MediationConfig.endpointOf: String
            get() = (this as MediationConfig)
                .getParameter("endpoint")?.toString()
                ?: "https://dsp.ysonetwork.com/rtb/v2.5.0/bid/bid-request"
    }
}
