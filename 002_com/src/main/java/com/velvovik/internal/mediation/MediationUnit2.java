/*
 * Debug unit holding an index-addressed list of mediation ads that can be added, marked active or
 * inactive, or replaced; getAd may return null.
 */
package com.velvovik.internal.mediation;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.velvovik.mediation.DebugUnit;

public interface MediationUnit2 extends DebugUnit {

    int getAdCount();

    @Nullable
    MediationAdBase2 getAd(int index);

    void addAd(@NonNull MediationAdBase2 ad);

    void setAdActive(@NonNull MediationAdBase2 ad, boolean active);

    void replaceAd(@NonNull MediationAdBase2 oldAd, @NonNull MediationAdBase2 newAd);
}
