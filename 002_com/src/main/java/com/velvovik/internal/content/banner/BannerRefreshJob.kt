/*
 * Counts the seconds a banner stays mostly on screen and asks its renderer to load a new ad once
 * the refresh interval is reached. start checks the renderer's state and hands the job to
 * CASHandler.main with 1000, run adds one second per call while the banner is visible, and
 * cancelJob stops counting and removes pending callbacks. The active flag gates all three, and
 * elapsedSeconds is kept across pauses so counting resumes where it stopped.
 */
package com.velvovik.internal.content.banner

import android.graphics.Rect
import android.os.Handler
import android.view.View
import com.velvovik.internal.CallbackRef
import com.velvovik.mediation.debug
import com.velvovik.sdk.base.CASHandler
import com.velvovik.sdk.base.CASJob
import com.cleversolutions.ads.android.CAS
import java.lang.ref.WeakReference
import java.util.concurrent.atomic.AtomicBoolean

internal class BannerRefreshJob(
    renderer: BannerViewAgent
) : CASJob {

    /**
     * Holds the renderer weakly, so run and cancelJob see null once it has been collected.
     */
    private val rendererRef = CallbackRef(WeakReference(renderer))

    @Volatile
    var elapsedSeconds = 0
    private var handler: Handler? = null
    private val active = AtomicBoolean(false)

    override var jobHandler: Handler?
        get() = handler
        set(value) {
            handler = value
        }

    override val isJobActive: Boolean
        get() = active.get()


    fun start(renderer: BannerViewAgent) {
        if (renderer.request == null || renderer.currentAd == null || renderer.loaded) return

        // A non-negative activeSizeId overrides the global refresh interval in seconds.
        val intervalSec = if (renderer.activeSizeId < 0)
            CAS.settings.bannerRefreshInterval
        else renderer.activeSizeId

        // An interval below 1 turns refresh off, and elapsedSeconds already past the interval (31
        // against 30) also leaves the job unscheduled, while equal values still start it.
        if (intervalSec < 1 || intervalSec < elapsedSeconds) return

        // getAndSet lets only the first of repeated start calls schedule the job.
        if (!active.getAndSet(true)) {
            debug(renderer,
                "Refresh ad resumed from $elapsedSeconds sec", 2)
            CASHandler.main(1000, this)
        }
    }

    override fun cancelJob() {
        if (active.getAndSet(false)) {
            val renderer = rendererRef.reference?.get() as BannerViewAgent?
            if (renderer != null) {
                debug(
                    renderer, "Refresh ad paused after $elapsedSeconds sec", 2)
            }
            handler?.removeCallbacks(this)
            handler = null
        }
    }

    override fun run() {
        if (!active.get())
            return
        val renderer = rendererRef.reference?.get() as BannerViewAgent?
        val view = renderer?.bannerView
        // A collected or viewless banner, or one with a load result pending, stops the job; start
        // must restart it.
        if (renderer == null || view == null || renderer.loaded) {
            active.set(false)
            return
        }

        // Only seconds while at least half of the banner is visible are counted
        val rect = Rect()
        if (view.visibility == View.VISIBLE &&
            view.getLocalVisibleRect(rect) &&
            rect.width() > view.width / 2 &&
            rect.height() > view.height / 2) {
            elapsedSeconds++

            val intervalSec = if (renderer.activeSizeId < 0)
                CAS.settings.bannerRefreshInterval
            else renderer.activeSizeId

            // Fires once elapsedSeconds reaches a positive interval: with 30, the thirtieth
            // counted run clears active, resets the count and loads with null.
            if (intervalSec in 1..elapsedSeconds) {
                active.set(false)
                debug(
                    renderer, "Refresh ad after $elapsedSeconds sec", 2)
                elapsedSeconds = 0
                renderer.load(null, 2)
            }
        }
    }

}
