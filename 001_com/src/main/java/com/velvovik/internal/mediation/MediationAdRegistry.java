/*
 * Indexed collection of mediation ad units that callers read by count and position, and can
 * replace, remove, enable or disable.
 */
package com.velvovik.internal.mediation;

import com.velvovik.mediation.DebugUnit;

public interface MediationAdRegistry extends DebugUnit {

    int getAdCount();

    MediationAdUnit getAdAt(int index);

    void replaceAd(MediationAdUnit oldAdUnit, MediationAdUnit newAdUnit);

    void removeAd(MediationAdUnit mediationAdUnit);

    void setAdEnabled(MediationAdUnit mediationAdUnit, boolean enabled);

}
