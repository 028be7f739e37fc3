/*
 * Checks that the developer site named on the app's store page serves an app-ads.txt holding the
 * seller lines recommended for the active ad sources. check runs its steps in order: find the
 * store page, read the developer URL from its meta tag, download the site's file and a
 * recommendation list, then compare them. It returns early with its own AppAdsResult at the first
 * failing step. run publishes that result to IntegrationViews and to the row view.
 */
package com.velvovik.internal.integration

import android.util.Log
import com.velvovik.internal.ErrorLogger
import com.velvovik.internal.StringUtils
import com.velvovik.internal.mediation.AdSource
import com.velvovik.internal.services.AppServices
import com.velvovik.mediation.debug
import java.io.FileNotFoundException
import java.net.URL

class AppAdsChecker(val view: InfoRowView) : Runnable {

    /**
     * check makes blocking network reads, so this must run off the main thread. The shared
     * configStatus is set before the view shows the result.
     */
    override fun run() {
        val result = check()
        IntegrationViews.configStatus = result
        view.showResult(result)
    }

    private fun check(): AppAdsResult {
        // Uses the URL known to storeInfo, otherwise one built from device info; when both are
        // null the check stops as not checked.
        val storeUrl = AppServices.storeInfo.appStoreUrl
            ?: AppServices.deviceInfo.buildStoreUrl("com.android.vending", AppServices.appContext.application)
            ?: return AppAdsResult(
                "Not checked",
                "Failed to check app-ads.txt. Please check internet connection or contact support.",
                7
            )

        // readUrl throws FileNotFoundException for a not-found response, which is read here as an
        // unpublished app; any other error gives the not-checked result.
        val marketPage = try {
            readUrl(storeUrl)
        } catch (e: FileNotFoundException) {
            return AppAdsResult("Not published", "The application is not published.", 7)
        } catch (e: Throwable) {
            return AppAdsResult(
                "Not checked",
                "Failed to check app-ads.txt. Please check internet connection or contact support.",
                7
            )
        }

        val domainUrl =
            marketPage.indexOf("name=\"appstore:developer_url\" content=\"").let { index ->
                if (index > -1) {
                    // 39 is the length of the searched prefix, so the value runs from the end of
                    // that prefix to the next quote.
                    marketPage.substring(index + 39, marketPage.indexOf('"', index + 39))
                } else null
            }
        if (domainUrl.isNullOrBlank()) {
            return AppAdsResult(
                "No site",
                "The developer site is not found in App Market: $storeUrl",
                8
            )
        }

        val appAdsPath =
            domainUrl.substringAfter("://").substringAfter("www.").substringBefore("/") + "/app-ads.txt"
        val devAdsFile = fetchPage("https://$appAdsPath")

        if (devAdsFile.isNullOrBlank()) {
            return AppAdsResult(
                "Invalid",
                "The file is not available: $appAdsPath. See error logs tagged CAS.AI for details.",
                7
            )
        }

        // A blank or failed first download falls back to the second recommendation URL.
        val recommendation = fetchPage("https://raw.githubusercontent.com/example-org/App-ads.txt/master/app-ads.txt")
            ?.ifBlank { null }
            ?: fetchPage("https://adsdk.example/app-ads.txt")

        if (recommendation.isNullOrBlank()) {
            return AppAdsResult(
                "Not checked",
                "Failed to check app-ads.txt. Please check internet connection or contact support.",
                7
            )
        }

        // Maps each first field to every second field seen with it, so the lookups below ignore
        // line order and duplicates.
        val devLines = HashMap<String, HashSet<String>>()
        devAdsFile.lineSequence().forEach { line ->
            val pair = parseAppAdsLine(line)
            if (pair != null) {
                val set = devLines.getOrPut(pair.first) {
                    HashSet()
                }
                set.add(pair.second)
            }
        }

        // A header line '#=== Name ...' starts a group that is checked only if an active AdSource
        // has exactly that name; lines before any header count as enabled. groupId is the first
        // field of the group's first data line.
        var groupEnabled = true
        var groupId: String? = null
        recommendation.lineSequence().forEach { line ->
            if (line.startsWith("#=== ")) {
                var end = line.indexOf(' ', startIndex = 5)
                if (end == -1) end = line.length
                val networkName = line.substring(5, end)
                val type = AdSource.sources.firstOrNull { it?.name == networkName }
                groupEnabled = type != null && type.isActive()
                groupId = null
                return@forEach
            }
            if (!groupEnabled || line.startsWith('#')) return@forEach

            val pair = parseAppAdsLine(line) ?: return@forEach
            if (groupId == null) {
                groupId = pair.first
            }
            val missedList = devLines[pair.first]
            if (missedList?.contains(pair.second) == true) {
                return@forEach
            }
            // forEach is inline, so this return ends check at the first recommended pair absent
            // from the developer file. A missing pair whose first field matches the group's first
            // field gives Missing lines; any other gives Need update.
            return if (pair.first == groupId) {
                AppAdsResult(
                    title = "Missing lines",
                    subtitle = "The $appAdsPath file missing important lines. Please review and update the file.",
                    status = 8
                )
            } else {
                AppAdsResult(
                    title = "Need update",
                    subtitle = "The $appAdsPath file is not valid. Please review and update the file.",
                    status = 7
                )
            }
        }
        return AppAdsResult(subtitle = appAdsPath, status = 1)
    }

    companion object {
        /**
         * Returns the first two comma-separated fields, trimmed, and needs at least two commas:
         * 'a.example, 42, DIRECT' gives (a.example, 42), while 'a.example, 42' gives null.
         */
        @JvmStatic
        fun parseAppAdsLine(line: String): Pair<String, String>? {
            val firstIndex = line.indexOf(',')
            if (firstIndex == -1) return null

            val id = line.substring(0, firstIndex).trim()
            val lastIndex = line.indexOf(',', firstIndex + 1)
            if (lastIndex == -1) return null

            val domain = line.substring(firstIndex + 1, lastIndex).trim()
            return id to domain
        }

        /**
         * Never throws: a not-found page and any other Throwable are logged through different
         * loggers, and both return null.
         */
        @JvmStatic
        fun fetchPage(urlStr: String) = try {
            readUrl(urlStr)
        } catch (e: FileNotFoundException) {
            debug(
                AppServices,
                StringUtils.withSuffix("Page not found $urlStr", ' ').append(Log.getStackTraceString(e)).toString(),
                Log.ERROR
            )
            null
        } catch (e: Throwable) {
            ErrorLogger.log(
                e,
                StringUtils.withSuffix("Read from url $urlStr", ' '),
                AppServices,
                Log.ERROR
            )
            null
        }

        /**
         * Uses 15-second connect and read timeouts and reads the whole body as text; errors
         * propagate to the caller.
         */
        @JvmStatic
        fun readUrl(urlStr: String): String {
            return URL(urlStr).openConnection().apply {
                connectTimeout = 15000
                readTimeout = 15000
            }.getInputStream().bufferedReader().use { it.readText() }
        }
    }
}
