/*
 * Builds an OpenRTB bid request aimed at the "endpoint" parameter or a built-in default, and
 * declares itself a bid source. It records how long signal collection took when the signal
 * succeeds, and sends that time with the signal in a user data segment. The imp carries display
 * manager fields, regs ext carries GDPR consent, and the app carries publisher info plus an
 * installed-SDK block with the network-25 adapter versions. onSignalAdSuccess must run before
 * writeUser for a measured time to be sent; otherwise the initial value goes out.
 */
package com.velvovik.internal.bidding.source

import com.velvovik.internal.EventParams
import com.velvovik.internal.bidding.OpenRtbBidRequest
import com.velvovik.internal.content.AbstractMediationParameters
import com.velvovik.internal.content.AdContentRequest
import com.velvovik.internal.content.AdapterInitRequest
import com.velvovik.internal.mediation.MediationNetwork
import com.velvovik.internal.mediation.MediationUnit
import com.velvovik.internal.services.SdkService
import com.cleversolutions.ads.android.CAS
import com.velvovik.mediation.core.MediationAdapterBase

internal class YsoBidder(
    data: MediationUnit,
    params: AdContentRequest,
    config: AdapterInitRequest
) : OpenRtbBidRequest(
    data,
    params,
    (config as AbstractMediationParameters).getStrParameter("endpoint")
        ?: "https://dsp.ysonetwork.com/rtb/v2.5.0/bid/bid-request",
    5
) {

    /**
     * Returning false means this source is treated as a bid source.
     */
    override fun isNotBidSource(): Boolean = false

    /**
     * Sent unchanged when no signal success has been recorded.
     */
    var signalCollectionTimeMs = 42

    override fun onSignalAdSuccess(signalData: String) {
        // The elapsed time is captured before the base handler runs, so it reflects when the
        // signal arrived.
        signalCollectionTimeMs = adRequest.elapsedTime.toInt()
        super.onSignalAdSuccess(signalData)
    }

    override fun writeImp(imp: EventParams) {
        super.writeImp(imp)
        imp.key("displaymanager").value("cas_ai_mediation")

        // displaymanagerver is omitted when the SDK version is null.
        CAS.getSDKVersion()?.let {
            imp.key("displaymanagerver").value(it)
        }
    }

    override fun writeUser(user: EventParams) {
        super.writeUser(user)
        user.key("data")
        user.beginArray()
        user.beginMap()
        // All segment values are sent as strings, including the flag and the collection time.
        user.key("id").value("1")
        user.key("name").value("Publisher Passed")
        user.key("segment")
        user.beginArray()
        user.beginMap()
        user.key("is_cached").value("false")
        user.key("signal").value(signalData)
        user.key("signal_collection_time_ms").value(signalCollectionTimeMs.toString())
        user.endMap()
        user.endArray()
        user.endMap()
        user.endArray()
    }

    override fun writeRegsExt(regsExt: EventParams) {
        val privacy = SdkService.privacyStore
        // Consent is written only when GDPR applies and consent for id 33 is known. The TCF string
        // is written whenever present.
        if (privacy.isAppliesGDPR) privacy.hasConsent(33)?.let {
            regsExt.key("consent").number(if (it) 1 else 0)
        }
        privacy.consentString?.let {
            regsExt.key("tcf_consent_string").value(it)
        }
    }

    override fun writeApp(app: EventParams) {
        super.writeApp(app)
        app.key("publisher").beginMap()
        SdkService.deviceInfo.appPublisherId?.let {
            app.key("id").value(it)
        }
        SdkService.deviceInfo.appPublisherName?.let {
            app.key("name").value(it)
        }
        // The three endMap calls below close installed_sdk, ext and publisher in that order.
        app.key("ext").beginMap()
        app.key("installed_sdk").beginMap()
        app.key("id").value("YSO_BIDDING")
        // A new adapter for network 25 is created on each write only to read its SDK and adapter
        // versions.
        val adapter: MediationAdapterBase = MediationNetwork.find(25).createAdapter(true)
        appendVersion(app.key("sdk_version"), adapter.sdkVersion)
        appendVersion(app.key("adapter_version"), adapter.adapterVersion)
        app.endMap()
        app.endMap()
        app.endMap()
    }

    companion object {
        // Writes a dotted version as a map of major, minor and micro numbers
        @JvmStatic
        fun appendVersion(imp: EventParams, version: String) {
            imp.beginMap()
            val digit = version.split('.')
            // Missing or non-numeric parts become 0, so "4.2" gives major 4, minor 2, micro 0, and
            // "1.x.3" gives 1, 0, 3.
            arrayOf("major", "minor", "micro").forEachIndexed { index, name ->
                imp.key(name).number(runCatching { digit[index].toInt() }.getOrDefault(0))
            }
            imp.endMap()
        }
    }
}
