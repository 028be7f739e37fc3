/*
 * Holds the user's privacy state (GDPR consent, CCPA opt-out, COPPA state and a policy word from
 * the server) and answers mediation adapters' privacy queries from it. initServices merges server
 * bit flags and the policy into the fields. setGdprConsent records a user choice, saves it to
 * shared preferences and pushes the change to every initialized adapter. The query methods combine
 * these fields with AppServices.consentData. The policy words "none", "force", "nolaws", "ccpa"
 * and "gdpr" override or switch on parts of that logic.
 */
package com.velvovik.internal.services

import android.content.Context
import android.util.Log
import com.velvovik.internal.ErrorLogger
import com.velvovik.internal.main.DeviceInfoProvider
import com.velvovik.internal.main.SettingsManager
import com.velvovik.internal.mediation.AdSource
import com.velvovik.internal.mediation.AdSourceRegistry
import com.velvovik.mediation.MediationPrivacy
import com.velvovik.mediation.MediationUserPrivacy
import com.velvovik.mediation.debug

internal class PrivacySettings : MediationUserPrivacy, MediationPrivacy, DeviceInfoProvider {

    /**
     * Starts at -1, and setGdprConsent only ever writes 1 or 2. hasConsent treats any other value
     * as unknown and returns null for it.
     */
    @JvmField
    var gdprConsent = -1 // 1 - True, 2 - False

    /**
     * isOptOutSaleUS reads 1 as opted out of sale and 2 as not opted out. setGdprConsent sets it
     * to the opposite of the GDPR answer.
     */
    @JvmField
    var ccpaConsent = -1

    @JvmField
    var privacyPolicy: String? = null

    /**
     * 0 means unknown, 1 means child-directed and 2 means not child-directed. initServices only
     * fills it while it is still 0.
     */
    @JvmField
    var coppaState = 0

    override fun initServices(services: SettingsManager) {
        val string = services.settings.json?.opt("privacy")?.toString()
        if (string != null) {
            debug(AppServices.logger, "Server apply privacy policy: $string", Log.DEBUG)
            privacyPolicy = string
        }
        // A privacyPref of 5 sets bits 1 and 4 but not 2 or 8. That gives coppaState 2 and, if
        // ccpaConsent is still 0, ccpaConsent 2. A value of 3 gives coppaState 1.
        val ccpaServerValue = services.settings.json?.optInt("privacyPref", 0) ?: 0
        // Bit 1: COPPA defined by server, bit 2: its value
        if (coppaState == 0 && (ccpaServerValue and 1) == 1) {
            coppaState = if ((ccpaServerValue and 2) == 2) {
                1
            } else {
                2
            }
        }
        // Bit 4: CCPA defined by server, bit 8: its value
        if (ccpaConsent == 0 && (ccpaServerValue and 4) == 4) {
            ccpaConsent = if ((ccpaServerValue and 8) == 8) {
                1
            } else {
                2
            }
        }
    }

    fun setGdprConsent(value: Int): Int {
        // Values outside 1..4 come back unchanged and no adapter is notified. Values 3 and 4
        // notify adapters without changing any state.
        if (value > 4 || value <= 0) return value

        if (value == 1 || value == 2) {
            gdprConsent = value
            // Consent 2 (refused) turns into a CCPA opt-out of 1, and consent 1 turns into 2.
            ccpaConsent = if (value == 2) 1 else 2
            // Without a context the new values stay in memory only.
            val context = AppServices.contextService.contextOrNull
            if (context != null) {
                try {
                    val editor = context.getSharedPreferences(
                        "com.cleversolutions.ads.file",
                        Context.MODE_PRIVATE
                    ).edit()
                    val gdpr = gdprConsent
                    if (gdpr == 0) {
                        editor.remove("privacy_gdpr")
                    } else {
                        editor.putInt("privacy_gdpr", gdpr)
                    }

                    val ccpa = ccpaConsent
                    if (ccpa == 0) {
                        editor.remove("privacy_ccpa")
                    } else {
                        editor.putInt("privacy_ccpa", ccpa)
                    }
                    editor.apply()
                } catch (e: AssertionError) {
                    throw e
                } catch (e: Throwable) {
                    ErrorLogger.log(e, StringBuilder("Edit CAS Prefs failed "), AppServices, Log.ERROR)
                }
            }
        }
        // Notify initialized adapters about the new privacy state
        for (source in AdSource.sourceList) {
            val adapter = source?.adapter ?: continue
            try {
                if (adapter.isInitialized()) {
                    adapter.onUserPrivacyChanged(this)
                }
            } catch (e: Throwable) {
                debug(adapter, "Update user privacy failed " + Log.getStackTraceString(e), Log.WARN)
            }
        }
        // setGdprConsent(1) stores 1, sets ccpaConsent to 2 and returns 3. setGdprConsent(4)
        // returns 4.
        return if (value == 4) 4 else 3
    }

