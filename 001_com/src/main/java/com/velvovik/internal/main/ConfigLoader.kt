/*
 * Reads a cached RemoteConfig from the app's cache directory and resolves raw resource ids by
 * name. readCachedConfig rethrows AssertionError but logs any other failure and returns null.
 * getRawResourceId tries reflection, then a name lookup, and returns 0 when both fail.
 */
package com.velvovik.internal.main

import android.content.Context
import com.velvovik.internal.ErrorLogger
import com.velvovik.internal.services.AppServices
import com.velvovik.internal.services.isCacheExpired
import java.io.File

object ConfigLoader {

    fun readCachedConfig(
        context: Context,
        prefSuffix: String,
        casId: String
    ): RemoteConfig? {
        val services = AppServices.instance
        try {
            // The suffix names both the file and the timestamp key, so each suffix has its own
            // cache; a missing file returns null without logging.
            val stateFile = File(context.cacheDir, "CAStata$prefSuffix")
            if (stateFile.exists()) {
                return RemoteConfig(stateFile.readText(), casId).apply {
                    // cacheStatus becomes 1 when isCacheExpired reports true for the suffixed
                    // timestamp key with argument 10, otherwise 2; the constructor had left it at
                    // 0.
                    cacheStatus = if (isCacheExpired(
                            context.getSharedPreferences(
                                "com.cleversolutions.ads.file",
                                Context.MODE_PRIVATE
                            ),
                            "adsremotelasttime$prefSuffix",
                            10
                        )
                    ) 1 else 2
                    // The cached copy drops any debugBridge object parsed from the file.
                    debugBridge = null
                }
            }
        } catch (e: AssertionError) {
            throw e
        } catch (e: Throwable) {
            ErrorLogger.logError(e, StringBuilder("Read data from cache "), services, 6)
        }
        return null
    }

    fun getRawResourceId(context: Context, name: String, packageName: String): Int {
        try {
            // Reads the static field of the generated R$raw class by reflection, which is why
            // getInt takes null.
            return Class.forName("$packageName.R\$raw")
                .getField(name).getInt(null)
        } catch (e: Throwable) {
            try {
                // Fallback lookup by name, which gives 0 when no such resource exists; 0 is also
                // returned if this call throws.
                return context.resources.getIdentifier(name, "raw", packageName)
            } catch (e: Throwable) {
                ErrorLogger.logError(e, StringBuilder("Get raw resources "), AppServices.instance, 5)
            }
        }
        return 0
    }

}
