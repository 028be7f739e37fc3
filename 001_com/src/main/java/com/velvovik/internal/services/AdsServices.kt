/*
 * Turns ad results into short issue strings and keeps them in a preference string set per casId.
 * initServices must run first: it sets the key suffix and the collectIssues mask, which starts at
 * 0, so dispatch drops every result before then. writeIssues writes a given set into the request
 * JSON.
 */
package com.velvovik.internal.services

import android.content.Context
import android.util.Log
import com.velvovik.internal.CASUtils
import com.velvovik.internal.JsonWriter
import com.velvovik.internal.main.DeviceInfoProvider
import com.velvovik.internal.main.SettingsManager
import com.velvovik.mediation.DebugUnit
import com.velvovik.mediation.debug

/**
 * Collects the ad results (AdResultTask) of one CAS ID as issues. A result is kept when its
 * adType bit is set in the remote "collectIssues" mask; kept issues are stored in the
 * "cas_issues" preference set of the CAS ID and sent with the next config request.
 */
internal class AdsServices : DeviceInfoProvider, DebugUnit {

    override val logTag: String
        get() = "Issues service"

    @Volatile
    var collectIssues = 0
        private set

    private var prefSuffix = ""

    override fun initServices(services: SettingsManager) {
        prefSuffix = CASUtils.toPrefSuffix(services.config.casId)
        collectIssues = services.settings.json?.optInt("collectIssues", 0) ?: 0
    }

    fun dispatch(task: AdResultTask) {
        // Any bit shared between the mask and adType keeps the result. The issue reads
        // adType:format:adapter:error; adType 4 with no format, adapter or error gives "4:::0".
        if (collectIssues and task.adType == 0) return
        val issue = StringBuilder().append(task.adType)
            .append(':').append(task.format?.label ?: "")
            .append(':').append(task.adapterName ?: "")
            .append(':').append(task.error?.code ?: 0)
            .toString()
        try {
            val prefs = AppServices.appContext.application
                .getSharedPreferences("com.cleversolutions.ads.file", Context.MODE_PRIVATE)
            val key = "cas_issues$prefSuffix"
            // The read, add and write of the set run under one lock, so concurrent dispatches do
            // not lose each other's issues. An issue that is already stored causes no write.
            synchronized(this) {
                val issues = HashSet(prefs.getStringSet(key, null) ?: emptySet())
                if (issues.add(issue)) {
                    prefs.edit().putStringSet(key, issues).apply()
                }
            }
        } catch (e: AssertionError) {
            throw e
        } catch (e: Throwable) {
            debug("Save issue failed ${Log.getStackTraceString(e)}", Log.ERROR)
        }
    }

    fun writeIssues(writer: JsonWriter, issues: Set<String>) {
        // An empty set writes no key at all rather than an empty array.
        if (issues.isEmpty()) return
        writer.name("issues")
        writer.open(1, "[")
        for (issue in issues) {
            writer.value(issue)
        }
        writer.close(1, 2, "]")
    }
}
