package com.velvovik.mediation

/**
 * Ad Network exception for when an ID is missing from the Network settings.
 */
@Deprecated("Use new MediationAd implementation")
class NotFoundIDException(key: String) :
    Exception("ID not found with key $key") {

    /**
     * Prints only the message, dropping the class name that Throwable.toString normally adds.
     */
    override fun toString(): String {
        return message ?: ""
    }
}
