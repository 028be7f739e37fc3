/*
 * Reads an Android system property by reflection on the hidden
 * android.os.SystemProperties.get(String). The value is trimmed, and an empty result or "." counts
 * as unset and yields null. Any reflection or invocation failure also yields null. Only values
 * that are found are logged.
 */
package com.velvovik.internal.services

import com.velvovik.mediation.DebugUnitLogger

internal abstract class SystemPropertyReader private constructor() {

    companion object {
        @JvmStatic
        fun getSystemProperty(name: String): String? {
            try {
                val systemProperties = Class.forName("android.os.SystemProperties")
                val method = systemProperties.getDeclaredMethod("get", String::class.java)
                var value = method.invoke(null, name)?.toString()?.trim()
                // Example: " . " trims to "." and is therefore treated as unset.
                if (value.isNullOrEmpty() || value == ".") {
                    value = null
                }
                if (value != null) {
                    DebugUnitLogger.log(SdkService, "Apply system property: $name $value", 5)
                    return value
                }
            } catch (e: Throwable) {
            }
            return null
        }
    }
}
