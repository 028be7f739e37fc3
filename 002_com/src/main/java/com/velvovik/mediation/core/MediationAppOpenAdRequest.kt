package com.velvovik.mediation.core

/**
 * Contains information passed to the adapter for loading a App Open ad
 */
interface MediationAppOpenAdRequest : MediationScreenAdRequest
