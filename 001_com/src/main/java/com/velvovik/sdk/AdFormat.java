/*
 * Each constant carries five fixed values set once by the private constructor; nothing in the enum
 * changes after that.
 */
package com.velvovik.sdk;

import androidx.annotation.NonNull;

/**
 * Format of an ad unit.
 * <p>
 * {@link #getValue()} indexes per-format tables (loaders, eCPM lists, load options) and runs
 * from 0 to 6. {@link #getBit()} is the flag of the format in format masks; {@code AdType.toFlag()}
 * returns the same flag for the matching type, so both kinds of flag can be joined in one mask. {@link #getField()} is the prefix of the format's
 * keys in the network parameters ({@code <field>_id}); the ad view formats share the banner keys.
 * <p>
 * Declared in Java so that Kotlin callers may use {@code format.bit} as well as
 * {@code format.getBit()}.
 */
public enum AdFormat {
    /**
     * The bits are distinct powers of two, so formats join into a mask with or: BANNER and
     * REWARDED give 1 or 4 = 5, and (5 and 4) != 0 finds REWARDED in it.
     */
    BANNER(0, 1, "Banner", "banner", true),
    INTERSTITIAL(1, 2, "Interstitial", "inter", false),
    REWARDED(2, 4, "Rewarded", "reward", false),
    /**
     * Value order and bit order differ: APP_OPEN has index 3 but bit 64, and NATIVE has index 4
     * but bit 8, so neither can be computed from the other.
     */
    APP_OPEN(3, 64, "AppOpen", "appopen", false),
    NATIVE(4, 8, "Native", "native", false),
    /**
     * MEDIUM_RECTANGLE and INLINE_BANNER reuse the field "banner", so all three ad view formats
     * read the same banner_id key.
     */
    MEDIUM_RECTANGLE(5, 32, "MREC", "banner", true),
    INLINE_BANNER(6, 16, "Inline", "banner", true);

    private final int value;
    private final int bit;
    @NonNull
    private final String label;
    @NonNull
    private final String field;
    private final boolean adView;

    AdFormat(int value, int bit, @NonNull String label, @NonNull String field, boolean adView) {
        this.value = value;
        this.bit = bit;
        this.label = label;
        this.field = field;
        this.adView = adView;
    }

    /**
     * Index of the format, from 0 to 6.
     */
    public int getValue() {
        return value;
    }

    /**
     * Flag of the format in format masks.
     */
    public int getBit() {
        return bit;
    }

    /**
     * Readable name of the format.
     */
    @NonNull
    public String getLabel() {
        return label;
    }

    /**
     * Prefix of the format's keys in network parameters.
     */
    @NonNull
    public String getField() {
        return field;
    }

    /**
     * True for the formats shown in a banner view: banner, medium rectangle and inline banner.
     */
    public boolean isAdView() {
        return adView;
    }
}
