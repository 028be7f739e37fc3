/*
 * When run, logs an integration report to Logcat under one tag. It logs the core SDK version, a
 * hint for getting test ads on this device, a mediation summary, and then the version, SDK and
 * configuration rows for each adapter. run binds the activity to the app services before it reads
 * device info and builds the report. logStatus turns each step's numeric status into a log level
 * or skips the step.
 */
package com.velvovik.internal.integration

import android.app.Activity
import android.util.Log
import com.cleversolutions.ads.android.CAS
import com.velvovik.internal.services.AppServices

internal class IntegrationVerifier(private val activity: Activity) : Runnable {

    override fun run() {
        Log.i("CASIntegrationHelper", "--- Verifying Integration ---")
        Log.i("CASIntegrationHelper", "Core version: ${CAS.getSDKVersion()}")
        AppServices.instance.apply {
            applyContext(activity)
            val managerId = "Invalid"
            val deviceInfo = AppServices.deviceInfo
            // The test-device hint is logged only when the device MD5 id is not null.
            deviceInfo.deviceIdMD5?.let {
                Log.i(
                    "CASIntegrationHelper",
                    "To get test ads on this device, set \nCAS.settings.testDeviceIDs = setOf(\"$it\")"
                )
            }

            val context = activity.applicationContext
            val integrationReport = IntegrationReport(context, managerId, 1)

            Log.i("CASIntegrationHelper", "--- Mediation integration ---")
            // The summary row uses a single space as its name, so the line reads "> [   Mediation
            // adapters  ]: " followed by the title.
            logStatus(integrationReport.summary, " ", "Mediation adapters ")
            for (row in integrationReport.adapterRows) {
                logStatus(row.version, row.name, "Adapter")
                logStatus(row.sdk, row.name, "SDK")
                logStatus(row.config, row.name, "Configuration")
            }
        }
    }

    companion object {
        /**
         * Status 7 with a subtitle gives two WARN lines, 8 gives two ERROR lines, and 5 gives one
         * WARN line, because its subtitle falls through to the return below.
         */
        private fun logStatus(step: IntegrationStep, name: String, type: String) {
            // Marks 5 and 7 are logged as warnings, 6 and 8 as errors, 0 is skipped
            val level = when (step.status.toInt()) {
                5, 7 -> Log.WARN
                6, 8 -> Log.ERROR
                0 -> return
                else -> Log.INFO
            }
            Log.println(
                level,
                "CASIntegrationHelper",
                "> [ $name $type ]: ${step.title}"
            )
            // A subtitle is logged only when it is non-empty and the status is 6, 7 or 8.
            if (step.subtitle.isEmpty()) return

            Log.println(
                when (step.status.toInt()) {
                    7 -> Log.WARN
                    6, 8 -> Log.ERROR
                    else -> return
                },
                "CASIntegrationHelper",
                "> [ $name $type ]: ${step.subtitle}"
            )
        }
    }
}
