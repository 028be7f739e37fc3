package com.cleversolutions.ads

/**
 * Initial configuration result of manager.
 */
class InitialConfiguration(
    /** Error text from SDK. Can be null. */
    val error: String?,
    /** Initialized MediationManager instance */
    val manager: MediationManager,
    /** The country code of the current user */
    val countryCode: String?,
    /** Needed to display a CMP (Consent Management Platform), like for the GDPR UMP */
    val isConsentRequired: Boolean,
    /** The current status of consent. */
    @ConsentFlow.Status
    val consentFlowStatus: Int
)
