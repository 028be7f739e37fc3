/*
 * Keeps a lazily filled parameter map behind a single lock and exposes typed readers over it.
 * Every read path calls the loadParameters hook while the map is null, then looks keys up in
 * lowercase, matching how setParameter stores them. The numeric getters accept numbers or numeric
 * strings and fall back to a default when the value is missing or unparseable.
 */
package com.velvovik.internal.content

import com.velvovik.mediation.core.MediationParameters
import java.util.Locale

abstract class ConfigParams(
    var parameters: HashMap<String, Any>?
) : MediationParameters {

    val lock = Any()

    override fun getParameterKeys(): Set<String> = synchronized(lock) {
        if (parameters == null) loadParameters()
        parameters?.keys ?: emptySet()
    }

    override fun getParameter(key: String): Any? = synchronized(lock) {
        if (parameters == null) loadParameters()
        parameters?.get(key.lowercase(Locale.ROOT))
    }

    final override fun getStrParameter(key: String): String? = getParameter(key)?.toString()

    final override fun getLongParameter(key: String, defaultValue: Long): Long {
        val value = getParameter(key)
        if (value is Long) return value
        if (value is Number) return value.toLong()
        if (value is String) {
            return try {
                value.toDouble().toLong()
            } catch (e: NumberFormatException) {
                defaultValue
            }
        }
        return defaultValue
    }

    final override fun getIntParameter(key: String, defaultValue: Int): Int {
        val value = getParameter(key)
        if (value is Int) return value
        if (value is Number) return value.toInt()
        if (value is String) {
            return try {
                value.toDouble().toInt()
            } catch (e: NumberFormatException) {
                defaultValue
            }
        }
        return defaultValue
    }


    /**
     * Uses -1 as the missing marker, so absent, unparseable or negative values give null, 0 gives
     * false and "2" gives true.
     */
    fun getBoolParameter(key: String): Boolean? {
        val int = getIntParameter(key, -1)
        if (int < 0) return null

        return int != 0
    }

    fun removeParameter(key: String): Any? = synchronized(lock) {
        parameters?.remove(key)
    }

    /**
     * A null value removes the key without first loading parameters. A non-null value loads them,
     * creating an empty map if loading leaves it null.
     */
    final override fun setParameter(key: String, value: Any?) {
        val keyLowerCase = key.lowercase(Locale.ROOT)
        synchronized(lock) {
            if (value == null) {
                parameters?.remove(keyLowerCase)
            } else {
                if (parameters == null) loadParameters()

                (parameters ?: HashMap<String, Any>().also {
                    parameters = it
                })[keyLowerCase] = value
            }
        }
    }

    protected open fun loadParameters() {
        // For override
    }
}
