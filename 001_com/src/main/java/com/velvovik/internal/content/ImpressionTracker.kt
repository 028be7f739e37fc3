/*
 * Polls an ad view on the main thread every 250 ms and reports an impression through
 * onViewImpression once the view has been found visible on two checks. Checks where the view is
 * hidden do not reset the count, so the two visible checks need not be in a row. Weak references
 * keep the view and ad alive only as long as other code holds them, and close stops polling.
 */
package com.velvovik.internal.content

import android.graphics.Rect
import android.view.View
import com.velvovik.mediation.core.MediationAdBase
import com.velvovik.sdk.base.CASHandler
import java.io.Closeable
import java.lang.ref.WeakReference

internal class ImpressionTracker(
    view: View,
    adContent: MediationAdBase
) : Runnable, Closeable {

    private val viewRef = WeakReference(view)
    private val adContentRef = WeakReference(adContent)
    // Visibility checks, 250 ms apart, before the impression counts
    private var remainingChecks = 500 / 250L
    private val visibleRect = Rect()

    init {
        CASHandler.mainHandler.post(this)
    }

    override fun close() {
        // After an impression the count is already zero, so close then does nothing.
        if (remainingChecks <= 0) return
        remainingChecks = 0
        viewRef.clear()
        CASHandler.mainHandler.removeCallbacks(this)
    }

    override fun run() {
        val view = viewRef.get() ?: return
        val base = adContentRef.get() ?: return
        // A collected view or ad, or an expired ad, ends polling without posting again.
        if (base.isExpired) return

        // The count drops only when the view is visible, because of the short-circuit.
        if (view.getGlobalVisibleRect(visibleRect) && --remainingChecks <= 0L) {
            base.onViewImpression(view)
            base.internalImpressionTracker = null
            return
        }

        CASHandler.mainHandler.postDelayed(this, 250L)
    }
}
