package com.velvovik.sdk;

import androidx.annotation.IntDef;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * The `int` Enum representing possible error codes received on ad load.
 */
@Retention(RetentionPolicy.SOURCE)
@IntDef({
        // Values 4 and 5 are unused; a new code must not reuse a value already listed.
        AdErrorCode.INTERNAL_ERROR,
        AdErrorCode.NOT_READY,
        AdErrorCode.REJECTED,
        AdErrorCode.NO_FILL,
        AdErrorCode.REACHED_CAP,
        AdErrorCode.NOT_INITIALIZED,
        AdErrorCode.TIMEOUT,
        AdErrorCode.NO_CONNECTION,
        AdErrorCode.CONFIGURATION_ERROR,
        AdErrorCode.NOT_PASSED_INTERVAL,
        AdErrorCode.ALREADY_DISPLAYED,
        AdErrorCode.NOT_FOREGROUND,
})
public @interface AdErrorCode {

    /**
     * Internal error occurred within the SDK.
     */
    int INTERNAL_ERROR = 0;

    /**
     * Ad was not loaded or is already showing an ad
     * or was disposed or destroyed.
     */
    int NOT_READY = 1;

    /**
     * Indicates that the ad failed to show due to a temporary failure in the mediation adapter.
     */
    int REJECTED = 2;

    /**
     * The ad request was successful,
     * but no ad was returned due to lack of ad inventory.
     */
    int NO_FILL = 3;

    /**
     * Indicates that the ad has reached the capping limits for displaying ads.
     */
    int REACHED_CAP = 6;

    /**
     * Indicates that the SDK has not been initialized.
     */
    int NOT_INITIALIZED = 7;

    /**
     * The request has been loaded, but never received response from Ad Network.
     */
    int TIMEOUT = 8;

    /**
     * The request to the server was not made because the user is offline.
     */
    int NO_CONNECTION = 9;

    /**
     * Indicates that the SDK has invalid configuration.
     */
    int CONFIGURATION_ERROR = 10;

    /**
     * Indicates that the show interval has not passed since the last ad was shown.
     */
    int NOT_PASSED_INTERVAL = 11;

    /**
     * Indicates that the ad has already shown and cannot be shown again
     * until a new ad is loaded.
     */
    int ALREADY_DISPLAYED = 12;

    /**
     * Indicates that the ad cannot be shown because the app is not in the foreground.
     */
    int NOT_FOREGROUND = 13;
}
