/*
 * Retires timed ads. expireAd takes every stale entry out of the shared list under the lock
 * through collectExpired. It then notifies each ad's listener, or destroys the ads that have no
 * listener.
 */
package com.velvovik.internal.services

import android.util.Log
import com.velvovik.mediation.DebugUnit
import com.velvovik.mediation.core.MediationAd
import com.velvovik.mediation.log
import com.velvovik.sdk.base.CASHandler

internal class AdExpirationService : DebugUnit {

    val ads = ArrayList<TimedAd>()
    val lock = Any()

    override val logTag: String
        get() = "Expiration service"

    /**
     * Uses one clock reading for the whole pass: with entry timestamps 100 and 300 and a current
     * time of 200, the first is returned and the second kept, provided it has a listener and
     * isExpired is false.
     */
    fun collectExpired(expectedAd: MediationAd?): ArrayList<MediationAd> {
        val expirationTime = System.currentTimeMillis()
        val expiredAds = ArrayList<MediationAd>(ads.size)
        synchronized(lock) {
            ads.removeAll { item -> filterExpired(expectedAd, expirationTime, expiredAds, item) }
        }
        return expiredAds
    }

    private fun filterExpired(expectedAd: MediationAd?, expirationTime: Long, expiredAds: ArrayList<MediationAd>, item: TimedAd): Boolean {
        val itemAd = item.ad
        // The expected ad leaves the list but is not added to the result, so it is neither
        // notified nor destroyed.
        if (itemAd == expectedAd) {
            return true
        }
        if (itemAd.listener == null || item.timestamp < expirationTime || itemAd.isExpired()) {
            expiredAds.add(itemAd)
            return true
        }
        return false
    }

    fun expireAd(ad: MediationAd?) {
        // Expired ads are released outside the main thread
        if (CASHandler.isMainThread()) {
            CASHandler.post {
                expireOnMain(ad)
            }
            return
        }
        val expiredList = collectExpired(ad)
        for (expired in expiredList) {
            log("Removed ${expired.javaClass.name}", Log.WARN)
            val listener = expired.listener
            if (listener != null) {
                listener.onAdExpired(expired)
                continue
            }
            // Only ads without a listener are destroyed, and a failing destroy is logged so the
            // loop goes on with the rest.
            runCatching {
                expired.destroy()
            }.onFailure {
                log("On Destroy ad ${Log.getStackTraceString(it)}", Log.ERROR)
            }
        }
    }

    private fun expireOnMain(ad: MediationAd?) {
        expireAd(ad)
    }
}
