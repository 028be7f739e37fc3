package com.velvovik.sdk;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * Information about a loaded or shown ad.
 * <p>
 * Declared in Java so that Kotlin callers may read {@code info.revenue} as well as
 * {@code info.getRevenue()}.
 */
public interface AdContentInfo {

    /**
     * Format of the ad.
     */
    @NonNull
    AdFormat getFormat();

    /**
     * Display name of the ad source (network) that served the ad.
     */
    @NonNull
    String getSourceName();

    /**
     * Identifier of the ad source, one of the {@code AdSourceId} values.
     */
    int getSourceId();

    /**
     * Unit identifier of the ad in the ad source, if known.
     */
    @Nullable
    String getSourceUnitId();

    /**
     * Creative identifier of the ad given by the ad source, if known.
     */
    @Nullable
    String getCreativeId();

    /**
     * Revenue of one impression of the ad in USD.
     */
    double getRevenue();

    /**
     * How precise {@link #getRevenue()} is, one of the {@link AdRevenuePrecision} values.
     */
    @AdRevenuePrecision
    int getRevenuePrecision();

    /**
     * Number of ads shown in the session, this one included.
     */
    int getImpressionDepth();

    /**
     * Total revenue in USD of all ads shown to the user.
     */
    double getRevenueTotal();
}
