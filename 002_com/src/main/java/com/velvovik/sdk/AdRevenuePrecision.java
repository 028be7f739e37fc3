package com.velvovik.sdk;

import androidx.annotation.IntDef;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Indicates that precision is ad revenue.
 */
@Retention(RetentionPolicy.SOURCE)
@IntDef({
        // Qualifies how far a reported CPM can be relied on; UNKNOWN is the zero value.
        AdRevenuePrecision.UNKNOWN,
        AdRevenuePrecision.PRECISE,
        AdRevenuePrecision.FLOOR,
        AdRevenuePrecision.ESTIMATED,
})
public @interface AdRevenuePrecision {

    /**
     * Indicates that the ad revenue precision is unknown.
     */
    int UNKNOWN = 0;

    /**
     * Indicates that the ad revenue is exact.
     */
    int PRECISE = 1;

    /**
     * Indicates that the ad revenue is a minimum.
     */
    int FLOOR = 2;

    /**
     * Indicates that the ad revenue is an estimate.
     */
    int ESTIMATED = 3;
}
