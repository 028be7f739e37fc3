package com.velvovik.mediation.core

/**
 * Contains information passed to the adapter for loading a Rewarded ad
 */
interface MediationRewardedAdRequest : MediationScreenAdRequest
