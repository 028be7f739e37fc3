package com.velvovik.mediation

/**
 * Exception for a required ID that was not found.
 *
 * @param key Key that was not found.
 */
@Deprecated("Use new MediationAd implementation")
class NotFoundIDException(key: String) : Exception("ID not found with key $key") {
    /**
     * Returns the message alone, without the exception class name.
     */
    override fun toString(): String {
        return message ?: ""
    }
}
