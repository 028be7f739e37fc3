package com.velvovik.mediation

/**
 * Privacy state consulted by adapters. Nullable members mean the value is unknown or not yet
 * collected rather than false.
 */
interface MediationUserPrivacy {

    /**
     * A boolean value indicating whether GDPR applies to the user.
     */
    fun isAppliesGDPR(): Boolean

    /**
     * A boolean value indicating whether user in the region USA
     */
    fun isAppliesUSPrivacy(): Boolean

    /**
     * Return is Ad Audience has be marked with coppa flag
     */
    fun isAppliesCOPPA(): Boolean?

    /**
     * Return collected consent state for ad network if exist.
     * Return null if not collected yet.
     */
    fun hasConsent(sourceId: Int): Boolean?

    /**
     * Return the consent string if it is possible to receive from various Consent Management Providers (CMPs)
     */
    fun getConsentString(): String?

    /**
     * Return the US Privacy string.
     */
    fun getUSPrivacyString(): String

    /**
     * Return true if the "Do not sell or share my personal information" option is selected.
     * Otherwise, if this option is not shown or not selected - result null
     */
    fun isOptOutSaleUS(): Boolean?

}
