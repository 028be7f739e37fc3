package com.velvovik.mediation.core

/**
 * All the data and settings that are specific to the specific ad format.
 */
interface MediationParameters {

    /**
     * This is the ad unit label, the combination format and ad unit.
     */
    val unitLabel: String

    /**
     * Get a combined list of all the keys in that container.
     *
     * @return the set of all the keys in this container.
     */
    fun getParameterKeys(): Set<String>


    /**
     * Returns the raw stored object, which may be of any type set through setParameter.
     */
    fun getParameter(key: String): Any?

    fun getStrParameter(key: String): String?

    fun getIntParameter(key: String, fallback: Int): Int

    /**
     * The fallback is returned when the key is missing. The interface does not define what happens
     * when the stored value is not a number.
     */
    fun getLongParameter(key: String, fallback: Long): Long


    /**
     * Add a new data element to the container.
     *
     * @param key parameter key
     * @param value adding object. May be a string, number or other object
     */
    fun setParameter(key: String, value: Any?)
}
