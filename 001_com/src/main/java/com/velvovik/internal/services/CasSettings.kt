/*
 * Implements the AdsSettings contract by holding simple ad options locally and forwarding privacy
 * choices to AppServices.privacy. Setters clamp or validate their input and log the result through
 * debug; the consent setters accept only 0, 1 or 2 and persist accepted values with
 * PrivacySettings.putIntPref. Consent getters map the tri-state result of the privacy service to 0
 * for undefined and 1 or 2 otherwise, while the vendor and additional consent lookups read strings
 * from the default shared preferences. initServices lets remote settings override the trial ad
 * free interval.
 */
package com.velvovik.internal.services

import android.preference.PreferenceManager
import com.velvovik.internal.content.screen.FullscreenAd
import com.velvovik.internal.main.DeviceInfoProvider
import com.velvovik.internal.main.SettingsManager
import com.velvovik.internal.mediation.AdSourceRegistry
import com.velvovik.mediation.DebugUnit
import com.velvovik.mediation.debug
import com.cleversolutions.ads.AdsSettings

internal class CasSettings : AdsSettings, DeviceInfoProvider, DebugUnit {

    override val logTag: String
        get() = "AdsSettings"

    /**
     * Assignments after initialization are logged at level 6 and discarded, so IDs must be set
     * before the SDK starts.
     */
    override var testDeviceIDs: Set<String> = HashSet()
        set(value) {
            // Flag 2 marks that the SDK is already initialized
            if (AppServices.stateFlags and 2 == 2) {
                debug("Test device IDs cannot be applied after initialization!", 6)
                return
            }
            field = value
        }

    override var analyticsCollectionEnabled = false
    override var allowInterstitialAdsWhenVideoCostAreLower = true
    /**
     * Values below 5 become 0: 3 is stored as 0, while 10 stays 10.
     */
    override var bannerRefreshInterval = 30
        set(value) {
            field = if (value < 5) 0 else value
            debug("Banner refresh interval = $field", 3)
        }
    /**
     * Negative values are clamped to 0.
     */
    override var interstitialInterval = 0
        set(value) {
            field = if (value < 0) 0 else value
            debug("Interstitial interval = $field", 3)
        }
    /**
     * Negative values are clamped to 0.
     */
    override var trialAdFreeInterval = 0
        set(value) {
            field = if (value < 0) 0 else value
            debug("Trial Ad Free interval = $field", 3)
        }

    override fun restartInterstitialInterval() {
        debug("Restart Interstitial interval timer", 3)
        FullscreenAd.idCounter.set(System.currentTimeMillis())
    }

