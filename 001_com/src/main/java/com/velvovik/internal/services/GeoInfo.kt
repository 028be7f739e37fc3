/*
 * Estimates the country on each refresh call and stores it as a two-letter code, which the ISO3
 * getter and writeGeo read later.
 */
package com.velvovik.internal.services

import android.app.Application
import android.content.Context
import android.telephony.TelephonyManager
import com.velvovik.internal.JsonWriter
import java.util.Locale

/**
 * The user's country, estimated from the mobile network, then the SIM, then the device locale.
 */
internal class GeoInfo {

    /**
     * ISO 3166-1 alpha-2 code in upper case, such as "US". Null until refresh finds one.
     */
    @Volatile
    var countryCode: String? = null

    val country: String?
        get() = countryCode

    var city: String? = null

    /**
     * ISO 3166-1 alpha-3 code, such as "USA"; empty while the country is unknown.
     */
    val countryIso3: String
        get() {
            val code = countryCode ?: return ""
            return try {
                // For example, "US" gives "USA". A code without a three-letter form throws and
                // gives an empty text.
                Locale("", code).isO3Country
            } catch (e: Throwable) {
                ""
            }
        }

    fun refresh(application: Application) {
        val telephony = application.getSystemService(Context.TELEPHONY_SERVICE) as? TelephonyManager
        // Each source must give exactly two letters, so empty values fall through to the next one.
        // When none does, the previous code is kept.
        val code = telephony?.networkCountryIso?.takeIf { it.length == 2 }
            ?: telephony?.simCountryIso?.takeIf { it.length == 2 }
            ?: Locale.getDefault().country.takeIf { it.length == 2 }
        if (code != null) countryCode = code.uppercase(Locale.US)
    }

    /**
     * Writes the fields of an OpenRTB geo object that are known.
     */
    fun writeGeo(writer: JsonWriter) {
        val iso3 = countryIso3
        if (iso3.isNotEmpty()) {
            writer.name("country")
            writer.value(iso3)
        }
        // The city is written only when it is set.
        city?.let {
            writer.name("city")
            writer.value(it)
        }
    }
}
