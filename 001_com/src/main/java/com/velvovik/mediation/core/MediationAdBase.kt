/*
 * Holds the shared state of one mediated ad. This includes source, unit, revenue and creative
 * metadata, a weakly held listener, an expiry flag and an optional impression tracker. The
 * listener hears about expiry through setAdExpired and about impressions through onViewImpression.
 * setInformation copies metadata from another ad. destroy logs, clears the listener and creative,
 * marks the ad expired and closes the tracker.
 */
package com.velvovik.mediation.core

import android.view.View
import androidx.annotation.CallSuper
import androidx.annotation.MainThread
import com.velvovik.internal.CallbackRef
import com.velvovik.internal.content.ImpressionTracker
import com.velvovik.internal.mediation.AdSource
import com.velvovik.internal.services.AppServices
import com.velvovik.mediation.DebugUnit
import com.velvovik.mediation.debug
import com.velvovik.mediation.isDebugLogEnabled
import com.velvovik.mediation.api.MediationAdListener
import java.lang.ref.WeakReference
import kotlin.jvm.JvmField

@Suppress("PropertyName")
abstract class MediationAdBase : MediationAd {

    constructor()

    @Deprecated(message = "Not use this constructor with deprecated Source Id values")
    constructor(sourceId: Int, unitId: String) : this() {
        this.sourceId = sourceId
        this.unitId = unitId
    }

    /**
     * Unique identifier of the ad source in CAS mediation system
     */
    final override var sourceId: Int = 33

    final override var unitId: String = ""

    final override var costPerMille: Double = 0.0

    /**
     * Precision of the reported revenue, `2` by default.
     */
    final override var revenuePrecision: Int = 2

    final override var extras: MediationParameters? = null

    final override var creativeId: String? = null

    private val listenerRef = CallbackRef<Any>(null)

    // The listener is held weakly
    final override var listener: MediationAdListener?
        get() = listenerRef.reference?.get() as MediationAdListener?
        set(value) {
            // Holding a WeakReference keeps the ad from retaining the listener; once the listener
            // is collected, the getter returns null and callbacks are skipped.
            listenerRef.reference = if (value != null) WeakReference(value) else null
        }

    @JvmField
    internal var internalAdExpired: Boolean = false

    @JvmField
    internal var internalImpressionTracker: ImpressionTracker? = null

    override val isExpired: Boolean
        get() = internalAdExpired

    fun setAdExpired() {
        internalAdExpired = true
        // The flag is set before notifying, so a listener that reads isExpired inside onAdExpired
        // already sees true.
        listener?.onAdExpired(this)
    }

    @CallSuper
    override fun destroy() {
        // Logs through the listener when one is set, otherwise through AppServices; this must run
        // before the listener is cleared below.
        val listener: DebugUnit = listener ?: AppServices
        val message = "Destroy ${if (this is MediationAdBid) "Bid" else "Ad"}: $unitId"
        if (listener.isDebugLogEnabled(2)) {
            listener.debug("$sourceName: $message", 2)
        }
        this.listener = null
        creativeId = null
        revenuePrecision = 0
        // After destroy, isExpired reports true.
        internalAdExpired = true
        internalImpressionTracker?.close()
        internalImpressionTracker = null
    }

    /**
     * Derived from sourceId through the AdSource lookup; assigned values are discarded.
     */
    final override var sourceName: String?
        get() = AdSource[sourceId].name
        @Deprecated(message = "Not supported")
        set(value) {
            // Not supported
        }

    fun setInformation(ad: MediationAd) {
        sourceId = ad.sourceId
        costPerMille = ad.costPerMille
        revenuePrecision = ad.revenuePrecision
        unitId = ad.unitId
        creativeId = ad.creativeId
        extras = ad.extras
        // For other MediationAd types, this ad keeps its current expiry flag.
        if (ad is MediationAdBase)
            internalAdExpired = ad.internalAdExpired
    }

    /**
     * Connect View to track impressions of ad view.
     *
     * Calls are ignored while an impression tracker is already attached.
     * @param view The ad view is to be checked for impressions.
     */
    @MainThread
    fun overrideImpressionHandling(view: View) {
        // Only the first tracker is kept; later views are ignored until destroy clears it.
        if (internalImpressionTracker != null) return
        internalImpressionTracker = ImpressionTracker(view, this)
    }

    /**
     * Notifies the listener of an ad impression for the [view].
     */
    @MainThread
    open fun onViewImpression(view: View) {
        // Nothing happens when no listener is set or it has been collected.
        listener?.onAdImpression(this)
    }
}
