/*
 * Mirrors the IAB TCF, US Privacy and GPP values that a consent management platform stores in the
 * default shared preferences, and derives one consent signal from them. restore runs first: it
 * loads the values once and registers this object as a change listener, after which
 * onSharedPreferenceChanged updates each field key by key. getGdprConsent reads the GPP string
 * section by section through readGppConsent and decodeBits. It caches the first answer in
 * cachedGdprConsent and otherwise falls back to the US Privacy string. A change to either GPP key
 * clears the cache so the next read parses again.
 */
package com.velvovik.internal.consent

import android.content.Context
import android.content.SharedPreferences
import android.preference.PreferenceManager
import android.util.Base64
import android.util.Log
import com.velvovik.internal.services.AppServices
import com.velvovik.mediation.debug

internal class ConsentData : SharedPreferences.OnSharedPreferenceChangeListener {
    @JvmField
    var tcString: String? = null
    @JvmField
    var purposeConsents: String? = null
    @JvmField
    var usPrivacyString: String? = null
    @JvmField
    var purposeLegitimateInterests: String? = null
    @JvmField
    var policyVersion = 0
    @JvmField
    var cmpSdkVersion = 0
    @JvmField
    var cmpSdkId = 0
    /**
     * Null when the key is absent or stored negative; otherwise true only for 1.
     */
    @JvmField
    var gdprApplies: Boolean? = null

    /** GPP Consent String (IABGPP_HDR_GppString). null until first update. */
    @JvmField
    var gppString: String? = null

    /** GPP Applicable Section IDs (IABGPP_GppSID), parsed from preferences. */
    @JvmField
    var gppSectionIds: IntArray? = null

    /** Cached result of [readGppConsent] — cleared when gppString changes. */
    @JvmField
    var cachedGdprConsent: Boolean? = null

    override fun onSharedPreferenceChanged(sharedPreferences: SharedPreferences, key: String?) {
        // A null key means the preferences were cleared, so the mirrored TCF, US Privacy and GPP
        // values are reset.
        if (key == null) {
            tcString = null
            purposeConsents = null
            purposeLegitimateInterests = null
            policyVersion = 0
            cmpSdkVersion = 0
            cmpSdkId = 0
            usPrivacyString = null
            gdprApplies = null
            gppString = null
            gppSectionIds = null
            cachedGdprConsent = null
            return
        }
        // Keys without the IAB prefix are ignored, and IAB keys not listed below fall through with
        // no effect.
        if (!key.startsWith("IAB")) return
        when (key) {
            "IABTCF_PurposeConsents" -> {
                purposeConsents = sharedPreferences.getString(key, null)
                logDebug(key, purposeConsents)
            }

            "IABTCF_PurposeLegitimateInterests" -> {
                purposeLegitimateInterests = sharedPreferences.getString(key, null)
                logDebug(key, purposeLegitimateInterests)
            }

            "IABTCF_TCString" -> {
                tcString = sharedPreferences.getString(key, null)
                logDebug(key, tcString)
            }

            "IABTCF_CmpSdkID" -> {
                cmpSdkId = sharedPreferences.getInt(key, 0)
                logDebug(key, cmpSdkId)
            }

            "IABTCF_gdprApplies" -> {
                // A missing key reads as -1, so gdprApplies goes back to null; any stored value
                // other than 1, such as 0 or 2, counts as false.
                val value = sharedPreferences.getInt(key, -1)
                gdprApplies = if (value < 0) null else value == 1
                logDebug(key, gdprApplies)
            }

            "IABTCF_PolicyVersion" -> {
                policyVersion = sharedPreferences.getInt(key, 0)
                logDebug(key, policyVersion)
            }

            "IABTCF_CmpSdkVersion" -> {
                cmpSdkVersion = sharedPreferences.getInt(key, 0)
                logDebug(key, cmpSdkVersion)
            }

            "IABUSPrivacy_String" -> {
                usPrivacyString = sharedPreferences.getString(key, null)
                logDebug(key, usPrivacyString)
            }

            "IABGPP_GppSID" -> {
                loadGppSectionIds(sharedPreferences)
                // The section ids decide which GPP sections are read, so the cached answer is
                // dropped.
                cachedGdprConsent = null
            }

            "IABGPP_HDR_GppString" -> {
                gppString = sharedPreferences.getString(key, null)
                cachedGdprConsent = null
                logDebug(key, gppString)
            }
        }
    }

    /**
     * Reads the stored IAB values from the default preferences, where a CMP writes them, and
     * listens there for later changes.
     */
    @Suppress("DEPRECATION")
    fun restore(context: Context) {
        val prefs = PreferenceManager.getDefaultSharedPreferences(context)
        tcString = prefs.getString("IABTCF_TCString", null)
        purposeConsents = prefs.getString("IABTCF_PurposeConsents", null)
        purposeLegitimateInterests = prefs.getString("IABTCF_PurposeLegitimateInterests", null)
        cmpSdkId = prefs.getInt("IABTCF_CmpSdkID", 0)
        cmpSdkVersion = prefs.getInt("IABTCF_CmpSdkVersion", 0)
        policyVersion = prefs.getInt("IABTCF_PolicyVersion", 0)
        val applies = prefs.getInt("IABTCF_gdprApplies", -1)
        gdprApplies = if (applies < 0) null else applies == 1
        usPrivacyString = prefs.getString("IABUSPrivacy_String", null)
        gppString = prefs.getString("IABGPP_HDR_GppString", null)
        // The cache is cleared before the ids load, so the next getGdprConsent parses the restored
        // GPP string.
        cachedGdprConsent = null
        loadGppSectionIds(prefs)
        // Registering after the reads means only changes made from here on update the fields
        // through the listener.
        prefs.registerOnSharedPreferenceChangeListener(this)
    }

