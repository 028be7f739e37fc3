package com.velvovik.mediation

/**
 * Brief interface for logging and debugging
 */
interface DebugUnit {

    /**
     * Preferable tag for custom Ad SDK logging.
     */
    val logTag: String
}
