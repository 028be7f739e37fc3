/*
 * Sorts IntegrationEntry objects by their order field, ascending; any other element type fails the
 * cast.
 */
package com.velvovik.internal.integration;

import java.util.Comparator;

import kotlin.comparisons.ComparisonsKt;

public final class IntegrationOrderComparator implements Comparator {
    @Override
    public final int compare(Object p1, Object p2) {
        return ComparisonsKt.compareValues(((IntegrationEntry) p1).order, ((IntegrationEntry) p2).order);
    }
}
