/*
 * Reports a view impression for an ad once its view has been found on screen on two checks,
 * polling on the main handler every 250 ms.
 */
package com.velvovik.internal.content

import android.graphics.Rect
import android.view.View
import com.velvovik.mediation.core.MediationAdBase
import com.velvovik.sdk.base.CASHandler
import java.io.Closeable
import java.lang.ref.WeakReference

class ImpressionTracker(
    view: View,
    adContent: MediationAdBase
) : Runnable, Closeable {

    val viewRef = WeakReference(view)
    val adContentRef = WeakReference(adContent)
    /**
     * This is 2, and it drops only on checks where the view is visible, so two visible checks fire
     * the impression even if they are not consecutive.
     */
    var remainingChecks = 500L / 250L
    val visibleRect = Rect()

    init {
        CASHandler.mainHandler.post(this)
    }

    override fun close() {
        // After an impression fires the count is already 0, so a later close does nothing.
        if (remainingChecks <= 0L) return
        remainingChecks = 0L
        viewRef.clear()
        CASHandler.mainHandler.removeCallbacks(this)
    }

    override fun run() {
        val view = viewRef.get() ?: return
        val adContent = adContentRef.get() ?: return
        // When the view or ad has been collected, or the ad has expired, no repost is made and
        // polling stops for good.
        if (adContent.isExpired()) return

        if (view.getGlobalVisibleRect(visibleRect) && --remainingChecks <= 0L) {
            adContent.onViewImpression(view)
            adContent.internalImpressionTracker = null
        } else {
            CASHandler.mainHandler.postDelayed(this, 250L)
        }
    }

}
