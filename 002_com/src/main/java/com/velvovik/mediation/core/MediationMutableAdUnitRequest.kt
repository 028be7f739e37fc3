package com.velvovik.mediation.core

import com.velvovik.mediation.api.MediationAdLoadCallback
import com.velvovik.mediation.api.MediationAdSignalCallback
import com.cleversolutions.ads.AdSize

/**
 * Mutable Information from Mediation framework about ad request
 * for a specific for specific Ad unit.
 *
 * Only update information that matches new Request from framework.
 *
 * Parameters of [timestamp], [uiContext] will not be updated.
 *
 */
interface MediationMutableAdUnitRequest : MediationAdUnitRequest {
    /**
     * These fields can be rewritten between requests. Timestamp and uiContext keep the values from
     * when the request was created.
     */
    override var unitId: String
    override var bidResponse: String?
    override var floor: Double

    /**
     * The source id can be reassigned, so the same request can be routed to another source.
     */
    fun setSourceId(sourceId: Int)

    fun setAdSize(value: AdSize)

    var adChoicesPlacement: Int

    fun setVideoMuted(value: Boolean)

    /**
     * Collect bidding signals from Network.
     *
     * This method is required for Real Time Bidding Demand-Side Platform (DSP).
     * However, calling this method alone will not mark the request as participating in RTB.
     *
     * Each requested format type will use the instanced impression object
     * for bidding request
     *
     * @param callback required for notifying the result of a bid request.
     */
    fun initAndCollectSignals(callback: MediationAdSignalCallback)

    /**
     * The method is identical to [initAndCollectSignals]
     * but will be used without automatic initialization.
     * In other words - the SDK must be initialized before use.
     */
    fun collectSignals(callback: MediationAdSignalCallback)

    /**
     * Start download creative content data by asynchronous way and
     * notifies whether the ad is fully loaded using the data loaded result.
     *
     * This method is required for Real Time Bidding Demand-Side Platform (DSP).
     * However, calling this method alone will not mark the request as participating in RTB.
     *
     * @param callback required for notifying the result of a bid response.
     */
    fun initAndLoadAd(callback: MediationAdLoadCallback)

    /**
     * The method is identical to [initAndLoadAd]
     * but will be used without automatic initialization.
     */
    fun loadAd(callback: MediationAdLoadCallback)
}
