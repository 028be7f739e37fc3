/*
 * Compares the running SDK version with the latest GitHub release tag and passes the resulting
 * step to the given view. run performs blocking network reads, which Android refuses on the main
 * thread. The result is stored in IntegrationViews.versionStatus before the view receives it.
 */
package com.velvovik.internal.integration

import com.cleversolutions.ads.android.CAS
import java.net.HttpURLConnection
import java.net.URL

internal class LatestVersionChecker(private val view: IntegrationStepView) : Runnable {

    override fun run() {
        var connection: HttpURLConnection? = null
        // The title starts as the current version; if the response holds no tag, the step keeps
        // its default status.
        val status = IntegrationStep(CAS.getSDKVersion())

        try {
            val url = URL("https://api.github.com/repos/velvovik/CAS-Android/releases/latest")
            val httpConnection = url.openConnection() as HttpURLConnection
            connection = httpConnection
            httpConnection.connectTimeout = 15_000
            httpConnection.readTimeout = 15_000
            val response = httpConnection.inputStream.use {
                it.reader().readText()
            }
            val nameIndex = response.indexOf("tag_name\":\"")
            if (nameIndex > 0) {
                // 11 is the length of the key text tag_name":" so the value starts there; for
                // tag_name":"4.9.0" the substring runs to the next quote and gives 4.9.0.
                val latestVersion = response.substring(
                    nameIndex + 11, response.indexOf("\"", nameIndex + 12)
                )
                // The dot-separated parts are compared as numbers, so "4.10.0" sorts above
                // "4.9.0".
                if (isNewer(latestVersion, status.title)) {
                    // For example, the title becomes "4.8.0 < 4.9.0" and the step becomes a
                    // warning.
                    status.title += " < $latestVersion"
                    status.subtitle =
                        "CAS version is out of date and you are missing out on a lot of revenue opportunities!"
                    status.status = 7
                } else status.status = 1
            }
        } catch (e: Throwable) {
            status.subtitle = "Failed to check the latest version."
            status.status = 7
        }
        // Runs after both success and failure, because the catch takes every Throwable.
        connection?.disconnect()
        IntegrationViews.versionStatus = status
        view.showResult(status)
    }

    private fun isNewer(latest: String, current: String): Boolean {
        // Each part counts by its first run of digits, so "4.8.2-beta1" reads as 4, 8, 2.
        val number = Regex("\\d+")
        val l = latest.split('.').map { number.find(it)?.value?.toIntOrNull() ?: 0 }
        val c = current.split('.').map { number.find(it)?.value?.toIntOrNull() ?: 0 }
        // Missing parts count as 0, so "4.9" equals "4.9.0" and is not newer.
        for (i in 0 until maxOf(l.size, c.size)) {
            val diff = l.getOrElse(i) { 0 } - c.getOrElse(i) { 0 }
            if (diff != 0) return diff > 0
        }
        return false
    }
}
