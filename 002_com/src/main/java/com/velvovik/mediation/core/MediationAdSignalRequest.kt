package com.velvovik.mediation.core

/**
 * Contains information passed to the adapter for collect the bidding response data.
 *
 * Upon successful loading of the bidding response data,
 * notify SDK by calling the method [onSuccess] with bidding response data
 */
interface MediationAdSignalRequest : MediationAdUnitRequest {

    /**
     * Let the SDK know that signals has been successfully collected.
     *
     * @param signalsData signals data to send server for bidding.
     */
    fun onSuccess(signalsData: String)
}
