/*
 * Compares IntegrationEntry objects by their order field, ascending, exactly as
 * IntegrationOrderComparator does; other element types fail the cast.
 */
package com.velvovik.internal.integration;

import java.util.Comparator;

import kotlin.comparisons.ComparisonsKt;

public final class IntegrationRankComparator implements Comparator {
    @Override
    public final int compare(Object p1, Object p2) {
        return ComparisonsKt.compareValues(((IntegrationEntry) p1).order, ((IntegrationEntry) p2).order);
    }
}
