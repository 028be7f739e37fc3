/*
 * Holds the SDK-wide ad settings (banner refresh, interstitial interval, loading mode, mute, trial
 * ad-free period) and the privacy flags. The privacy setters log a readable label for every value
 * but only store values 0 to 2, writing them to SdkService.privacyStore and persisting them with
 * ConsentState.save. Their getters read back from that store, and the CCPA and GDPR getters clamp
 * negative stored values to 0. The vendor and additional consent lookups read IAB strings from the
 * default shared preferences and answer 0 when the application context or the string is missing.
 * As a ConfigListener, onRemoteSettings can override the trial ad-free interval from remote
 * config.
 */
package com.velvovik.internal.services

import android.preference.PreferenceManager
import android.util.Log

import com.velvovik.internal.content.screen.ScreenAdController
import com.velvovik.internal.main.ConfigListener
import com.velvovik.internal.main.ServiceContainer
import com.velvovik.internal.mediation.AdNetworkInfo
import com.velvovik.internal.mediation.MediationNetwork
import com.velvovik.mediation.DebugUnit
import com.velvovik.mediation.DebugUnitLogger
import com.cleversolutions.ads.AdsSettings

internal class AdsSettingsService : AdsSettings, ConfigListener, DebugUnit {

    override val logTag: String = "AdsSettings"

    /**
     * Defaults to 30 seconds; the setter turns any request under 5 into 0.
     */
    var bannerRefreshSeconds = 30

    /**
     * Defaults to 0, and the setter clamps negative input to 0.
     */
    var interstitialIntervalSeconds = 0

    var allowInterstitialWhenVideoLower = true

    /**
     * Any Int is stored unvalidated; the setter only logs 5 as "Manual" and every other value as
     * an auto-cache level.
     */
    override var loadingMode = 2
        set(value) {
            field = value
            DebugUnitLogger.log(
                this, "Loading mode = " +
                        if (value == 5) "Manual"
                        else "Auto cache $value",
                Log.DEBUG
            )
        }

    /**
     * Derived from SdkService.logLevel rather than stored, so it reads true whenever the level is
     * below 4. Assigning false still sets level 0 when SdkService.isDebugMode() is true, so it can
     * read back as true.
     */
    override var debugMode: Boolean
        get() = SdkService.logLevel < 4
        set(value) {
            SdkService.logLevel = if (value || SdkService.isDebugMode()) 0
            else 4
            DebugUnitLogger.log(this, "Debug Verbose logs = $value", Log.DEBUG)
        }

    /**
     * Replaceable only while the 2 bit of SdkService.stateFlags is clear; once it is set,
     * assignments are logged as errors and dropped.
     */
    override var testDeviceIDs: Set<String> = HashSet()
        set(value) {
            if ((SdkService.stateFlags and 2) == 2) {
                DebugUnitLogger.log(this, "Test device IDs cannot be applied after initialization!", Log.ERROR)
            } else {
                field = value
            }
        }

    override var taggedAudience: Int
        get() = SdkService.privacyStore.taggedAudience
        set(value) {
            DebugUnitLogger.log(
                this, "Tagged Audience = " + when (value) {
                    1 -> "Children"
                    2 -> "NOT Children"
                    0 -> "Undefined"
                    else -> "$value (Invalid value ignored)"
                },
                Log.DEBUG
            )
            // Out-of-range values were already logged above but are neither stored nor persisted.
            if (value in 0..2) {
                SdkService.privacyStore.taggedAudience = value
                ConsentState.save("privacy_coppa", value)
            }
        }

    override var ccpaStatus: Int
        get() = SdkService.privacyStore.ccpaStatus.coerceAtLeast(0)
        set(value) {
            DebugUnitLogger.log(
                this, "CCPA User opt " + when (value) {
                    1 -> "OUT sale"
                    2 -> "IN sale"
                    0 -> "undefined"
                    else -> "$value (Invalid value ignored)"
                },
                Log.DEBUG
            )
            if (value in 0..2) {
                SdkService.privacyStore.ccpaStatus = value
                ConsentState.save("privacy_ccpa", value)
            }
        }

    override fun getUserConsent(): Int {
        return SdkService.privacyStore.userConsent.coerceAtLeast(0)
    }

    /**
     * Vendor IDs are 1-based positions in the consent string: vendorID 3 with "0110" reads index
     * 2, '1', and returns 1. An ID past the end, or vendorID 0 (index -1), makes getOrNull return
     * null and yields 2.
     */
    override fun getVendorConsent(vendorID: Int): Int {
        val app = SdkService.appContext.application
        if (app == null) {
            DebugUnitLogger.log(
                SdkService.gdprState,
                "Vendor Consent Status called when Application context is not ready yet",
                Log.DEBUG
            )
            return 0
        }
        val vc = PreferenceManager.getDefaultSharedPreferences(app)
            .getString("IABTCF_VendorConsents", null) ?: return 0
        return if (vc.getOrNull(vendorID - 1) == '1') 1 else 2
    }

