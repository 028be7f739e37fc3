package com.velvovik.mediation.core

/**
 * Contains information passed to the adapter for loading a Interstitial ad
 */
interface MediationInterstitialAdRequest : MediationScreenAdRequest
