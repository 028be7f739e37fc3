/*
 * Base for a mediated ad that keeps its identity and price fields, an expiry flag, a weakly held
 * listener and an optional impression tracker. setInformation copies fields from another ad,
 * setAdExpired and onViewImpression report to the listener, and destroy logs, then clears the
 * listener and tracker and marks the ad expired.
 */
package com.velvovik.mediation.core

import android.util.Log
import android.view.View
import androidx.annotation.CallSuper
import androidx.annotation.MainThread
import com.velvovik.internal.AdapterHolder
import com.velvovik.internal.content.ImpressionTracker
import com.velvovik.internal.mediation.AdNetworkInfo
import com.velvovik.internal.services.SdkService
import com.velvovik.mediation.DebugUnit
import com.velvovik.mediation.DebugUnitLogger
import com.velvovik.mediation.api.MediationAdListener
import java.lang.ref.WeakReference

abstract class MediationAdBase : MediationAd {

    @JvmField
    internal var internalAdExpired = false

    final override var sourceId: Int = 33

    final override var unitId: String = ""

    final override var creativeId: String? = null

    final override var costPerMille: Double = 0.0

    final override var revenuePrecision: Int = 2

    private val listenerHolder = AdapterHolder<MediationAdListener>(null)
    final override var extras: MediationParameters? = null

    constructor() {

    }

    @Suppress("DEPRECATION")
    @Deprecated("Not use this constructor with deprecated Source Id values")
    constructor(sourceId: Int, unitId: String) {
        this.sourceId = sourceId
        this.unitId = unitId
    }

    // The listener is held by a weak reference
    final override var listener: MediationAdListener?
        get() = listenerHolder.reference?.get()
        set(value) {
            // The getter returns null once the listener is garbage collected, because the ad holds
            // no strong reference to it.
            listenerHolder.reference = if (value != null) WeakReference(value) else null
        }

    override val isExpired: Boolean
        get() = internalAdExpired

    fun setAdExpired() {
        internalAdExpired = true
        // The flag is set before the callback, so isExpired already reads true inside onAdExpired.
        listener?.onAdExpired(this)
    }

    @CallSuper
    override fun destroy() {
        // The log target is chosen before the listener is cleared below, so the destroy message
        // can still go to the listener.
        val logger: DebugUnit = listener ?: SdkService
        val message = "Destroy ${if (this is MediationAdBid) "Bid" else "Ad"}: $unitId"
        if (DebugUnitLogger.isLoggable(logger, Log.VERBOSE)) {
            DebugUnitLogger.log(logger, "${sourceName}: $message", Log.VERBOSE)
        }

        listener = null
        creativeId = null
        revenuePrecision = 0
        internalAdExpired = true
        // Nulling the tracker after closing it lets overrideImpressionHandling create a new one
        // later.
        internalImpressionTracker?.close()
        internalImpressionTracker = null
    }

    final override var sourceName: String?
        get() {
            // The name is looked up from sourceId on every read, and the setter discards any
            // value.
            return AdNetworkInfo.getInfo(sourceId).name
        }
        @Deprecated("Not supported")
        set(_) {
        }

    fun setInformation(ad: MediationAd) {
        sourceId = ad.sourceId
        costPerMille = ad.costPerMille
        revenuePrecision = ad.revenuePrecision
        unitId = ad.unitId
        creativeId = ad.creativeId
        extras = ad.extras
        if (ad is MediationAdBase) {
            // The listener is not copied, and ads from other classes keep the current expiry flag.
            internalAdExpired = ad.internalAdExpired
        }
    }

    // Helper VIEWS Function
    @JvmField
    internal var internalImpressionTracker: ImpressionTracker? = null

    @MainThread
    open fun onViewImpression(view: View) {
        listener?.onAdImpression(this)
    }

    @MainThread
    fun overrideImpressionHandling(view: View) {
        // Only the first call creates a tracker, so a later call with another view is ignored
        // until destroy.
        if (internalImpressionTracker != null) return
        internalImpressionTracker = ImpressionTracker(view, this)
    }
}
