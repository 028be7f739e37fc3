/*
 * Describes one ad through read-only getters: its network and unit identifiers, label, revenue and
 * CPM, creative, placement and format, and it extends DebugUnit.
 */
package com.velvovik.internal.content;

import com.velvovik.mediation.DebugUnit;
import com.velvovik.sdk.AdFormat;

public interface AdInfo extends DebugUnit {

    int getSourceId();

    int getRevenuePrecision();

    String getNetworkName();

    String getUnitId();

    String getSourceUnitId();

    String getUnitLabel();

    double getRevenue();

    double getCpm();

    String getCreativeId();

    String getPlacement();

    AdFormat getFormat();

}