    /**
     * Maps hasConsent(33): null gives 0, true gives 1, false gives 2, matching the labels logged
     * by the setter.
     */
    override var userConsent: Int
        get() {
            return when (AppServices.privacy.hasConsent(33)) {
                null -> 0
                true -> 1
                false -> 2
            }
        }
        set(value) {
            debug(
                "GDPR User consent ${
                when (value) {
                    0 -> "undefined"
                    1 -> "accepted"
                    2 -> "denied"
                    else -> "$value (Invalid value ignored)"
                }}",
                3
            )
            // Out-of-range values are only logged; accepted ones update the live privacy state and
            // are persisted.
            if (value in 0..2) {
                AppServices.privacy.gdprConsent = value
                PrivacySettings.putIntPref("privacy_gdpr", value)
            }
        }

    override fun getVendorConsent(vendorId: Int): Int {
        val context = AppServices.contextHolder.application
        if (context == null) {
            AppServices.logger.debug(
                "Vendor Consent Status called when Application context is not ready yet",
                3
            )
            return 0
        }
        val value = PreferenceManager.getDefaultSharedPreferences(context)
            .getString("IABTCF_VendorConsents", null)
            ?: return 0
        // The string holds one character per vendor starting at ID 1, so vendor 3 reads index 2;
        // '1' gives 1, any other character or an ID outside the string gives 2, and a missing
        // string gives 0.
        return if (value.getOrNull(vendorId - 1)
        == '1'
        ) 1 else 2
    }

    override fun getAdditionalConsent(id: Int): Int {
        val context = AppServices.contextHolder.application
        if (context == null) {
            AppServices.logger.debug(
                "Additional Consent Status called when Application context is not ready yet",
                3
            )
            return 0
        }
        val value = PreferenceManager.getDefaultSharedPreferences(context)
            .getString("", null)
        // A missing context or value, a value shorter than 2 characters, or a split into anything
        // but 2 or 3 parts all give 0.
        if (value == null || value.length < 2) return 0

        val consentSet = value.split(*charArrayOf())
        if (consentSet.size != 2 && consentSet.size != 3) {
            AppServices.logger.debug(
                "IABTCF_AddtlConsent contains not supported value: $value",
                3
            )
            return 0
        }
        val standardCount = consentSet[0]

        // An ID listed in the second part gives 1 whatever the part count.
        if (consentSet[1].split(*charArrayOf()).contains(id.toString())) {
            return 1
        }
        // With two parts and a first part of "1", an unlisted ID gives 2.
        if (consentSet.size == 2 && standardCount == "1") return 2

        // With three parts, a first part of "2" and the ID listed in the third part give 2; every
        // other case falls through to 0.
        if (consentSet.size == 3) {
            if (standardCount == "2"
                && consentSet[2].startsWith("")
                && consentSet[2].split(*charArrayOf()).contains(id.toString())
            ) return 2
        }

        return 0
    }

    /**
     * Maps isOptOutSaleUS(): null gives 0, true (opted out) gives 1, false gives 2, as the
     * setter's labels show.
     */
    override var ccpaStatus: Int
        get() {
            return when (AppServices.privacy.isOptOutSaleUS()) {
                null -> 0
                true -> 1
                false -> 2
            }
        }
        set(value) {
            debug(
                "CCPA User opt ${
                when (value) {
                    0 -> "undefined"
                    1 -> "OUT sale"
                    2 -> "IN sale"
                    else -> "$value (Invalid value ignored)"
                }}",
                3
            )
            if (value in 0..2) {
                AppServices.privacy.ccpaConsent = value
                PrivacySettings.putIntPref("privacy_ccpa", value)
            }
        }

    /**
     * Returned straight from privacy.coppaState with no remapping; the setter stores only 0 to 2.
     */
    override var taggedAudience: Int
        get() {
            return AppServices.privacy.coppaState
        }
        set(value) {
            debug(
                "Tagged Audience = ${
                when (value) {
                    0 -> "Undefined"
                    1 -> "Children"
                    2 -> "NOT Children"
                    else -> "$value (Invalid value ignored)"
                }}",
                3
            )
            if (value in 0..2) {
                AppServices.privacy.coppaState = value
                PrivacySettings.putIntPref("privacy_coppa", value)
            }
        }

    override var debugMode: Boolean
        get() {
            // Debug counts as on whenever the log level is below 4.
            return AppServices.logLevel < 4
        }
        set(enabled) {
            // Bit 0x10 of stateFlags forces level 0, so turning debug off then still leaves
            // verbose logs on, though the getter reports true.
            AppServices.logLevel = if (enabled || AppServices.stateFlags and 0x10 == 0x10) 0 else 4
            debug("Debug Verbose logs = $enabled", 3)
        }

    override var mutedAdSounds = false
        set(value) {
            // Equal assignments are ignored, so AdSourceRegistry is told only about changes.
            if (field != value) {
                field = value
                AdSourceRegistry.setMuteAdSounds(value)
                debug("Mute = $value", 3)
            }
        }

    /**
     * Stored without validation; 5 is logged as manual, any other value as an auto cache mode.
     */
    override var loadingMode = 2
        set(value) {
            field = value
            debug("Loading mode = ${if (value == 5) "Manual" else "Auto cache $value"}", 3)
        }

    override fun initServices(services: SettingsManager) {
        // Missing JSON or a trialAdFreeSec below 0 leaves the current interval; 0 and above go
        // through the clamping setter.
        val config = services.settings.json ?: return
        val newIntervalSeconds = config.optInt("trialAdFreeSec", -1)
        if (newIntervalSeconds <= -1) return
        trialAdFreeInterval = newIntervalSeconds
        debug("[Remote Settings] Trial Ad Free interval changed to $newIntervalSeconds sec", 3)
    }
}
