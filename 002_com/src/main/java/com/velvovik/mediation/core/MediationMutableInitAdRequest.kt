package com.velvovik.mediation.core

/**
 * A new object is created during the re-initialization of the SDK, use the new instance
 */
interface MediationMutableInitAdRequest : MediationInitAdRequest {
    /**
     * Get the Network Client Id or Ads Account Id,
     * if it is possible to get it from the setting.
     *
     * attention will always return the Network Client Id (not the Application ID)
     */
    override var appID: String

    /**
     * Migrate the Adapter to use the Mediation API
     * by redirecting CallBacks and Ad data to the AdAdapter.
     */
    fun migrate(sourceId: Int)

    /**
     * Initialize the Mediation with all received configurations
     */
    fun initialize()
}
