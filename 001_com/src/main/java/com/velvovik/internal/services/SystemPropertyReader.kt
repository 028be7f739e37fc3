/*
 * Reads Android system properties by reflecting on android.os.SystemProperties.get, which is
 * looked up once at construction. read returns null when the lookup or call fails, or when the
 * trimmed value is empty or ".".
 */
package com.velvovik.internal.services

import com.velvovik.mediation.debug
import java.lang.reflect.Method

class SystemPropertyReader {

    val getPropertyMethod: Method? = try {
        Class.forName("android.os.SystemProperties")
            .getDeclaredMethod("get", String::class.java)
    } catch (t: Throwable) {
        null
    }

    fun read(key: String): String? {
        return try {
            val method = getPropertyMethod ?: return null
            val result = method.invoke(null, key)?.toString()?.trim()
            if (result.isNullOrEmpty() || result == ".") {
                return null
            }
            // Only accepted values are logged.
            debug(AppServices.debugUnit, "Apply system property: $key $result", 5)
            result
        } catch (ignored: Throwable) {
            null
        }
    }
}
