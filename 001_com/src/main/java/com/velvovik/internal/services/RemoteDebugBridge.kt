/*
 * Applies a one-time remote debug configuration for this device and, when enabled, collects SDK
 * log lines in an in-memory buffer. init picks the device entry and may turn on log collection,
 * test mode and adapter filtering. It also creates or clears the buffer under the lock. append
 * writes timestamped lines into that buffer.
 */
package com.velvovik.internal.services

import android.content.pm.ApplicationInfo
import android.util.Log
import com.velvovik.internal.main.SettingsManager
import com.velvovik.internal.mediation.AdSource
import com.velvovik.internal.mediation.AdSourceRegistry
import com.velvovik.mediation.DebugUnit
import com.velvovik.mediation.debug
import okio.Buffer
import java.text.SimpleDateFormat
import java.util.Date

internal class RemoteDebugBridge : DebugUnit {

    override val logTag: String
        get() = "Remote Debug Bridge"

    @JvmField
    val lock = Object()

    @JvmField
    val logSender = DateFormatThreadLocal()

    @JvmField
    var logBuffer: Buffer? = null

    /**
     * append reads this without the lock as a quick exit. The null check inside the lock still
     * drops lines once the buffer is gone.
     */
    @Volatile
    @JvmField
    var collectEnabled = false

    @JvmField
    var lastRequestTime = -400L

    @JvmField
    var endpoint = ""

    @JvmField
    var apiKey = ""

    /**
     * Adds one log line, prefixed with the time and the level letter, while collection is on.
     */
    fun append(level: Int, message: String) {
        if (!collectEnabled) return
        // Unknown levels are written as their number, so a level of 7 is written as "7".
        val levelName = when (level) {
            Log.VERBOSE -> "V"
            Log.DEBUG -> "D"
            Log.INFO -> "I"
            Log.WARN -> "W"
            Log.ERROR -> "E"
            else -> level.toString()
        }
        val time = (logSender.get() as SimpleDateFormat).format(Date())
        synchronized(lock) {
            val buffer = logBuffer ?: return
            buffer.writeUtf8(time)
                .writeUtf8(" ")
                .writeUtf8(levelName)
                .writeUtf8(" ")
                .writeUtf8(message)
                .writeUtf8("\n")
        }
    }

    fun init(services: SettingsManager) {
        val bridge = services.settings.debugBridge ?: return
        // Cleared so that a later init finds nothing and does not apply the configuration twice.
        services.settings.debugBridge = null

        // An "any" entry applies to every device. Otherwise the entry keyed by the advertising id
        // is used, and without an id or a matching entry nothing happens.
        val deviceConfig = bridge.optJSONObject("any")
            ?: bridge.optJSONObject(AppServices.deviceInfo.advertId ?: return)
            ?: return

        debug(this, "Enabled", Log.INFO)

        // Log collection is only available for non-debuggable applications
        if ((AppServices.contextService.application.applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE) == 0) {
            collectEnabled = deviceConfig.optInt("collect", 0) == 1
            if (collectEnabled) {
                endpoint = deviceConfig.optString(
                    "endpoint",
                    "https://sdk-logs.example/Scr/cas_sdklogs.php"
                )
                apiKey = deviceConfig.optString("apikey", "API_KEY_PLACEHOLDER")

                val isDev = deviceConfig.optInt("dev", 0) == 1
                val flags = AppServices.sessionFlags
                AppServices.sessionFlags = flags or 0x10
                if (isDev) {
                    // Both writes start from the old flags, so a dev configuration ends with flags
                    // or 0x30, which includes 0x10.
                    AppServices.sessionFlags = flags or 0x30
                }
                AppServices.logLevel = 0
            }
        }

        synchronized(lock) {
            // With collection off the buffer becomes null, and append discards every line.
            logBuffer = if (collectEnabled) Buffer() else null
        }

        if (deviceConfig.optInt("test", 0) == 1) {
            AppServices.enableTestMode(true)
            services.applyTestMode()
        }

        val whityList = deviceConfig.opt("whitelist")?.toString()
        // Every source that matches no whitelist key by name or adapter name is disabled. With
        // sources A and B and the whitelist "A", only B is disabled. The blacklist is read only
        // when the whitelist is missing or empty, and without either list init stops here.
        val blackList = if (whityList != null && whityList.isNotEmpty()) {
            val list = whityList.split(',').toSet()
            AdSource.sourceList.filter {
                it != null && list.none { key -> key == it.name || (it.adapterName ?: it.name) == key }
            }
                .mapNotNull { it?.name }
        } else {
            val list = deviceConfig.opt("blacklist")?.toString() ?: return
            list.split(',')
        }

        if (blackList.isNotEmpty()) {
            AdSourceRegistry.disableAdapters(blackList, "Remote Debug Bridge")
        }
    }
}
