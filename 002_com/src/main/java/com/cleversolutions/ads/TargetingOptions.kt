package com.cleversolutions.ads

import android.location.Location
import androidx.annotation.IntDef
import androidx.annotation.IntRange
import androidx.annotation.Size
import kotlin.annotation.AnnotationRetention
import kotlin.annotation.MustBeDocumented
import kotlin.annotation.Retention

/**
 * Holds plain mutable fields with no synchronization or validation; the annotations only guide
 * lint, so out-of-range ages, gender values or long URLs still get stored at runtime.
 */
class TargetingOptions {

    /**
     * Set user gender for serve targeted ads.
     *
     * Default: [GENDER_UNKNOWN]
     */
    @get:Gender
    @setparam:Gender
    var gender = GENDER_UNKNOWN

    /**
     * Set user age for serve targeted ads.
     *
     * Default: 0 is Unknown
     */
    @setparam:IntRange(from = 0, to = 99)
    var age: Int = 0

    /**
     * Set user location for serve targeted ads.
     *
     * Default: null
     */
    var location: Location? = null

    /**
     * Set is SDK need collect user location for serve targeted ads.
     *
     * Default: false
     */
    var locationCollectionEnabled: Boolean = false

    /**
     * Set group of keywords for serve targeted ads.
     *
     * Default: null
     */
    var keywords: Set<String>? = null

    /**
     * Set the content URL for serve targeted ads.
     *
     * Default: null
     */
    @setparam:Size(max = 512)
    var contentUrl: String? = null

    /**
     * Set userID for serve targeted ads.
     *
     * Default: null
     */
    var userID: String? = null

    /**
     * The gender values match the Gender IntDef below, and unknown is 0 so a new instance starts
     * out unknown.
     */
    companion object {
        /**
         * Male gender value
         */
        const val GENDER_MALE = 1

        /**
         * Female gender value
         */
        const val GENDER_FEMALE = 2

        /**
         * Unknown gender value
         */
        const val GENDER_UNKNOWN = 0
    }

    /**
     * The annotation type with this annotation should contain only one of
     * defined gender options.
     *
     * @see TargetingOptions.GENDER_MALE
     *
     * @see TargetingOptions.GENDER_FEMALE
     *
     * @see TargetingOptions.GENDER_UNKNOWN
     */
    @MustBeDocumented
    @Retention(AnnotationRetention.BINARY)
    @IntDef(TargetingOptions.GENDER_MALE, TargetingOptions.GENDER_FEMALE, TargetingOptions.GENDER_UNKNOWN)
    annotation class Gender
}
