/*
 * Holds a mediation unit's parameters in a map that is filled lazily and guarded by one lock, and
 * reads them back as typed values. Each read and write goes through getParameter or setParameter,
 * which call initParameters first while the map is still null.
 */
package com.velvovik.internal.content

import com.velvovik.mediation.core.MediationParameters

abstract class AbstractMediationParameters(var parameters: HashMap<String, Any>?) :
    MediationParameters {

    val lock = Any()

    override fun getParameterKeys(): Set<String> {
        // The check, the fill and the read share one lock, so initParameters runs inside it and a
        // concurrent setter cannot see a half-filled map.
        return synchronized(lock) {
            if (parameters == null) initParameters()
            parameters?.keys ?: emptySet()
        }
    }

    override fun getParameter(key: String): Any? {
        return synchronized(lock) {
            if (parameters == null) initParameters()
            // Lookups lowercase the key, matching how setParameter stores it.
            parameters?.get(key.lowercase())
        }
    }

    final override fun getStrParameter(key: String): String? {
        return getParameter(key)?.toString()
    }

    final override fun getLongParameter(key: String, defaultValue: Long): Long {
        return when (val value = getParameter(key)) {
            is Long -> value
            is Number -> value.toLong()
            is String -> value.toDoubleOrNull()?.toLong()
            else -> null
        } ?: defaultValue
    }

    final override fun getIntParameter(key: String, defaultValue: Int): Int {
        return when (val value = getParameter(key)) {
            is Int -> value
            is Number -> value.toInt()
            is String -> value.toDoubleOrNull()?.toInt()
            else -> null
        } ?: defaultValue
    }

    fun getBoolParameter(key: String): Boolean? {
        // A missing or non-numeric value maps to -1, so -1 and any other negative value mean
        // "unset".
        val value = getIntParameter(key, -1)
        if (value < 0) return null
        return value != 0
    }

    fun isParameterEnabled(key: String): Boolean {
        val value = getIntParameter(key, -1)
        // Unlike getBoolParameter, an unset value counts as enabled here.
        if (value < 0) return true
        return value != 0
    }

    open fun initParameters() {
        // Implementation in subclass
    }

    fun removeParameter(key: String): Any? {
        return synchronized(lock) {
            parameters?.remove(key)
        }
    }

    final override fun setParameter(key: String, value: Any?) {
        val keyLower = key.lowercase()
        synchronized(lock) {
            // A null value removes the key and never triggers initParameters.
            if (value == null) {
                parameters?.remove(keyLower)
            } else {
                if (parameters == null) initParameters()
                if (parameters == null) {
                    parameters = hashMapOf()
                }
                parameters?.put(keyLower, value)
            }
        }
    }
}
