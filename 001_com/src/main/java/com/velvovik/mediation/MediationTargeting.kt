/*
 * Declares only read-only properties, so an adapter can read the targeting through this type but
 * not change it. Nullable members such as appName, advertId or the blocked sets may have no value,
 * while non-null ones like appVersion, carrierName and userId always return a string.
 */
package com.velvovik.mediation

/**
 * Targeting information about the application, the device and the user, passed to adapters with
 * each request.
 */
interface MediationTargeting {

    val appName: String?

    val appVersion: String

    val appVersionCode: Long

    val appSetId: String?

    val appStorePackage: String

    val appStoreUrl: String?

    val appStoreCategory: String?

    val deviceType: Int

    val deviceUserAgent: String?

    /**
     * MD5 hash of the device identifier.
     */
    val deviceIdMD5: String?

    val ipV4: String?

    val ipV6: String?

    /**
     * Advertising identifier, or `null` if not available.
     */
    val advertId: String?

    val advertIdTracking: Int

    val advertLimitTracking: Int

    val carrierName: String

    val secureRequest: Int

    val countryIso3: String

    val blockedIABCategory: Set<String>?

    val blockedAdDomain: Set<String>?

    val blockedAdApps: Set<String>?

    val userId: String
}
