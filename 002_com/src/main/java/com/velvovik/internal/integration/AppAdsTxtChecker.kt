/*
 * Checks whether the developer's published app-ads.txt contains the seller lines needed by the ad
 * networks active in the app, and reports the outcome as one IntegrationStep. run first resolves
 * the store page URL and reads that page to find the developer site meta tag. It derives the
 * site's domain, fetches that domain's app-ads.txt, and then fetches a reference list that is
 * split into per-network sections. Developer lines are indexed by domain and seller id, and
 * reference lines of active sections are looked up in that index until the first miss. readPage
 * blocks, so one run makes several network requests in sequence.
 */
package com.velvovik.internal.integration

import android.util.Log
import com.velvovik.internal.ErrorLogger
import com.velvovik.internal.StringUtils
import com.velvovik.internal.services.DeviceInfo
import com.velvovik.internal.services.SdkService
import com.velvovik.mediation.DebugUnitLogger
import com.cleversolutions.ads.AdNetwork
import java.io.BufferedReader
import java.io.FileNotFoundException
import java.io.InputStreamReader
import java.net.URL

/**
 * Holds only the view that receives the final step; each run recomputes every check from the
 * network.
 */
internal class AppAdsTxtChecker(val view: IntegrationStepView) : Runnable {

    override fun run() {
        // Uses the store URL already known to device info, and otherwise builds one from a store
        // package name and the application. If both give null, no request is made and the result
        // is "Not checked".
        val appStoreUrl = SdkService.deviceInfo.appStoreUrl
            ?: DeviceInfo.buildStoreUrl(
                "com.android.vending", SdkService.appContext.application
            )
        val configStatus = if (appStoreUrl == null) {
            IntegrationStep("Not checked", "Failed to check app-ads.txt." +
                    " Please check internet connection or contact support.", 7)
        } else runCatching { readPage(appStoreUrl) }.fold(
            onFailure = {
                if (it is FileNotFoundException) {
                    // HttpURLConnection reports a not-found HTTP response as
                    // FileNotFoundException, which is read here as the store having no page for
                    // this app. Any other failure while reading the store page falls to "Not
                    // checked".
                    IntegrationStep("Not published", "The application is not published.", 7)
                } else {
                    IntegrationStep("Not checked", "Failed to check app-ads.txt." +
                            " Please check internet connection or contact support.", 7)
                }
            },
            onSuccess = { responsePage ->
                val siteKey = "name=\"appstore:developer_url\" content=\""
                val siteIndex = responsePage.indexOf(siteKey)
                val developerSite = if (siteIndex > -1) {
                    val offset = siteIndex + siteKey.length
                    responsePage.substring(offset, responsePage.indexOf('"', offset))
                } else null
                if (developerSite.isNullOrBlank()) {
                    IntegrationStep("No site",
                        "The developer site is not found in App Market: $appStoreUrl", 8)
                } else {
                    val devAppAdsTxtLocation = "${developerSite
                        .substringAfter("://")
                        .substringAfter("www.")
                        .substringBefore("/")}/app-ads.txt"

                    // Always requested over https, whatever scheme the developer URL had. Failures
                    // are logged by readPageOrNull and show up here as null.
                    val devAppAdsTxt = readPageOrNull("https://$devAppAdsTxtLocation")
                    if (devAppAdsTxt.isNullOrBlank()) {
                        IntegrationStep("Invalid",
                            "The file is not available: $devAppAdsTxtLocation." +
                                    " See error logs tagged ADKIT for details.", 7)
                    } else {
                        // The reference list is fetched from the second address only when the
                        // first gives null or blank text.
                        var casAppAdsTxt = readPageOrNull(
                            "https://raw.githubusercontent.com/adkit/" +
                                    "App-ads.txt/master/app-ads.txt")
                        if (casAppAdsTxt.isNullOrBlank()) {
                            casAppAdsTxt = readPageOrNull("https://adkit.example/app-ads.txt")
                        }
                        if (casAppAdsTxt.isNullOrBlank()) {
                            IntegrationStep("Not checked",
                                    "Failed to check app-ads.txt. Please check internet connection" +
                                            " or contact support.", 7)
                        } else {
                            // Maps each domain in the developer file to the set of seller ids
                            // listed for it. A reference line therefore matches on the domain and
                            // id pair alone, ignoring later fields, and duplicate developer lines
                            // collapse into one set entry.
                            val devEntries = HashMap<String, HashSet<String>>()

                            for (line in devAppAdsTxt.lineSequence()) {
                                val commaPair = parseLine(line)
                                if (commaPair != null) {
                                    devEntries[commaPair.first]?.add(commaPair.second)
                                            ?: devEntries.set(commaPair.first,
                                                hashSetOf(commaPair.second))
                                }
                            }

                            // Section names in the reference list are compared with the display
                            // names of active networks, so the lines of inactive networks are
                            // skipped.
                            val networks = HashSet<String>()
                            for (network in AdNetwork.getActiveNetworks()) {
                                networks.add(AdNetwork.getDisplayName(network))
                            }
                            var networkName: String? = null
                            // Starts true, so lines that appear before the first section header
                            // are checked as well.
                            var inNetworkSection = true
                            var lineStatus: IntegrationStep? = null

                            out@for (line in casAppAdsTxt.lineSequence()) {
                                // Section header names the ad network of the following lines
                                if (line.startsWith("#=== ")) {
                                    // The section name is the text after the five-character header
                                    // prefix, up to the next space or the line end, e.g. "#=== Foo
                                    // ads" yields Foo.
                                    var whitespaceIndex = line.indexOf(' ', 5)
                                    if (whitespaceIndex == -1) {
                                        whitespaceIndex = line.length
                                    }
                                    val sectionName = line.substring(5, whitespaceIndex)
                                    inNetworkSection = networks.contains(sectionName)
                                    // Reset so that the first entry of each section sets the
                                    // domain that section treats as its own.
                                    networkName = null
                                    continue
                                }

                                val commaPair = if (inNetworkSection) parseLine(line) else null
                                if (commaPair != null) {
                                    if (networkName == null) {
                                        networkName = commaPair.first
                                    }

                                    // A reference line already present in the developer file is
                                    // satisfied, and checking moves on to the next line.
                                    if (devEntries[commaPair.first]?.contains(
                                            commaPair.second) == true
                                    ) continue@out

                                    // A missing line for the section's own domain gives "Missing
                                    // lines"; a missing line for any other domain in the section
                                    // gives "Need update". The loop stops at the first missing
                                    // line, so only one problem is reported.
                                    lineStatus = if (commaPair.first == networkName) {
                                        IntegrationStep("Missing lines",  "The " +
                                                "app-ads.txt file missing important lines." +
                                                " Please review and update the file.", 8)
                                    } else {
                                        IntegrationStep("Need update", "The app-ads.txt" +
                                                " file is not valid." +
                                                " Please review and update the file.", 7)
                                    }
                                    break
                                }
                            }

                            // When every checked reference line was found, the result is a step
                            // built with mark 1.
                            lineStatus ?: IntegrationStep(mark = 1)
                        }
                    }
                }
            }
        )

