/*
 * Pairs a mediation ad with a timestamp supplied by the caller; the class itself does no checks.
 */
package com.velvovik.internal.services

import com.velvovik.mediation.core.MediationAd

internal class TimedAd(
    @JvmField val ad: MediationAd,
    @JvmField val timestamp: Long
)
