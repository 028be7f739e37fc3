/*
 * Keeps a queue of weakly referenced fullscreen ads and shows one of them when the user returns to
 * the app. trackAd adds or removes an ad, findReadyAd rotates the queue to pick a loaded ad, and
 * showOnReturn applies the skip, active-ad, return-time and trial checks before showing it. The
 * two queue methods synchronize on lock, while showOnReturn checks emptiness without it.
 */
package com.velvovik.internal.services

import android.app.Activity
import android.util.Log
import com.velvovik.internal.content.screen.FullscreenAd
import com.velvovik.internal.content.screen.FullscreenAdChecker
import com.velvovik.mediation.DebugUnit
import com.velvovik.mediation.debug
import java.lang.ref.WeakReference

internal class ReturnToAppAds : DebugUnit {

    override val logTag: String
        get() = "Return to app Ad"

    val lock = Any()

    val adRefs = ArrayDeque<WeakReference<FullscreenAd>>()

    /**
     * Epoch milliseconds before which a return shows no ad.
     */
    var minReturnTime: Long = 0

    /**
     * Consumed by the next showOnReturn call, which clears it and shows nothing.
     */
    var skipNextReturn = false

    fun showOnReturn(activity: Activity) {
        if (skipNextReturn) {
            skipNextReturn = false
            return
        }

        if (adRefs.isEmpty()) return
        if (FullscreenAdChecker.hasActiveAd()) return
        if (System.currentTimeMillis() < minReturnTime) {
            debug("Skip with short time user left", 3)
            return
        }
        if (AppServices.trialRemainingTime > 0) {
            debug("Skip with trial ad free period", 3)
            return
        }

        try {
            findReadyAd()?.let { ad ->
                ad.debug("Trigger show by 'Return to App'", 3)
                // A saved callback, when present, replaces the current one before showing.
                ad.savedAdCallback?.let { handler ->
                    ad.adCallback = handler
                }
                ad.show(activity, true)
            }
        } catch (e: AssertionError) {
            throw e
        } catch (e: Throwable) {
            debug("Show failed " + Log.getStackTraceString(e), 6)
        }
    }

    fun findReadyAd(): FullscreenAd? {
        synchronized(lock) {
            val count = adRefs.size

            // Rotates the queue once, dropping collected references, until a ready ad is found
            for (i in 0 until count) {
                val first = adRefs.removeFirst()
                val ad = first.get() ?: continue
                adRefs.add(first)

                // The returned ad was moved to the back, so repeated calls cycle through loaded
                // ads in turn.
                if (ad.isLoaded()) return ad
            }
        }
        return null
    }

    /**
     * Removes the ad and cleared references from the queue, keeping the others in order; when
     * enabled, the ad is then appended last.
     */
    fun trackAd(ad: FullscreenAd, enable: Boolean) {
        synchronized(lock) {
            repeat(adRefs.size) {
                val ref = adRefs.removeFirst()
                val item = ref.get()
                if (item != null && item !== ad) adRefs.add(ref)
            }
            // Re-adding an ad that is already tracked moves it to the back instead of duplicating
            // it.
            if (enable) adRefs.add(WeakReference(ad))
        }
    }
}
