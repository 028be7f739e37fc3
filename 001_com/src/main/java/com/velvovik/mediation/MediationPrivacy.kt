package com.velvovik.mediation

/**
 * Legacy privacy state per network, used by adapters derived from [MediationAdapter].
 */
interface MediationPrivacy {

    /**
     * Consent of the user for the network [net], or `null` if not collected yet.
     */
    fun hasConsentGDPR(net: String): Boolean?

    /**
     * `true` if the CCPA applies to the user.
     */
    fun isAppliesCCPA(): Boolean

    /**
     * `true` if the user opted out of sale of personal information, or `null` if unknown.
     */
    fun isOutSaleCCPA(net: String): Boolean?

    /**
     * `true` if the audience is marked as children, or `null` if unknown.
     */
    fun isAppliesCOPPA(net: String): Boolean?

    /**
     * Consent string of the Consent Management Provider, if any.
     */
    fun getConsentString(net: String): String?

    /**
     * US Privacy string.
     */
    fun getUSPrivacy(net: String): String
}
