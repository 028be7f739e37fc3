package com.cleversolutions.ads

/**
 * Listener for the end of the [MediationManager] initialization.
 */
fun interface InitializationListener {
    /**
     * Called once the initialization has finished, with or without an error.
     *
     * @param config Result of the initialization.
     */
    fun onCASInitialized(config: InitialConfiguration)
}
