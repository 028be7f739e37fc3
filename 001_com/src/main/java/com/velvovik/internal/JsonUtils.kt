/*
 * Converts a JSONObject's top level into a HashMap, one entry per key.
 */
package com.velvovik.internal

import org.json.JSONObject
import java.util.Locale

object JsonUtils {

    /**
     * Copies the members of the object into a map for ConfigParams: keys are lowercased with
     * Locale.ROOT, values are kept as read from the JSON (nested objects stay JSONObject).
     */
    @JvmStatic
    fun toMap(json: JSONObject): HashMap<String, Any> {
        val map = HashMap<String, Any>(json.length())
        for (key in json.keys()) {
            // Keys that differ only in case, such as "Id" and "id", end up as one entry, and only
            // one of their values is kept.
            map[key.lowercase(Locale.ROOT)] = json.get(key)
        }
        return map
    }
}
