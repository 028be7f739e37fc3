/*
 * Builds a JSON bid request from device, app, network, location and consent data, and turns the
 * bidder's JSON reply into a loaded bid or a failure. The endpoint comes from the adapter config's
 * "endpoint" parameter, with a built-in default when that is absent. onSignalAdSuccess stores the
 * request timestamp before handing off to the base class, so a body built afterwards carries it.
 * handleBidResponse fills the request's floor and bid markup only when the bid passes its price
 * and markup checks.
 */
package com.velvovik.internal.bidding.source

import android.content.Context
import android.os.Build
import com.velvovik.internal.CASUtils
import com.velvovik.internal.EventParams
import com.velvovik.internal.bidding.BidMediationAd
import com.velvovik.internal.content.AbstractMediationParameters
import com.velvovik.internal.content.AdContentRequest
import com.velvovik.internal.content.AdapterInitRequest
import com.velvovik.internal.content.LoadError
import com.velvovik.internal.http.HttpUtils
import com.velvovik.internal.mediation.MediationUnit
import com.velvovik.internal.services.SdkService
import com.velvovik.mediation.DebugUnitLogger
import com.velvovik.mediation.bidding.BidResponse
import com.cleversolutions.ads.AdError
import com.cleversolutions.ads.android.CAS
import okhttp3.Response
import org.json.JSONObject
import org.json.JSONTokener
import java.util.Locale
import java.util.TimeZone

/**
 * Bid request with result as Maticoo.com endpoint own Json pattern.
 */
