package com.velvovik.mediation.core

/**
 * Contains information passed to the adapter for initialization.
 *
 * On successful or unsuccessful loading, notify SDK of these events by calling the method
 * [onSuccess] and [MediationAdRequest.onFailure]
 *
 * on requests of adapter - [MediationAdapterBase.initAds]
 */
interface MediationInitAdRequest : MediationAdRequest {
    /**
     * Get the Network Client Id or Ads Account Id,
     * if it is possible to get it from the setting.
     *
     * attention will always return the Network Client Id (not the Application ID)
     */
    val appID: String

    /**
     * Get Network Client Id or call onFailure if not provided.
     */
    fun requireAppID(): String?


    /**
     * Get all current MediationConfiguration from mediation.
     * List contains all possible config for any adapters that have initialized
     */
    val configurations: Iterable<MediationParameters>

    /**
     * Set this flag to `true` to indicate and enable logs for Mediation.
     */
    val isDebugLogsEnabled: Boolean

    /**
     * Notify SDK that the initialization completed successfully.
     */
    fun onSuccess()
}
