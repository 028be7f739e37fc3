package com.cleversolutions.ads

import android.app.Activity
import com.velvovik.sdk.base.CASEvent

/**
 * The Mediation Manager in CAS is a concept that acts as an intermediary between
 * the demand for ads and the supply, between the various advertisers and mediation services.
 */
interface MediationManager {

    /**
     * Returns the unique identifier of this Mediation Manager in CAS.
     */
    val managerID: String

    /**
     * Indicate whether the interstitial ad is loaded and ready to be displayed.
     */
    val isInterstitialReady: Boolean

    /**
     * Indicate whether the rewarded ad is loaded and ready to be displayed.
     */
    val isRewardedAdReady: Boolean

    /**
     * Indicate whether the full-screen ad that belongs to this Mediation Manager
     * is currently displayed on the screen.
     */
    val isFullscreenAdVisible: Boolean

    /**
     * Indicate whether this Mediation Manager is working in test mode.
     */
    val isDemoAdMode: Boolean

    /**
     * Load a new InterstitialAd. After the download is complete, the callback will be triggered.
     */
    fun loadInterstitial()

    /**
     * Load a new rewarded ad. After the load finished the callback will be triggered.
     */
    fun loadRewardedAd()

    /**
     * Show InterstitialAd if it was loaded.
     *
     * @param activity [Activity] context that used for displaying ad.
     * @param callback [AdCallback] for managing this display event.
     */
    fun showInterstitial(activity: Activity, callback: AdCallback?)

    /**
     * Show RewardedAd if it was loaded.
     *
     * @param activity [Activity] context that used for displaying ad.
     * @param callback [AdCallback] for managing this display event.
     */
    fun showRewardedAd(activity: Activity, callback: AdCallback?)

    /**
     * Enable or disable ad type loading in that Manager.
     *
     * @deprecated If you want more precise control over ad memory,
     * you should switch to using the new CAS classes for each format.
     */
    @Deprecated(
        "If you want more precise control over ad memory," +
                " you should switch to using the new CAS classes for each format."
    )
    /**
     * Takes effect on this manager as a whole; per-format CAS classes are the finer-grained
     * alternative named in the deprecation.
     */
    fun setEnabled(type: AdType, enabled: Boolean)

    /**
     * Check ad type loading is enabled in that Manager.
     *
     * @see setEnabled
     */
    fun isEnabled(type: AdType): Boolean

    /**
     * Enable detecting application return to foreground and show Ad.
     *
     * @param callback [AdCallback] for managing this display event.
     *
     * @deprecated Please migrate to new `CASAppOpen` or `CASInterstitial`
     * to enable this feature with the `isAutoshowEnabled` property.
     */
    @Deprecated(
        "Please migrate to new `CASAppOpen` or `CASInterstitial` " +
                "to enable this feature with the `isAutoshowEnabled` property."
    )
    /**
     * The callback is kept for the display that follows a return to foreground;
     * disableAppReturnAds stops that detection.
     */
    fun enableAppReturnAds(callback: AdCallback)

    /**
     * Disable detecting application return into foreground.
     *
     * @deprecated Please migrate to new `CASAppOpen` or `CASInterstitial`
     * to enable this feature with the `isAutoshowEnabled` property.
     */
    @Deprecated(
        "Please migrate to new `CASAppOpen` or `CASInterstitial` " +
                "to enable this feature with the `isAutoshowEnabled` property."
    )
    /**
     * Counterpart of enableAppReturnAds. To suppress only the next return while leaving detection
     * on, use skipNextAppReturnAds.
     */
    fun disableAppReturnAds()

    /**
     * The next time user return to foreground, there will be no intent to display ad.
     */
    fun skipNextAppReturnAds()

    /**
     * Event for managing the loading process of the ad that occurs in the background.
     *
     * @deprecated If you want to receive convenient ad loading callbacks,
     * you should switch to using the new CAS classes for each format.
     */
    @Deprecated(
        "If you want to receive convenient ad loading callbacks," +
                " you should switch to using the new CAS classes for each format."
    )
    /**
     * Reports background load progress for this manager's formats; subscribers receive
     * AdLoadCallback events rather than per-call results.
     */
    val onAdLoadEvent: CASEvent<AdLoadCallback>

    /**
     * Property that stores last ad content parameters.
     */
    var lastPageAdContent: LastPageAdContent?
}
