package com.velvovik.mediation.core

/**
 * Base class of a single instance ad that is also its own loader.
 *
 * The SDK clears the expired state each time loading of the instance begins.
 */
abstract class MediationSingleAdBase : MediationAdBase(), MediationSingleAd, MediationAdLoader