        // The shared field is set before the view update, so it holds the same step the view
        // shows.
        IntegrationViews.configStatus = configStatus
        view.updateStep(configStatus)
    }

    companion object {
        /**
         * Returns the first two comma-separated fields, trimmed, e.g. "example.com, pub-1, DIRECT"
         * gives (example.com, pub-1). A line with fewer than two commas, such as "example.com,
         * pub-1" or a blank line, gives null.
         */
        @JvmStatic
        fun parseLine(line: String): Pair<String, String>? {
            var commaIndex = line.indexOf(',')
            if (commaIndex == -1) {
                return null
            }
            val key = line.substring(0, commaIndex).trim()
            commaIndex++
            val nextCommaIndex = line.indexOf(',', commaIndex)
            if (nextCommaIndex == -1) {
                return null
            }
            return key to line.substring(commaIndex, nextCommaIndex).trim()
        }

        /**
         * Wraps readPage so that a failure becomes null. A not-found response goes to the debug
         * unit logger with its stack trace; every other throwable goes to ErrorLogger at error
         * level.
         */
        @JvmStatic
        fun readPageOrNull(url: String): String? {
            return runCatching { readPage(url) }
                .onFailure {
                    if (it is FileNotFoundException) {
                        DebugUnitLogger.log(SdkService.instance,
                            StringUtils.withSeparator("Page not found $url", ' ')
                                .append(Log.getStackTraceString(it))
                                .toString(),
                            Log.ERROR)
                    } else {
                        ErrorLogger.log(
                            it, StringUtils.withSeparator("Read from url $url", ' '),
                            SdkService.instance, Log.ERROR
                        )
                    }
                }
                .getOrNull()
        }

        @JvmStatic
        fun readPage(url: String): String {
            // Uses 15-second connect and read timeouts and reads the whole body as UTF-8. use
            // closes the reader, and with it the stream, even when reading throws; any failure is
            // thrown to the caller.
            val connect = URL(url).openConnection()
            connect.connectTimeout = 15_000
            connect.readTimeout = 15_000
            val reader = BufferedReader(InputStreamReader(connect.getInputStream(), Charsets.UTF_8))
            return reader.use {
                it.readText()
            }
        }
    }
}
