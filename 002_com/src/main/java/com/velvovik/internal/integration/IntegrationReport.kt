/*
 * Builds an integration report for the ad networks in AdSource, using the remote config cached for
 * the given id. All adapter checks run in init while the report is constructed. Each network that
 * has a recommended version is classed as not integrated, failing or passing, and the rows are
 * ordered failing first, then passing, then not integrated, together with a summary count.
 * getFormatStatus is called inside that loop to read which ad formats the cached config enables
 * for a network. getMinApiStatus and checkPermission are separate checks made on demand.
 */
package com.velvovik.internal.integration

import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.util.Log
import androidx.core.content.ContextCompat
import com.velvovik.internal.CASUtils
import com.velvovik.internal.ErrorLogger
import com.velvovik.internal.PackageActivityResolver
import com.velvovik.internal.StringUtils
import com.velvovik.internal.main.ConfigLoader
import com.velvovik.internal.main.RemoteConfig
import com.velvovik.internal.mediation.InvalidAdapter
import com.velvovik.internal.mediation.MediationConfig
import com.velvovik.internal.mediation.AdSource
import com.velvovik.internal.services.AppServices
import com.velvovik.mediation.core.MediationAdapterBase
import com.velvovik.sdk.AdFormat

internal class IntegrationReport(
    val context: Context,
    val casId: String,
    val platform: Int
) {
    /**
     * Read once at construction. When nothing is cached it is null, which makes getFormatStatus
     * report only network availability and leaves countryInfo at its default.
     */
    val config: RemoteConfig? = ConfigLoader.readCachedConfig(
        context,
        CASUtils.getConfigKey(casId),
        casId
    )

    val adapterRows = ArrayList<AdapterItem>()
    var summary = IntegrationStep()
    val countryInfo: IntegrationStep

    init {
        val notIntegratedItems = ArrayList<AdapterItem>()
        val hasErrorsItems = ArrayList<AdapterItem>()
        for (network in AdSource.sourceList) {
            if (network == null) continue
            // Networks without a recommended version are left out of the report entirely.
            val recommendedVersion = network.version ?: continue

            val emptyAdapter = InvalidAdapter.instance
            val inAppAdapter = network.getAdapter(false)
            // Identity comparison with the shared invalid adapter marks a network whose adapter is
            // absent from the app.
            if (inAppAdapter === emptyAdapter) {
                notIntegratedItems.add(
                    AdapterItem(network.name, IntegrationStep("Not integrated", null, 7))
                )
                continue
            }
            val item = AdapterItem(network.name)
            try {
                val adapterVersion = inAppAdapter.getAdapterVersion()
                // A version part that is not numeric makes isVersionAtLeast throw, which lands in
                // the catch below.
                item.version = if (isVersionAtLeast(adapterVersion, recommendedVersion)) {
                    IntegrationStep(adapterVersion, null, 1)
                } else {
                    IntegrationStep(
                        adapterVersion,
                        "The Adapter is not supported, please try update " +
                                "version to $recommendedVersion", 8
                    )
                }

                item.sdk = if (inAppAdapter == emptyAdapter) {
                    IntegrationStep("Invalid", "", 8)
                } else {
                    // Fails when the adapter activity is not available
                    checkNotNull(inAppAdapter.getActivityClass())
                    item.config = getFormatStatus(network.id, inAppAdapter)
                    val sdkVersion = inAppAdapter.getSDKVersion()
                    val minSdkVersion = inAppAdapter.getMinSDKVersion()
                    if (isVersionAtLeast(sdkVersion, minSdkVersion)) {
                        (inAppAdapter.config as MediationConfig).loadAppId(config, null)
                        // The app id is loaded from the cached config just before the adapter is
                        // asked for an integration error; a null error means the SDK row passes.
                        val integrationError = inAppAdapter.getIntegrationError(context)
                        if (integrationError == null) {
                            IntegrationStep(sdkVersion, null, 1)
                        } else {
                            IntegrationStep(sdkVersion, integrationError, 8)
                        }
                    } else {
                        IntegrationStep(
                            sdkVersion,
                            "Minimum ad network sdk version required: \n$minSdkVersion",
                            8
                        )
                    }
                }
            } catch (ignored: Throwable) {
                // Any throw in the checks above, including the null activity check, marks the SDK
                // as not integrated. Values already assigned to the item, such as version, are
                // kept.
                item.sdk = IntegrationStep("Not integrated", null, 8)
            }
            // Either field at status 8 puts the row in the error group; any other combination
            // counts as passing.
            if (item.sdk.status == 8 || item.version.status == 8) {
                hasErrorsItems.add(item)
            } else {
                adapterRows.add(item)
            }
        }
        // Error rows go to the front, and not-integrated rows are appended only after the summary
        // is computed.
        adapterRows.addAll(0, hasErrorsItems)
        // Counts are taken before not-integrated rows are added. With 2 failing and 3 passing rows
        // the summary shows 3/5; with no failures and 4 passing, 4; with neither, 0 over the
        // number of not-integrated networks.
        summary = if (hasErrorsItems.isNotEmpty()) {
            IntegrationStep(
                "${adapterRows.size - hasErrorsItems.size}/${adapterRows.size}",
                null, 7, "Mediation adapters "
            )
        } else if (adapterRows.isNotEmpty()) {
            IntegrationStep(
                adapterRows.size.toString(), null, 1,
                "Mediation adapters "
            )
        } else {
            IntegrationStep(
                "0/" + notIntegratedItems.size, null, 8,
                "Mediation adapters "
            )
        }
        adapterRows.addAll(notIntegratedItems)
        // The country code comes from the cached config location; without a config or location the
        // step keeps its defaults.
        countryInfo = config?.location?.let {
            IntegrationStep(it, null, 1, "Country ISO code")
        } ?: IntegrationStep()
    }

    /**
     * Combines all providers of the network in the cached config into a bit mask of the formats
     * that have a positive eCPM at each provider's index, then maps the mask to a step.
     */
    fun getFormatStatus(networkId: Int, adapter: MediationAdapterBase): IntegrationStep {
        val config = config
        return if (config == null) {
            IntegrationStep(
                status = if (AppServices.networkState.isNetworkAvailable()) 0 else 2
            )
        } else {
            val formatCount = 5
            // Stays unchanged when no provider of the network is found
            val checkedState = 100
            val nonFormatState = 0
            // Holds the sentinel until a matching provider is found. It then becomes an empty mask
            // and gains one bit for each format found.
            var formatState = checkedState
            val formats = arrayOf(
                AdFormat.BANNER, AdFormat.INTERSTITIAL, AdFormat.REWARDED,
                AdFormat.APP_OPEN, AdFormat.NATIVE
            )
            for ((unitIndex, unit) in config.providers.withIndex()) {
                if (unit.source.id != networkId) continue

                if (formatState == checkedState) {
                    formatState = nonFormatState
                }
                for (formatIndex in 0 until formatCount) {
                    val format = formats[formatIndex]
                    val formatMask = 1 shl format.getBit()
                    // Bits already set by an earlier provider of the same network are skipped, so
                    // several providers add up their formats by OR.
                    if (formatState and formatMask == formatMask) continue

                    // eCPM lists are indexed by provider position. For a provider at index 2 and a
                    // list [0.0, 1.2, 0.5] for a format, 0.5 > 0 enables that format.
                    val ecpmList = config.ecpmByType.get(format.getValue())
                    if (ecpmList != null && unitIndex < ecpmList.size
                        && ecpmList.get(unitIndex) > 0.0
                    ) {
                        formatState = formatState or formatMask
                    }
                }
            }
            // An empty mask means providers exist but none has a positive eCPM for these formats;
            // the unchanged sentinel means no provider of the network was found.
            if (formatState == nonFormatState) {
                IntegrationStep("Paused", status = 3)
            } else if (formatState == checkedState) {
                IntegrationStep("In progress", status = 5)
            } else {
                val error = (adapter.config as MediationConfig).lastError
                // A last error with code 10 on the adapter's config overrides Ready, and its
                // message becomes the subtitle.
                if (error != null && error.getCode() == 10) {
                    IntegrationStep("Invalid", error.getMessage(), 6)
                } else {
                    // Joins the labels of every enabled format with commas, in the fixed order
                    // banner, interstitial, rewarded, app open, native.
                    val textBuilder = StringBuilder()
                    for (formatIndex in 0 until formatCount) {
                        val format = formats[formatIndex]
                        if (formatState and (1 shl format.getBit()) == 1 shl format.getBit()) {
                            if (textBuilder.isNotEmpty()) {
                                textBuilder.append(", ")
                            }
                            textBuilder.append(format.getLabel())
                        }
                    }
                    IntegrationStep("Ready", textBuilder.toString(), 4)
                }
            }
        }
    }

    fun getMinApiStatus(): IntegrationStep {
        // ApplicationInfo.minSdkVersion exists from API 24 onward, so older devices get a default
        // step.
        return if (Build.VERSION.SDK_INT >= 24) {
            val minVersion = PackageActivityResolver.getApplicationInfo(context)
                .minSdkVersion.toString()
            IntegrationStep(minVersion, null, 1, "Minimum API")
        } else {
            IntegrationStep()
        }
    }

    fun checkPermission(permission: String, isDangerous: Boolean, description: String): IntegrationStepView {
        // Dangerous permissions are checked as runtime grants. Others are checked only by whether
        // the manifest requests them. The result is null when the package info has no requested
        // permissions or its lookup throws, and a throw is also logged.
        val permissionState = if (isDangerous) {
            ContextCompat.checkSelfPermission(context, permission) ==
                    PackageManager.PERMISSION_GRANTED
        } else {
            try {
                PackageActivityResolver.getPackageInfo(context, PackageManager.GET_PERMISSIONS)
                    .requestedPermissions?.any { it == permission }
            } catch (e: Throwable) {
                ErrorLogger.log(
                    e, StringUtils.withSeparator("Find $permission", ' '),
                    AppServices.instance, Log.ERROR
                )
                null
            }
        }
        val status = when (permissionState) {
            null -> IntegrationStep(subtitle = "Failed to check permission", status = 8)
            true -> IntegrationStep("Granted", description, 1)
            false -> IntegrationStep("Denied", description, 7)
        }
        return IntegrationStepView(context).let {
            // The title is the part after the last dot, e.g. android.permission.INTERNET shows
            // INTERNET.
            it.titleView.text = permission.substringAfterLast('.')
            it.bind(status)
        }
    }

    companion object {
        /**
         * Returns true when either version is null or empty, or both are equal. Otherwise it
         * compares dot-separated parts as integers, treating missing parts as 0, so 1.2 meets
         * 1.2.0 and 1.10 meets 1.9 but 1.2 fails 1.3. A part that is not an integer, such as
         * 2-beta, throws NumberFormatException.
         */
        @JvmStatic
        fun isVersionAtLeast(version: String?, requiredVersion: String?): Boolean {
            if (version == requiredVersion || version.isNullOrEmpty()
                || requiredVersion.isNullOrEmpty() ||
                version == requiredVersion
            ) {
                return true
            }
            val versionParts = version.split(".")
            val requiredParts = requiredVersion.split(".")
            val partsCount = maxOf(versionParts.size, requiredParts.size)
            for (i in 0 until partsCount) {
                val versionPart = if (i < versionParts.size) versionParts[i].toInt() else 0
                val requiredPart = if (i < requiredParts.size) requiredParts[i].toInt() else 0
                if (versionPart < requiredPart) {
                    return false
                }
                if (versionPart > requiredPart) {
                    return true
                }
            }
            return true
        }
    }
}