internal class JsonBidRequest(
    data: MediationUnit,
    request: AdContentRequest,
    config: AdapterInitRequest
) : BidMediationAd(data, request, config.getEndpoint()) {

    /**
     * Stays 0 until onSignalAdSuccess runs, so a body built earlier sends a timestamp of 0.
     */
    @JvmField
    var timestamp = 0L

    override fun onSignalAdSuccess(signalData: String) {
        // Assigned before the super call, so anything the base class triggers from here already
        // sees the timestamp.
        timestamp = request.timestamp
        super.onSignalAdSuccess(signalData)
    }

    override fun buildRequestBody(): String {
        val params = EventParams()
        // Opens the top-level object that endObjectStyle closes at the end; every field set in
        // between lands inside it.
        params.beginObjectStyle(3, "{")
        val app = (SdkService.appContext.application as Context).applicationContext
        val displayMetrics = app.resources.displayMetrics
        val device = SdkService.deviceInfo
        // With no advertising id this is an empty string, and that value is sent as both device_id
        // and did.
        val adid = device.advertId ?: ""

        params["adx_id"] = "cas.ai"
        params["placement_id"] = request.unitId.toInt()
        val bidFloor = getBidFloor()
        params["bid_floor"] = bidFloor

        // When no signal was collected, sdk_token is left out of the body entirely.
        signalData?.let {
            params["sdk_token"] = it
        }

        params["timestamp"] = timestamp

        // uid takes the first non-null of app set id, MD5 device id and install id. For example,
        // with no app set id it uses the MD5 id, and with all three null the key is omitted.
        params["device_id"] = adid
        (device.appSetId ?: device.deviceIdMD5
        ?: SdkService.installId)?.let {
            params["uid"] = it
        }
        params["device_type"] = device.deviceType
        Locale.getDefault().language?.let {
            params["language"] = it
        }

        app.packageName?.let {
            params["bundle"] = it
        }

        Build.MANUFACTURER?.let { make ->
            params["make"] = make
        }

        Build.MODEL?.let { model ->
            params["model"] = model
        }

        Build.VERSION.RELEASE?.let {
            params["osv"] = it
        }

        params["width"] = displayMetrics.widthPixels
        params["height"] = displayMetrics.heightPixels

        params["contype"] = SdkService.networkManager.getConnectionType()
        // A "--" carrier becomes an empty string, so the key is still sent but empty, while a null
        // carrier leaves the key out.
        val carrierName = if (device.carrierName == "--") {
            ""
        } else device.carrierName
        carrierName?.let {
            params["carrier"] = it
        }

        // IPv4 is preferred, and IPv6 is used only when no IPv4 address is known.
        val ipAddress = device.ipV4 ?: device.ipV6
        ipAddress?.let {
            params["ip"] = it
        }

        val locationManager = SdkService.locationManager
        locationManager.country?.let {
            params["country"] = it
        }

        locationManager.city?.let {
            params["city"] = it
        }

        device.userAgent?.let {
            params["ua"] = it
        }

        params["os"] = "android"

        // Coordinates are sent only when a targeting location has been set.
        CAS.targetingOptions.location?.let { location ->
            params["lat"] = location.latitude
            params["lon"] = location.longitude
        }

        // Opens a nested "tcf" object that must be closed by the endObject call below it.
        params.beginObject("tcf")
        if (SdkService.privacyStore.isAppliesGDPR()) {
            params["gdprApplies"] = 1
        }
        SdkService.consentPreferences.let { preferences ->
            val cmpSdkId = preferences.cmpSdkId
            // A value of zero is treated as unset and left out. The same rule applies to
            // cmpSdkVersion and policyVersion.
            if (cmpSdkId != 0) params["cmpSdkID"] = cmpSdkId

            val cmpSdkVersion = preferences.cmpSdkVersion
            if (cmpSdkVersion != 0) params["cmpSdkVersion"] = cmpSdkVersion

            val policyVersion = preferences.policyVersion
            if (policyVersion != 0) params["policyVersion"] = policyVersion

            preferences.tcString?.let {
                params["tcString"] = it
            }
        }
        params.endObject()

        params["did"] = adid

        Build.BRAND?.let {
            params["brand"] = it
        }
        Build.DISPLAY?.let {
            params["build"] = it
        }

        device.appVersion?.let {
            params["appv"] = it
        }

        params["fit"] = SdkService.firstInstallTime

        TimeZone.getDefault()?.id?.let {
            params["tz"] = it
        }

        // Capitalises the first letter of the manufacturer, so "samsung" with model "SM-G991B"
        // gives "Samsung SM-G991B". An empty manufacturer gives a leading space.
        var deviceMake = Build.MANUFACTURER
        if (deviceMake.isNotEmpty()) {
            deviceMake = deviceMake.replaceFirstChar {
                if (it.isLowerCase()) it.titlecase() else it.toString()
            }
        }
        val hardwareVersion = deviceMake + ' ' + Build.MODEL
        params["hwv"] = hardwareVersion

        request.adapter?.getSDKVersion()?.let {
            params["sdkv"] = it
        }

        device.appSetId?.let {
            params["appsid"] = it
        }

        // Closes the object opened by beginObjectStyle, and the built text becomes the request
        // body.
        params.endObjectStyle(3, 5, "}")
        return params.builder.toString()
    }

    override fun handleBidResponse(response: Response) {
        // Non-200 responses are left to the base class's handling.
        if (response.code != 200) {
            super.handleBidResponse(response)
            return
        }
        try {
            val rawResponse = HttpUtils.readResponseBody(response)
            // An empty body is reported as no fill without any parsing.
            if (rawResponse.isNullOrEmpty()) {
                DebugUnitLogger.log(this, "Bid Response with empty json body", 2)
                request.onFailure(AdError.NO_FILL)
                return
            }
            CASUtils.log(this, "Response", rawResponse)

            // If the top-level value is not an object, the cast throws, and the catch turns that
            // into a LoadError.
            val json = JSONTokener(rawResponse).nextValue() as JSONObject
            // A missing "code" reads as 0 and falls into the else branch.
            when (json.optInt("code", 0)) {
                1 -> {
                    // getJSONObject throws when "bid_result" is missing, so such replies end up in
                    // the catch.
                    val result = json.getJSONObject("bid_result")
                    val bidResponse = BidResponse(
                        result,
                        ecpm = result.optDouble("ecpm", 0.0),
                        requestId = result.optString("request_id")
                    )
                    // Stored before validation, so a rejected bid still stays on this instance.
                    this.bidResponse = bidResponse
                    // A price below 0.001, such as 0.0005, fails the bid.
                    if (bidResponse.price < 0.001) {
                        failBid(9)
                        return
                    }
                    if (bidResponse.adm.isEmpty()) {
                        failBid(7)
                        return
                    }

                    // Prices are only copied onto the request once both checks have passed.
                    request.floor = bidResponse.price
                    request.bidResponse = bidResponse.adm
                    // The bid expires 5 × 60,000 = 300,000 ms, or five minutes, from now.
                    expireTime = System.currentTimeMillis() + 5 * 60_000
                    request.onAdLoaded(this, null)
                    return
                }

                1001, 1002, 1003, 1004, 1005 -> {
                    // If "msg" is absent, the error is built with a null message.
                    request.onFailure(AdError(10, json.opt("msg")?.toString()))
                    return
                }

                1006 -> { // No Bid
                    request.onFailure(AdError.NO_FILL)
                    return
                }

                else -> {
                    // Every unlisted code, including 0 for a missing code, fails with code 0 and
                    // the reply's msg.
                    request.onFailure(AdError(0, json.opt("msg")?.toString()))
                    return
                }
            }

        } catch (e: Throwable) {
            // Catches any Throwable, including JSON and cast errors, and reports it as a parse
            // failure.
            request.onFailure(LoadError("Parse bid response failed", e))
            return
        }
    }

    private companion object {
        private fun AdapterInitRequest.getEndpoint(): String {
            // The "endpoint" parameter, when present, overrides the built-in bidding URL.
            val endpoint = (this as AbstractMediationParameters).getStrParameter("endpoint")
            if (endpoint == null) {
                return "https://sdk-api.maticooads.com/bidding"
            }
            return endpoint
        }
    }
}
