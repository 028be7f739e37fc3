package com.cleversolutions.ads

import android.location.Location
import androidx.annotation.IntRange
import androidx.annotation.Size
import kotlin.annotation.AnnotationRetention
import kotlin.annotation.MustBeDocumented
import kotlin.annotation.Retention

/**
 * Request Configuration allows setting different targeting detalization
 * for all Advertisement requesting in current application session to giving more accurate
 * information about user and their interests.
 */
class TargetingOptions internal constructor() {

    /**
     * Indicate the App user identifier.
     *
     * This identifier may base on a deterministic or probabilistic method.
     * For example, you might use a hash of a login ID or an alphanumeric ID.
     * Don't use personally identifiable information, such as an email address or phone number.
     */
    var userID: String? = null

    /**
     * Indicate the method of assigning a gender to the user.
     *
     * @see GENDER_UNKNOWN
     * @see GENDER_FEMALE
     * @see GENDER_MALE
     */
    @get:Gender
    @setparam:Gender
    var gender: Int = 0

    /**
     * Indicate the age of the user. Valid range from 0 to 99.
     */
    @setparam:IntRange(from = 0, to = 99)
    var age: Int = 0

    /**
     * Indicate the location of user device.
     *
     * For example, use [code]Location location = new Location(LocationManager.GPS_PROVIDER);[/code]
     */
    var location: Location? = null

    /**
     * Allow the SDK to collect a user's location.
     *
     * The default value is `false`.
     */
    var locationCollectionEnabled: Boolean = false

    /**
     * Indicate an array of keywords that apply to the user.
     *
     * These keywords help describe the interests or intent of the enduser.
     * For example “Games”, “Sports”, “Form Filling”, etc.
     *
     * Up to 25 keywords are allowed for user.
     */
    @setparam:Size(max = 25)
    var keywords: Set<String>? = null

    /**
     * The content url hint to help provide relevant ads.
     * The maximum value length is 512 chars.
     */
    @setparam:Size(max = 512)
    var contentUrl: String? = null

    /**
     * GENDER_UNKNOWN equals 0, the default of gender, so an unset gender never asks for gender
     * targeting.
     */
    companion object {
        /**
         * The gender of the user is unknown or Other. Use to avoid gender targeting.
         */
        const val GENDER_UNKNOWN = 0

        /**
         * This audience should receive Ads that are targeted for Men.
         */
        const val GENDER_MALE = 1

        /**
         * This audience should receive Ads that are targeted for Woman.
         */
        const val GENDER_FEMALE = 2
    }

    /**
     * Binary-retention marker with no value list of its own; it documents that gender takes the
     * GENDER_* constants but does not restrict the value by itself.
     */
    @Retention(AnnotationRetention.BINARY)
    @MustBeDocumented
    annotation class Gender
}
