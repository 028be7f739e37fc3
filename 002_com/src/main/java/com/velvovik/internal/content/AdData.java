/*
 * Read-only view of a loaded ad: source name, id and version, format, unit label and unit id, CPM,
 * revenue precision and creative id.
 */
package com.velvovik.internal.content;

import com.velvovik.sdk.AdFormat;
import com.velvovik.sdk.AdRevenuePrecision;

public interface AdData {

    String getSourceName();

    int getSourceId();

    String getSourceVersion();

    AdFormat getFormat();

    String getUnitLabel();

    String getSourceUnitId();

    double getCpm();

    @AdRevenuePrecision
    int getRevenuePrecision();

    String getCreativeId();
}
