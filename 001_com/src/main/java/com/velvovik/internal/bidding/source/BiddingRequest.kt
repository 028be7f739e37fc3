/*
 * Builds a bid request for this ad unit, sends it to a bidding host and turns the reply into a
 * loaded bid or a failure. resolveEndpoint picks the host once, when the object is constructed.
 * onSignalAdSuccess records the request timestamp that buildRequestBody later writes.
 * buildRequestBody writes device, app, location and consent data into one flat JSON object.
 * handleResponse maps the reply's code to a failure or a success; on success it stores the price
 * and markup on the request and sets a five-minute expiry.
 */
package com.velvovik.internal.bidding.source

import android.os.Build
import com.velvovik.internal.CASUtils
import com.velvovik.internal.JsonWriter
import com.velvovik.internal.bidding.BidRequestAd
import com.velvovik.internal.content.AdConfig
import com.velvovik.internal.content.AdErrorWithCause
import com.velvovik.internal.content.AdLoadRequest
import com.velvovik.internal.http.HttpUtils
import com.velvovik.internal.mediation.MediationConfig
import com.velvovik.internal.mediation.MediationData
import com.velvovik.internal.services.AppServices
import com.velvovik.mediation.bidding.BidResponse
import com.velvovik.mediation.debug
import com.cleversolutions.ads.AdError
import com.cleversolutions.ads.android.CAS
import okhttp3.Response
import org.json.JSONObject
import org.json.JSONTokener
import java.util.Locale
import java.util.TimeZone

/**
 * The host is chosen in this order: an explicit "endpoint" parameter, then a GDPR host when GDPR
 * applies, then a host picked by country. The cast throws ClassCastException if the config is not
 * a MediationConfig.
 */
private fun resolveEndpoint(config: AdConfig): String {
    val mediationConfig = config as MediationConfig
    val value = mediationConfig.getParameter("endpoint")
    if (value != null) {
        return value.toString()
    } else if (AppServices.privacy.isAppliesGDPR()) {
        return "https://sdk-api-fra.maticooads.com/bidding"
    } else {
        // For example, country "BR" selects the Americas host. A null or unlisted country falls to
        // the default host.
        return when (AppServices.geo.country) {
            "AR", "BR", "CA", "CL", "CO", "MX", "PE", "US" -> "https://sdk-api-usa.maticooads.com/bidding"
            else -> "https://sdk-api.maticooads.com/bidding"
        }
    }
}