    /**
     * Returns 0 when there is no application context, no stored value, a value under 2 characters,
     * or a split that gives neither 2 nor 3 parts. A provider found in the second part returns 1
     * before the head is checked.
     */
    override fun getAdditionalConsent(providerID: Int): Int {
        val app = SdkService.appContext.application
        if (app == null) {
            DebugUnitLogger.log(
                SdkService.gdprState,
                "Additional Consent Status called when Application context is not ready yet",
                Log.DEBUG
            )
            return 0
        }

        // Parts: version, consented provider ids and an optional further id list
        val ac = PreferenceManager.getDefaultSharedPreferences(app)
            .getString("", null) ?: return 0
        if (ac.length < 2) return 0

        val subString = ac.split(*charArrayOf())

        if (subString.size != 2 && subString.size != 3) {
            DebugUnitLogger.log(
                SdkService.gdprState,
                "IABTCF_AddtlConsent contains not supported value: $ac",
                Log.DEBUG
            )
            return 0
        }
        val head = subString[0]
        val consentList = subString[1].split(*charArrayOf())
        if (consentList.contains(providerID.toString())) {
            return 1
        }
        // With three parts, a provider listed in the third part gives 2 only when the head is "2";
        // any other head gives 0. With two parts, head "1" makes an unlisted provider 2.
        if (subString.size == 3) {
            val freeList = subString[2]
            if (head != "2" || subString.size != 3 || !freeList.startsWith("")) return 0

            if (freeList.split(*charArrayOf())
                    .contains(providerID.toString())
            ) {
                return 2
            }
        } else if (head == "1") {
            return 2
        }
        return 0
    }

    /**
     * Follows the same pattern as the other privacy setters: the label is always logged, but only
     * 0 to 2 is stored and persisted.
     */
    override fun setUserConsent(consent: Int) {
        val statusText = when (consent) {
            1 -> "accepted"
            2 -> "denied"
            0 -> "undefined"
            else -> "$consent (Invalid value ignored)"
        }
        DebugUnitLogger.log(this, "GDPR User consent $statusText", Log.DEBUG)
        if (consent in 0..2) {
            SdkService.privacyStore.userConsent = consent
            ConsentState.save("privacy_gdpr", consent)
        }
    }

    override fun getBannerRefreshInterval(): Int {
        return bannerRefreshSeconds
    }

    override fun setBannerRefreshInterval(seconds: Int) {
        // For example, 3 becomes 0 while 5 and above are kept as given.
        bannerRefreshSeconds = if (seconds < 5) {
            // Intervals below the 5 sec minimum become 0
            0
        } else {
            seconds
        }
        DebugUnitLogger.log(this, "Banner refresh interval = $bannerRefreshSeconds", Log.DEBUG)
    }

    override fun getInterstitialInterval(): Int {
        return interstitialIntervalSeconds
    }

    override fun setInterstitialInterval(seconds: Int) {
        interstitialIntervalSeconds = if (seconds < 0) 0 else seconds
        DebugUnitLogger.log(this, "Interstitial interval = $interstitialIntervalSeconds", Log.DEBUG)
    }

    override fun getAllowInterstitialAdsWhenVideoCostAreLower(): Boolean {
        return allowInterstitialWhenVideoLower
    }

    override fun setAllowInterstitialAdsWhenVideoCostAreLower(allow: Boolean) {
        allowInterstitialWhenVideoLower = allow
    }

    override fun restartInterstitialInterval() {
        DebugUnitLogger.log(this, "Restart Interstitial interval timer", Log.DEBUG)
        // Writes the current wall-clock milliseconds into the shared
        // ScreenAdController.loadCounter.
        ScreenAdController.loadCounter.set(System.currentTimeMillis())
    }

    override var trialAdFreeInterval = 0
        set(value) {
            // Negative values are clamped to 0; remote config updates pass through this setter
            // too.
            field = value.coerceAtLeast(0)
            DebugUnitLogger.log(this, "Trial Ad Free interval = $field", Log.DEBUG)
        }

    override var mutedAdSounds: Boolean = false
        set(value) {
            // Acts only on an actual change, so repeating the same value neither calls
            // AdNetworkInfo.setMuted again nor logs.
            if (field != value) {
                field = value
                MediationNetwork.instance
                AdNetworkInfo.setMuted(value)
                DebugUnitLogger.log(this, "Mute = $value", Log.DEBUG)
            }
        }

    override var analyticsCollectionEnabled: Boolean = false

    override fun onRemoteSettings(services: ServiceContainer) {
        services.settings.remoteConfig?.let { remoteConfig ->
            remoteConfig.optInt("trialAdFreeSec", -1).let {
                // The -1 default means the key is absent and the current interval is kept; 0 is a
                // valid remote value and is applied.
                if (it > -1) {
                    trialAdFreeInterval = it
                    DebugUnitLogger.log(
                        this,
                        "[Remote Settings] Trial Ad Free interval changed to $it sec",
                        Log.DEBUG
                    )
                }
            }
        }
    }
}
