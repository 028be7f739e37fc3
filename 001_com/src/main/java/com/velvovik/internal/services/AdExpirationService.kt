/*
 * Removes the given ad, plus every other tracked ad that has expired or has no listener, from a
 * shared list, then notifies or destroys the removed ones. The list is pruned only while holding
 * `lock`. Listener callbacks and destroy calls run after the lock is released.
 */
package com.velvovik.internal.services

import android.util.Log
import com.velvovik.mediation.DebugUnit
import com.velvovik.mediation.core.MediationAd
import com.velvovik.mediation.debug
import com.velvovik.sdk.base.CASHandler

internal class AdExpirationService : DebugUnit {

    override val logTag: String = "Expiration service"

    val entries = ArrayList<TimedAd>()
    val lock = Any()

    /**
     * On the main thread the call reposts itself through CASHandler.post, so the pruning and
     * callbacks run only when this is called off the main thread.
     */
    fun expireAd(ad: MediationAd?) {
        if (CASHandler.isMainThread())
            CASHandler.post { expireAd(ad) }
        else {
            takeExpiredAds(ad).forEach { expired ->
                debug("Removed ${expired.javaClass.name}", 5)

                val listener = expired.listener
                if (listener != null)
                    listener.onAdExpired(expired)
                else {
                    try {
                        expired.destroy()
                    } catch (e: AssertionError) {
                        throw e
                    } catch (e: Throwable) {
                        debug("On Destroy ad ${Log.getStackTraceString(e)}", 6)
                    }
                }
            }
        }
    }

    // Drops the given ad and collects the ads that expired or lost their listener.
    private fun takeExpiredAds(ad: MediationAd?): ArrayList<MediationAd> {
        val filter = ArrayList<MediationAd>(entries.size)
        val time = System.currentTimeMillis()
        synchronized(lock) {
            entries.removeAll { entry ->
                if (entry.ad === ad) {
                    return@removeAll true
                }
                // The timestamp works as a deadline. With timestamp 1000 and current time 1500,
                // the entry counts as expired.
                if (entry.ad.listener == null
                    || entry.timestamp < time
                    || entry.ad.isExpired
                ) {
                    filter.add(entry.ad)
                    return@removeAll true
                } else {
                    return@removeAll false
                }
            }
        }
        return filter
    }
}
