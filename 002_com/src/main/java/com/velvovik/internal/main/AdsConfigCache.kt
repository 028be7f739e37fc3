/*
 * Static helpers for loading a cached remote ads config and for resolving raw resource ids.
 * readCache reads the file "CAStata" plus the suffix from the cache directory and parses it into a
 * RemoteAdsConfig. It then marks the config as fresh or expired from a timestamp stored under a
 * key with the same suffix. A missing file, a parse error or any other failure yields null, and
 * failures are logged. getRawResourceId tries reflection on the app's R$raw class first, then a
 * name lookup, and returns 0 when both fail.
 */
package com.velvovik.internal.main

import android.content.Context
import com.velvovik.internal.ErrorLogger
import com.velvovik.internal.services.AdPreferences
import com.velvovik.internal.services.SdkService
import java.io.File

internal abstract class AdsConfigCache {

    companion object {
        @JvmStatic
        fun readCache(
            context: Context,
            prefSuffix: String,
            casId: String
        ): RemoteAdsConfig? {
            try {
                val file = File(context.cacheDir, "CAStata$prefSuffix")
                if (file.exists()) {
                    return RemoteAdsConfig(file.readText(), casId).apply {
                        val sp = context.getSharedPreferences(
                            "com.cleversolutions.ads.file",
                            Context.MODE_PRIVATE
                        )
                        // Freshness is judged from the timestamp key with the same suffix, so each
                        // suffix ages separately from the others.
                        val isFreshCache = AdPreferences.isFresh(
                            sp,
                            "adsremotelasttime$prefSuffix",
                            10L
                        )
                        loadState = if (isFreshCache) RemoteAdsConfig.FRESH_CACHE
                        else RemoteAdsConfig.EXPIRE_CACHE
                    }
                }
            } catch (e: Throwable) {
                // This also catches JSON parse errors from the constructor, so a corrupt cache
                // file gives null rather than a crash.
                ErrorLogger.log(e, StringBuilder("Read data from cache "), SdkService, 6)
            }
            return null
        }

        @JvmStatic
        fun getRawResourceId(context: Context, resName: String, packageName: String): Int {
            // Fast lookup through the R class first, slower identifier lookup as a fallback
            try {
                // By direct get field from R.raw class
                val rawClass = Class.forName("$packageName.R\$raw")
                // getInt(null) works because R fields are static. A missing class or field falls
                // through to the lookup below.
                return rawClass.getField(resName).getInt(null)
            } catch (e: Throwable) {
            }

            try {
                // By Resource Identifier
                val resource = context.resources
                // getIdentifier returns 0 when no resource matches, which is the same value as the
                // failure return below.
                return resource.getIdentifier(resName, "raw", packageName)
            } catch (e: Throwable) {
                ErrorLogger.log(e, StringBuilder("Get raw resources "), SdkService, 5)
            }
            return 0
        }
    }
}