internal class BiddingRequest(data: MediationData, request: AdLoadRequest, config: AdConfig) :
    BidRequestAd(data, request, resolveEndpoint(config)) {

    /**
     * Holds the request timestamp taken when the signal succeeded. It stays 0 until then, and 0 is
     * what gets sent as "timestamp".
     */
    @JvmField
    var signalTime = 0L

    override fun onSignalAdSuccess(signalData: String) {
        // Recorded before the superclass handles the signal data.
        signalTime = request.timestamp
        super.onSignalAdSuccess(signalData)
    }

    override fun buildRequestBody(): String {
        val writer = JsonWriter()
        // Every field is written between this scope and the matching endScope at the end of the
        // method.
        writer.beginScope(3, "{")
        val resources = AppServices.contextService.application.applicationContext.resources
        val metrics = resources.displayMetrics
        val device = AppServices.device
        // A missing advertising id is sent as an empty string, under both "device_id" and "did".
        val id = device.advertId ?: ""

        writer.writeName("adx_id")
        writer.writeString("cas.ai")

        writer.writeName("placement_id")
        // toInt throws NumberFormatException if unitId is not numeric, and that exception leaves
        // this method.
        writer.writeInt(request.unitId.toInt())

        val floor = getBidFloor()
        writer.writeName("bid_floor")
        writer.writeDouble(floor)

        // "sdk_token" is present only when signal data has been received.
        signalData?.let {
            writer.writeName("sdk_token")
            writer.writeString(it)
        }

        val ts = signalTime
        writer.writeName("timestamp")
        writer.writeLong(ts)


        writer.writeName("device_id")
        writer.writeString(id)

        // Falls back from the app set id to the MD5 device id, then to the app user id. The key is
        // left out if all three are null.
        var uid: String? = device.appSetId ?: device.deviceIdMD5 ?: AppServices.userId
        uid?.let {
            writer.writeName("uid")
            writer.writeString(it)
        }

        writer.writeName("device_type")
        writer.writeInt(device.deviceType)

        val lang = Locale.getDefault().language
        lang?.let {
            writer.writeName("language")
            writer.writeString(it)
        }

        val bundle = request.context.packageName
        bundle?.let {
            writer.writeName("bundle")
            writer.writeString(it)
        }

        var make = Build.MANUFACTURER
        make?.let {
            writer.writeName("make")
            writer.writeString(it)
        }

        val model = Build.MODEL
        model?.let {
            writer.writeName("model")
            writer.writeString(it)
        }

        val os = Build.VERSION.RELEASE
        os?.let {
            writer.writeName("osv")
            writer.writeString(it)
        }

        writer.writeName("width")
        writer.writeInt(metrics.widthPixels)

        writer.writeName("height")
        writer.writeInt(metrics.heightPixels)

        val conType = AppServices.network.connectionType()
        writer.writeName("contype")
        writer.writeInt(conType)

        // "--" marks an unknown carrier
        val carrier = if (device.carrier == "--") "" else device.carrier
        // A "--" carrier is replaced by an empty string, so the key is still written with ""
        // rather than left out.
        carrier?.let {
            writer.writeName("carrier")
            writer.writeString(it)
        }

        // IPv4 is preferred, and IPv6 is used when it is unknown.
        val ip = device.ipV4 ?: device.ipV6
        ip?.let {
            writer.writeName("ip")
            writer.writeString(it)
        }

        val geo = AppServices.geo
        val country = geo.country
        country?.let {
            writer.writeName("country")
            writer.writeString(it)
        }

        val city = geo.city
        city?.let {
            writer.writeName("city")
            writer.writeString(it)
        }

        val userAgent = device.userAgent
        userAgent?.let {
            writer.writeName("ua")
            writer.writeString(it)
        }

        writer.writeName("os")
        writer.writeString("android")

        val location = CAS.targetingOptions.location
        // Latitude and longitude are written together, and only when targeting options hold a
        // location.
        location?.let {
            writer.writeName("lat")
            writer.writeDouble(it.latitude)

            writer.writeName("lon")
            writer.writeDouble(it.longitude)
        }

        // iabtcf
        val iab = JsonWriter()
        // Built in a separate writer. The finished object is embedded below as a JSON string
        // value, not as a nested object.
        iab.beginScope(3, "{")

        iab.writeName("gdprApplies")
        iab.writeInt(if (AppServices.privacy.isAppliesGDPR()) 1 else 0)

        val iabConsent = AppServices.consentData
        // A value of 0 counts as unset, so cmpSdkID, cmpSdkVersion and policyVersion are each left
        // out when zero.
        if (iabConsent.cmpSdkId != 0) {
            iab.writeName("cmpSdkID")
            iab.writeInt(iabConsent.cmpSdkId)
        }
        if (iabConsent.cmpSdkVersion != 0) {
            iab.writeName("cmpSdkVersion")
            iab.writeInt(iabConsent.cmpSdkVersion)
        }
        if (iabConsent.policyVersion != 0) {
            iab.writeName("policyVersion")
            iab.writeInt(iabConsent.policyVersion)
        }
        iabConsent.tcString?.let {
            iab.writeName("tcString")
            iab.writeString(it)
        }
        iabConsent.purposeConsents?.let {
            iab.writeName("purposeConsents")
            iab.writeString(it)
        }
        iabConsent.purposeLegitimateInterests?.let {
            iab.writeName("purposeLegitimateInterests")
            iab.writeString(it)
        }
        iab.endScope(3, 5, "}")

        iab.buffer.toString().let {
            writer.writeName("iabtcf")
            writer.writeString(it)
        }
        writer.writeName("did")
        writer.writeString(id)

        val brand = Build.BRAND
        brand?.let {
            writer.writeName("brand")
            writer.writeString(it)
        }

        val build = Build.DISPLAY
        build?.let {
            writer.writeName("build")
            writer.writeString(it)
        }

        val appV = device.appVersion
        appV?.let {
            writer.writeName("appv")
            writer.writeString(it)
        }

        val fit = AppServices.firstInstallTime
        writer.writeName("fit")
        writer.writeLong(fit)

        TimeZone.getDefault().id?.let {
            writer.writeName("tz")
            writer.writeString(it)
        }

        // Hardware version
        val hwv = StringBuilder()
        // Capitalises only the first character, so "samsung" with model "SM-X" gives "Samsung
        // SM-X". Changing make here does not affect the "make" field, which was already written in
        // its original form.
        if (make.isNotEmpty()) {
            make = make.replaceFirstChar {
                if (it.isLowerCase()) it.titlecase()
                else it.toString()
            }
        }
        hwv.append(make).append(' ').append(model)
        hwv.toString().let {
            writer.writeName("hwv")
            writer.writeString(it)
        }

        // Left out when the request has no adapter or the adapter reports no SDK version.
        request.adapter?.getSDKVersion()?.let {
            writer.writeName("sdkv")
            writer.writeString(it)
        }

        device.appSetId?.let {
            writer.writeName("appsid")
            writer.writeString(it)
        }

        writer.endScope(3, 5, "}")
        val body = writer.buffer.toString()
        return body
    }

    override fun handleResponse(response: Response) {
        // Any status other than 200 is handled by the base class.
        if (response.code() != 200) {
            super.handleResponse(response)
            return
        }
        try {
            // Parse and validate ad response
            val responseBody = HttpUtils.readBody(response)
            // A missing or empty body is reported as no fill, not as a parse error.
            if (responseBody.isNullOrEmpty()) {
                debug(
                    this, "Bid Response with empty json body", 2
                )
                request.onFailure(AdError.NO_FILL)
                return
            }
            CASUtils.logContent(this, "Response", responseBody)
            // The cast throws if the top-level value is not an object. The catch below reports
            // that as a parse failure.
            val jsonResponse = JSONTokener(responseBody).nextValue() as JSONObject
            // A missing "code" defaults to 0, which reaches the else branch: a failure with error
            // code 0 and the server's "msg".
            val code = jsonResponse.optInt("code", 0)
            when (code) {
                // Only code 1 goes on to read the bid.
                1 -> {}
                1002,
                1003,
                1004,
                1005 -> {
                    // These four codes are reported with error code 10 and the server's "msg"
                    // text, which may be null.
                    request.onFailure(AdError(10, jsonResponse.opt("msg")?.toString()))
                    return
                }

                1006 -> {
                    request.onFailure(AdError.NO_FILL)
                    return
                }

                else -> {
                    request.onFailure(AdError(0, jsonResponse.opt("msg")?.toString()))
                    return
                }
            }
            // getJSONObject throws if "bid_result" is missing, which ends in the parse-failure
            // path.
            val dataObject = jsonResponse.getJSONObject("bid_result")
            val bid = BidResponse(
                dataObject,
                price = dataObject.optDouble("ecpm", 0.0),
                bidId = dataObject.optString("request_id"),
                adm = dataObject.optString("adm")
            )
            // Stored before the price and markup checks, so it is kept even when the bid is then
            // rejected.
            currentBid = bid
            // Prices below 0.001 are rejected with reason 9. This includes the 0.0 default used
            // when "ecpm" is missing.
            if (bid.price < 0.001) {
                failWithReason(9)
                return
            } else if (bid.adm.isEmpty()) {
                failWithReason(7)
                return
            } else {
                // The accepted price becomes the request's floor.
                request.floor = bid.price
                request.bidResponse = bid.adm
                // The bid stays valid for 300000 ms, which is five minutes from now.
                expireTime = System.currentTimeMillis() + 300000
                request.onContentLoaded(this, null)
            }
        } catch (e: Throwable) {
            // Catching Throwable covers body reading, JSON syntax, the cast and missing-field
            // errors alike.
            request.onFailure(AdErrorWithCause("Parse bid response failed", e))
            return
        }
    }
}
