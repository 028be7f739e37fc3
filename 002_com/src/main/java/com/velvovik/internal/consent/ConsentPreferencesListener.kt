/*
 * Mirrors the IAB TCF, US Privacy and GPP values that a consent tool writes to SharedPreferences
 * into plain fields, updating one field per changed key. Each update is logged when debug mode is
 * on. A null key resets every field. The companion turns a CMP SDK id into a display name.
 */
package com.velvovik.internal.consent

import android.content.SharedPreferences
import android.util.Log
import com.velvovik.internal.services.SdkService
import com.velvovik.mediation.DebugUnitLogger

internal class ConsentPreferencesListener : SharedPreferences.OnSharedPreferenceChangeListener {

    /**
     * A 0 or null in these fields means the key has not been seen or was cleared.
     */
    var tcString: String? = null
    var cmpSdkId = 0
    var cmpSdkVersion = 0
    var policyVersion = 0
    /**
     * This field has three states: null for unknown or missing, otherwise true or false.
     */
    var gdprApplies: Boolean? = null
    var purposeConsents: String? = null

    var usPrivacyString: String? = null
    var gppSections: IntArray? = null
    var gppString: String? = null

    override fun onSharedPreferenceChanged(sharedPreferences: SharedPreferences, key: String?) {
        // A null key means the preferences were cleared. The TCF, US privacy and GPP values are
        // reset.
        if (key == null) {
            tcString = null
            cmpSdkId = 0
            cmpSdkVersion = 0
            policyVersion = 0
            gdprApplies = null
            purposeConsents = null

            usPrivacyString = null
            gppString = null
            gppSections = null
            return
        }

        // Keys without the IAB prefix are dropped before any lookup.
        if (key.startsWith("IAB") == false) return
        when (key) {
            "IABTCF_TCString" -> {
                tcString = sharedPreferences.getString(key, null)
                logDebug(key, tcString)
            }
            "IABTCF_CmpSdkID" -> {
                cmpSdkId = sharedPreferences.getInt(key, 0)
                logDebug(key, cmpSdkId)
            }
            "IABTCF_CmpSdkVersion" -> {
                cmpSdkVersion = sharedPreferences.getInt(key, 0)
                logDebug(key, cmpSdkVersion)
            }
            "IABTCF_PolicyVersion" -> {
                policyVersion = sharedPreferences.getInt(key, 0)
                logDebug(key, policyVersion)
            }
            "IABTCF_gdprApplies" -> {
                // The -1 default separates a missing key from a stored value. A negative value
                // gives null, 1 gives true, and any other non-negative value, such as 0, gives
                // false.
                val value = sharedPreferences.getInt(key, -1)
                gdprApplies = if (value < 0) null else value == 1
                logDebug(key, gdprApplies)
            }
            "IABTCF_PurposeConsents" -> {
                purposeConsents = sharedPreferences.getString(key, null)
                logDebug(key, purposeConsents)
            }
            "IABUSPrivacy_String" -> {
                usPrivacyString = sharedPreferences.getString(key, null)
                logDebug(key, usPrivacyString)
            }
            "IABGPP_GppSID" -> parseGppSections(sharedPreferences)
            "IABGPP_HDR_GppString" -> {
                gppString = sharedPreferences.getString(key, null)
                logDebug(key, gppString)
            }
            else -> return
        }
    }

    /**
     * Splits on underscores and silently drops parts that are not integers. For example, "2_x_7"
     * becomes [2, 7], an empty string becomes an empty array, and a missing key sets null.
     */
    fun parseGppSections(pref: SharedPreferences) {
        val value = pref.getString("IABGPP_GppSID", null) ?: run {
            gppSections = null
            return
        }
        logDebug("IABGPP_GppSID", value)
        gppSections = value.split("_").mapNotNull { it.toIntOrNull() }.toIntArray()
    }

    /**
     * Logs only in debug mode, under the gdprState unit rather than this listener.
     */
    fun logDebug(key: String, value: Any?) {
        if (SdkService.isDebugMode()) {
            DebugUnitLogger.log(SdkService.gdprState, "(D) $key: $value", Log.VERBOSE)
        }
    }

    companion object {
        @JvmStatic
        fun getPlatformName(id: Int): String {
            return when (id) {
                300 -> "Google UMP"
                2 -> "SFBX"
                123 -> "Iubenda"
                31 -> "Consentmanager"
                28 -> "Onetrust / Cookiepro"
                303 -> "Impala"
                7 -> "Didomi"
                309 -> "Kleinanzeigen"
                397 -> "Autoscout24"
                90 -> "Commanders Act"
                76 -> "Sibbo"
                171 -> "Viber Media"
                21 -> "Traffective"
                6 -> "Sourcepoint Dialogue"
                318 -> "Seven.One Entertainment"
                35 -> "BurdaForward GmbH"
                3 -> "Liveramp"
                10 -> "Quantcast Choices"
                5 -> "Usercentrics"
                306 -> "mobile.de"
                348 -> "Outfit7"
                else -> "Unknown Id: $id"
            }
        }
    }
}
