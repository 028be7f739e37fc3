/*
 * Defines the error value handed to ad callbacks: an integer code plus a message that is never
 * null. The shared constants are built once through the same constructors that callers use. When
 * no message is given, the static describe switch supplies the text for the code. The one-argument
 * String constructor always gives an internal-error code. AdError itself does not override equals,
 * so compare errors with getCode() rather than with equals against the constants.
 */
package com.cleversolutions.ads;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.velvovik.sdk.AdErrorCode;

/**
 * Error of an ad load or show: one of the {@link AdErrorCode} values and a readable message.
 * <p>
 * Declared in Java so that Kotlin callers may read {@code error.code} as well as
 * {@code error.getCode()}. Open for subclasses that carry more detail.
 */
public class AdError {

    /**
     * Code of {@link AdErrorCode#INTERNAL_ERROR} as a plain constant.
     */
    public static final int CODE_INTERNAL_ERROR = AdErrorCode.INTERNAL_ERROR;

    /**
     * Ad was not loaded or is already showing an ad or was disposed or destroyed.
     */
    @NonNull
    public static final AdError NOT_READY = new AdError(AdErrorCode.NOT_READY);

    /**
     * The ad request was successful, but no ad was returned due to lack of ad inventory.
     */
    @NonNull
    public static final AdError NO_FILL = new AdError(AdErrorCode.NO_FILL);

    /**
     * The SDK has not been initialized.
     */
    @NonNull
    public static final AdError NOT_INITIALIZED = new AdError(AdErrorCode.NOT_INITIALIZED);

    /**
     * The request has been loaded, but never received response from Ad Network.
     */
    @NonNull
    public static final AdError TIMEOUT = new AdError(AdErrorCode.TIMEOUT);

    /**
     * The request to the server was not made because the user is offline.
     */
    @NonNull
    public static final AdError NO_CONNECTION = new AdError(AdErrorCode.NO_CONNECTION);

    /**
     * The loaded ad has expired and was released.
     * AdErrorCode has no code of its own for expiry, so it is reported as not ready.
     */
    @NonNull
    public static final AdError EXPIRED = new AdError(AdErrorCode.NOT_READY, "Ad expired");

    /**
     * Stored exactly as passed; the constructors do not check that it is one of the AdErrorCode
     * values.
     */
    @AdErrorCode
    private final int code;

    /**
     * Never null, because the main constructor replaces a null message with describe(code).
     */
    @NonNull
    private final String message;

    /**
     * @param code    one of the {@link AdErrorCode} values.
     * @param message description of the error, or null to use the description of the code.
     */
    public AdError(@AdErrorCode int code, @Nullable String message) {
        this.code = code;
        // For example, new AdError(AdErrorCode.NO_FILL, null) gets "No Fill", while EXPIRED keeps
        // "Ad expired" even though its code is NOT_READY.
        this.message = message != null ? message : describe(code);
    }

    /**
     * Error with the description of the code as message.
     */
    public AdError(@AdErrorCode int code) {
        this(code, null);
    }

    /**
     * Internal error with the given message.
     */
    public AdError(@Nullable String message) {
        // A null message still gets the INTERNAL_ERROR description "Internal error" through the
        // main constructor.
        this(AdErrorCode.INTERNAL_ERROR, message);
    }

    /**
     * One of the {@link AdErrorCode} values.
     */
    @AdErrorCode
    public int getCode() {
        return code;
    }

    /**
     * Description of the error.
     */
    @NonNull
    public String getMessage() {
        return message;
    }

    /**
     * Returns only the message, so a logged error shows its text but not its code.
     */
    @NonNull
    @Override
    public String toString() {
        return getMessage();
    }

    /**
     * Description of each code, taken from the {@link AdErrorCode} documentation.
     */
    @NonNull
    private static String describe(int code) {
        // A code that none of the cases match gets "Error code " followed by the number, so
        // describe never returns null.
        switch (code) {
            case AdErrorCode.INTERNAL_ERROR:
                return "Internal error";
            case AdErrorCode.NOT_READY:
                return "Ad are not ready";
            case AdErrorCode.REJECTED:
                return "Ad rejected by the mediation adapter";
            case AdErrorCode.NO_FILL:
                return "No Fill";
            case AdErrorCode.REACHED_CAP:
                return "Reached cap for user";
            case AdErrorCode.NOT_INITIALIZED:
                return "SDK not initialized";
            case AdErrorCode.TIMEOUT:
                return "Timeout";
            case AdErrorCode.NO_CONNECTION:
                return "No internet connection";
            case AdErrorCode.CONFIGURATION_ERROR:
                return "Invalid configuration";
            case AdErrorCode.NOT_PASSED_INTERVAL:
                return "Interval between impressions has not yet passed";
            case AdErrorCode.ALREADY_DISPLAYED:
                return "Ad already displayed";
            case AdErrorCode.NOT_FOREGROUND:
                return "Application is not in foreground";
            default:
                return "Error code " + code;
        }
    }
}
