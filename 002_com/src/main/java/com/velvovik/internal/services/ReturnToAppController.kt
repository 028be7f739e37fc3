/*
 * Decides whether to show a screen ad when the user returns to the app. onReturnToApp passes a
 * chain of skip checks: the one-shot skipNextReturn flag, another screen ad already open, no
 * registered ads, skipUntilTime not yet reached, and remaining trial ad-free time. It then
 * attaches the first ready ad to the activity. The registered ads are held as weak references, and
 * findReadyScreenAd walks them under lock.
 */
package com.velvovik.internal.services

import android.app.Activity
import android.util.Log

import com.velvovik.internal.content.screen.ScreenAdController
import com.velvovik.mediation.DebugUnit
import com.velvovik.mediation.DebugUnitLogger

import java.lang.ref.WeakReference

import kotlin.collections.ArrayDeque

internal class ReturnToAppController : DebugUnit {

    override val logTag: String
        get() = "Return to app Ad"

    val screenAdRefs = ArrayDeque<WeakReference<ScreenAdController>>()
    val lock = Any()
    /**
     * One-shot: the next return is ignored and the flag is reset.
     */
    var skipNextReturn = false
    /**
     * Epoch milliseconds before which returns are ignored.
     */
    var skipUntilTime = 0L

    fun onReturnToApp(activity: Activity) {
        if (skipNextReturn) {
            skipNextReturn = false
            return
        }

        if (ScreenAdController.currentAd != null) {
            // Skip when currently opened other screen ad
            return
        }

        if (screenAdRefs.isEmpty()) {
            return
        }

        if (System.currentTimeMillis() < skipUntilTime) {
            DebugUnitLogger.log(this, "Skip with short time user left", Log.DEBUG)
            return
        }

        if (SdkService.getAdFreeRemaining() > 0) {
            DebugUnitLogger.log(this, "Skip with trial ad free period", Log.DEBUG)
            return
        }

        // Exceptions from the lookup or from attaching the activity are logged instead of
        // propagated.
        try {
            val screenAd = findReadyScreenAd()
            if (screenAd != null) {
                DebugUnitLogger.log(screenAd, "Trigger show by 'Return to App'", Log.DEBUG)
                screenAd.adCallback?.let { screenAd.adCallback = it }
                screenAd.attachActivity(activity, true)
            }
        } catch (e: Throwable) {
            DebugUnitLogger.log(this, "Show failed " + Log.getStackTraceString(e), Log.ERROR)
        }
    }

    /**
     * Rotates the deque at most once: each reference is taken from the front, cleared ones are
     * dropped and live ones are re-added at the back. The walk stops at the first ready ad. For
     * example, [A cleared, B not ready, C ready] returns C and leaves [B, C].
     */
    fun findReadyScreenAd(): ScreenAdController? = synchronized(lock) {
        repeat(screenAdRefs.size) {
            val ref = screenAdRefs.removeFirst()
            val ad = ref.get()
            if (ad != null) {
                screenAdRefs.add(ref)
                if (ad.isReadyToShow()) return ad
            }
        }
        return null
    }

}