    /** The US opt-out of sale signal: true for opted out, false for not, null when unknown. */
    fun optOutSale(): Boolean? = getGdprConsent()

    /**
     * Consent from the GPP string, falling back to the IAB US Privacy string.
     * Returns null when no consent signal was found.
     */
    fun getGdprConsent(): Boolean? {
        // A cached result skips parsing. A null from readGppConsent is not cached, so the GPP
        // string is parsed again on each call until some section gives a signal.
        var eu = cachedGdprConsent ?: readGppConsent()
        if (eu == null) {
            // The fallback reads the character at index 2 of the US Privacy string: 'Y' gives true
            // and 'N' false. Any other character, a shorter string or a missing string gives null.
            eu = when (usPrivacyString?.getOrNull(2)) {
                'Y' -> true
                'N' -> false
                else -> null
            }
        }
        return eu
    }

    /**
     * Reads the consent signal from the applicable sections of the GPP string.
     * Returns null when no section gave a signal.
     */
    private fun readGppConsent(): Boolean? {
        val gpp = gppString ?: return null
        val sectionIds = gppSectionIds ?: return null
        // A string without this prefix yields null before any splitting.
        if (!gpp.startsWith("DB")) return null
        val sections = gpp.split("~")
        // The first part is the header, sections follow in the order of their ids.
        var sectionIndex = 0
        // Ids are paired with parts by position: the first id reads part 1, the second part 2. A
        // missing part skips its id but still uses up the position, and the first non-null decode
        // is cached and returned. Example: ids [7, 8] with parts header~A~B read A for 7 and B for
        // 8.
        for (id in sectionIds) {
            val section = sections.getOrNull(++sectionIndex) ?: continue
            val result = decodeBits(id, section)
            if (result != null) {
                cachedGdprConsent = result
                return result
            }
        }
        return null
    }

    private fun decodeBits(id: Int, section: String): Boolean? {
        var index: Int
        when (id) {
            // Each id picks the bit index checked below; any id not listed gives null without
            // decoding.
            8, 9, 10, 12, 13, 14, 15, 16, 17, 19, 20, 21, 22, 23 -> {
                index = 12
            }

            11, 18 -> {
                index = 14
            }

            7 -> {
                index = 18
            }

            else -> return null
        }

        // Sections use the URL-safe Base64 alphabet, so '-' and '_' are mapped back to '+' and '/'
        // before decoding; a decode failure yields null.
        val bytes = try {
            Base64.decode(
                section.replace('-', '+').replace('_', '/'),
                Base64.NO_WRAP
            )
        } catch (e: Exception) {
            return null
        }

        // A set bit at the index means an opt-out, a set bit right after it means consent.
        var byteIndex = index / 8
        var bitMask = 7 - index % 8
        if (byteIndex < bytes.size && bytes[byteIndex].toInt() shr bitMask and 0b1 == 1) {
            return false
        }
        index++
        byteIndex = index / 8
        bitMask = 7 - index % 8
        if (byteIndex < bytes.size && bytes[byteIndex].toInt() shr bitMask and 0b1 == 1) {
            return true
        }
        return null
    }

    /**
     * A missing key clears the ids. Otherwise the value is split on '_' and non-numeric parts are
     * dropped, so "7_8_x" gives [7, 8], and an empty string gives an empty array, which makes
     * readGppConsent return null.
     */
    fun loadGppSectionIds(prefs: SharedPreferences) {
        val value = prefs.getString("IABGPP_GppSID", null)
        gppSectionIds = if (value == null) null else {
            logDebug("IABGPP_GppSID", value)
            value.split('_').mapNotNull { it.toIntOrNull() }.toIntArray()
        }
    }

    internal companion object {

        @JvmStatic
        fun getCmpName(id: Int) = when (id) {
            2 -> "SFBX"
            3 -> "Liveramp"
            5 -> "Usercentrics"
            6 -> "Sourcepoint Dialogue"
            7 -> "Didomi"
            10 -> "Quantcast Choices"
            21 -> "Traffective"
            28 -> "Onetrust / Cookiepro"
            31 -> "Consentmanager"
            35 -> "BurdaForward GmbH"
            76 -> "Sibbo"
            90 -> "Commanders Act"
            123 -> "Iubenda"
            171 -> "Viber Media"
            300 -> "Google UMP"
            303 -> "Impala"
            306 -> "mobile.de"
            309 -> "Kleinanzeigen"
            318 -> "Seven.One Entertainment"
            348 -> "Outfit7"
            397 -> "Autoscout24"
            else -> "Unknown Id: $id"
        }

        @JvmStatic
        fun describe(id: Int) = getCmpName(id)

        @JvmStatic
        fun logDebug(key: String, value: Any?) {
            if (AppServices.isDeveloperMode()) {
                AppServices.consentController.debug("(D) $key: $value", Log.VERBOSE)
            }
        }
    }
}