    override fun isAppliesGDPR(): Boolean {
        // A gdprApplies value from the consent data wins. Only when it is null does the "gdpr"
        // policy decide.
        return AppServices.consentData.gdprApplies ?: (privacyPolicy == "gdpr")
    }

    /**
     * Policy words are checked first, then a child-directed app gets null. Next comes the first
     * character of the purpose-consent string. Only when that character is missing or neither '1'
     * nor '0' does the stored gdprConsent decide.
     */
    override fun hasConsent(purposeId: Int): Boolean? {
        return when (privacyPolicy) {
            "none" -> return null // Disable IAB
            "force" -> return true // Force send Personalised Ad
            "nolaws" -> return true // Act like no US law
            else -> when (coppaState) {
                // IAB disabled if Children is Application audience.
                1 -> null

                else -> {
                    // Check GDPR privacy state
                    return when (AppServices.consentData.purposeConsents?.getOrNull(0)) {
                        '1' -> true
                        '0' -> false
                        else -> null
                    } ?: when (gdprConsent) {
                        1 -> true
                        2 -> false
                        else -> null
                    }
                }
            }
        }
    }

    override fun hasConsentGDPR(net: String): Boolean? {
        // Unknown network names fall back to the default source's id.
        val adapter = AdSourceRegistry.getAdapterByName(net) ?: AdSource.defaultSource
        return hasConsent(adapter.id)
    }

    override fun isAppliesUSPrivacy(): Boolean {
        // US privacy applies under the "ccpa" policy or whenever the consent data carries an
        // opt-out value.
        return privacyPolicy == "ccpa" || AppServices.consentData.optOutSale() != null
    }

    override fun isAppliesCCPA(): Boolean {
        return isAppliesUSPrivacy()
    }

    /**
     * When US privacy applies, a stored opt-out or a child-directed app forces true; otherwise the
     * consent-data value is used. Outside that case, ccpaConsent 2 still yields false and
     * everything else yields null, so ccpaConsent 1 on its own returns null.
     */
    override fun isOptOutSaleUS(): Boolean? {
        if (privacyPolicy == "nolaws") return false // Act like no US law
        val optOutSale = AppServices.consentData.optOutSale()
        if (optOutSale != null || privacyPolicy == "ccpa") {
            if (ccpaConsent == 1 || coppaState == 1) return true
            if (optOutSale != null) return optOutSale
        }
        return if (ccpaConsent == 2) false else null
    }

    override fun isOutSaleCCPA(net: String): Boolean? {
        return isOptOutSaleUS()
    }

    override fun isAppliesCOPPA(): Boolean? {
        // The "nolaws" policy reports COPPA as not applying, even when coppaState is 1.
        if (privacyPolicy == "nolaws") return false
        return when (coppaState) {
            1 -> true
            2 -> false
            else -> null
        }
    }

    fun isChildDirected(): Boolean {
        return coppaState == 1 && privacyPolicy != "nolaws"
    }

    fun isUnderAge(): Boolean = isChildDirected()

    val coppaStatus: Int
        get() = coppaState

    override fun isAppliesCOPPA(net: String): Boolean? {
        return isAppliesCOPPA()
    }

    override fun getConsentString(): String? {
        return AppServices.consentData.tcString
    }

    override fun getConsentString(net: String): String? {
        return AppServices.consentData.tcString
    }

    override fun getUSPrivacyString(): String {
        // A US privacy string from the consent data is returned as is. Only when there is none is
        // a fixed string picked by the result of isOptOutSaleUS.
        return AppServices.consentData.usPrivacyString ?: when (isOptOutSaleUS()) {
            true -> "1YY-"
            false -> "1YN-"
            else -> "1---" // No privacy string.
        }
    }

    override fun getUSPrivacy(net: String): String {
        return getUSPrivacyString()
    }

    companion object {

        @JvmStatic
        fun putIntPref(key: String, value: Int) {
            // Without a context the value is dropped. It goes to the same preferences file that
            // setGdprConsent writes.
            val context = AppServices.contextService.contextOrNull ?: return
            try {
                val editor = context.getSharedPreferences(
                    "com.cleversolutions.ads.file",
                    Context.MODE_PRIVATE
                ).edit()
                editor.putInt(key, value)
                editor.apply()
            } catch (e: AssertionError) {
                throw e
            } catch (e: Throwable) {
                ErrorLogger.log(e, StringBuilder("Edit CAS Prefs failed "), AppServices, Log.ERROR)
            }
        }
    }
}
