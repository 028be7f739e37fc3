/*
 * Wraps one full-screen ad from a network SDK so that it works behind the newer screen-ad
 * interfaces. loadAd seeds cpm and revenuePrecision from the request and then calls the subclass's
 * requestAd. The subclass reports the outcome with onAdLoaded or onAdFailedToLoad. showScreen
 * stores the listener in newListener before calling showAd, and every later callback is forwarded
 * to that listener, or dropped while none is set. isActiveAd is the shared loaded flag: onAdLoaded
 * sets it, destroy clears it, and both isAdCached and isInstanceInUse read it.
 */
package com.velvovik.mediation

import android.app.Activity
import android.content.Context
import android.os.Bundle
import android.util.Log
import androidx.annotation.AnyThread
import androidx.annotation.CallSuper
import androidx.annotation.EmptySuper
import androidx.annotation.MainThread
import androidx.annotation.WorkerThread
import com.velvovik.internal.content.AdErrorWithCause
import com.velvovik.internal.main.AdapterRegistry
import com.velvovik.internal.services.AppServices
import com.velvovik.mediation.api.MediationAdFactory
import com.velvovik.mediation.api.MediationAdListener
import com.velvovik.mediation.core.MediationAdUnitRequest
import com.velvovik.mediation.core.MediationScreenAd
import com.velvovik.mediation.core.MediationSingleAd
import com.velvovik.sdk.base.CASHandler
import com.velvovik.sdk.nativead.NativeAdContent
import com.cleversolutions.ads.AdError

@Suppress("DeprecatedCallableAddReplaceWith")
@Deprecated("Use new MediationAd implementation")
abstract class MediationAgent(placementId: String) :
    MediationUnit(placementId, AdapterRegistry.defaultConfig),
    MediationScreenAd, MediationSingleAd {

    init {
        // Precision starts at 2 until loadAd or setFooterECPM changes it.
        revenuePrecision = 2
    }

    @Deprecated("No longer support")
    var isShowWithoutNetwork: Boolean
        get() = true
        set(value) {}

    /* Internal Logic Ad Unit Block */

    internal var isActiveAd = false

    @AnyThread
    override fun isAdCached(): Boolean = isActiveAd

    val context: Context
        get() = AppServices.appContext.application

    fun findActivity(): Activity {
        return AppServices.appContext.activity
    }

    /**
     * Chooses which listener call onAdShown makes: true sends onAdShowed, false sends
     * onAdImpression.
     */
    var isWaitForPayments: Boolean = false

    @WorkerThread
    protected fun setFooterECPM() {
        // A negative cpm with precision 0 overrides the floor price set by loadAd.
        cpm = -0.1
        revenuePrecision = 0
    }

    @WorkerThread
    abstract fun requestAd()

    /* Advance Block */

    @MainThread
    @EmptySuper
    protected open fun onRequestMainThread() {

    }

    protected fun requestMainThread() {
        // The hook runs later on the main thread, so a throwable from it is reported as a load
        // failure with code 0 and the throwable's text instead of reaching the caller.
        CASHandler.main {
            try {
                onRequestMainThread()
            } catch (e: Throwable) {
                onAdFailedToLoad(e.toString(), 0)
            }
        }
    }

    @MainThread
    protected open fun onDestroyMainThread(target: Any) {
    }

    protected fun destroyMainThread(target: Any?) {
        // A null target returns at once without touching the main thread.
        target ?: return
        // Errors from the destroy hook are only logged as warnings and never propagate to the
        // caller.
        CASHandler.awaitMain(3L) {
            try {
                onDestroyMainThread(target)
            } catch (e: Throwable) {
                warning(e.toString())
            }
        }
    }

    @CallSuper
    open fun onAdLoaded() {
        // The flag is set before onRequestSuccess so that code running in that callback already
        // sees the ad as cached.
        isActiveAd = true
        onRequestSuccess()
    }

    open fun onNativeAdLoaded(ad: NativeAdContent) {
        // The native content is not kept here; the ad is only marked as loaded.
        onAdLoaded()
    }

    fun onAdFailedToLoad(code: Int) {
        // The message is null and the delay is -1.
        onAdFailedToLoad(null, code, -1)
    }

    @CallSuper
    open fun onAdFailedToLoad(message: String?, code: Int, delay: Int = -1) {
        val callBack = newListener
        // A listener exists only after showScreen, so a failure at that point is reported as a
        // show failure; before that it fails the load request. Delay is unused.
        if (callBack != null) {
            callBack.onAdFailedToShow(this, AdError(code, message))
        } else {
            onRequestFailed(AdError(code, message))
        }
    }

    open fun onAdShown() {
        val callBack = newListener
        if (callBack != null) {
            if (isWaitForPayments) {
                callBack.onAdShowed(this)
            } else {
                callBack.onAdImpression(this)
            }
        }
    }

    fun onAdClicked() {
        val callBack = newListener
        if (callBack != null) {
            callBack.onAdClicked(this)
        }
    }

    fun onAdCompleted() {
        val callBack = newListener
        if (callBack != null) {
            callBack.onUserEarnedReward(this)
        }
    }

    open fun onAdClosed() {
        val callBack = newListener
        if (callBack != null) {
            callBack.onAdDismissed(this)
        }
    }

    fun onAdRevenuePaid(revenue: Double, precision: Int) {
        // Revenue per impression becomes cost per thousand, for example 0.0025 becomes 2.5.
        cpm = revenue * 1000.0
        priceAccuracy = precision
        onAdRevenuePaid()
    }

    fun onAdRevenuePaid() {
        val callBack = newListener
        if (callBack != null) {
            callBack.onAdImpression(this)
        }
    }

    fun onAdNotReadyToShow() {
        val callBack = newListener
        if (callBack != null) {
            callBack.onAdFailedToShow(this, AdError.NOT_READY)
        }
    }

    @Deprecated(
        message = "Use Throwable parameter instead",
        replaceWith = ReplaceWith("onAdFailedToShow(Error(error))")
    )
    open fun showFailed(error: String) {
        val callBack = newListener
        if (callBack != null) {
            callBack.onAdFailedToShow(this, AdError(0, error))
        }
    }

    fun onAdFailedToShow(error: Throwable) {
        // An Exception is kept as the cause of the error, while any other Throwable becomes code 1
        // with its message.
        val adError = if (error is Exception) {
            AdErrorWithCause("Failed to show", error)
        } else {
            AdError(1, error.message)
        }
        val callBack = newListener
        if (callBack != null) {
            callBack.onAdFailedToShow(this, adError)
        }
    }

    /* Debug Utils Block */

    fun log(message: String) {
        log(message, false)
    }

    fun log(message: String, verbose: Boolean) {
        // Verbose messages log at VERBOSE, all others at DEBUG.
        val level = if (verbose) Log.VERBOSE else Log.DEBUG
        debug(this, message, level)
    }

    fun warning(message: String) {
        debug(this, message, Log.WARN)
    }

    fun logAnalytics(eventName: String, content: Bundle) {
        // The event is forwarded to the factory with a fixed first argument.
        MediationAdFactory.logAnalytics(33, eventName, content)
    }

    /* Mediation Ad Unit Block */

    internal var newListener: MediationAdListener? = null

    override fun isInstanceInUse(): Boolean {
        return isActiveAd
    }

    override fun loadAd(request: MediationAdUnitRequest) {
        super.loadAd(request)
        // The floor price is the starting cpm; precision is 1 when the request carries a bid
        // response, otherwise 2.
        cpm = request.floor
        revenuePrecision = if (request.bidResponse == null) {
            2
        } else {
            1
        }
        requestAd()
    }

    override fun showScreen(listener: MediationAdListener) {
        // If no UI context is available, the method returns without storing the listener or
        // showing anything.
        val target = listener.requireUIContext(this) ?: return
        // The listener is stored before showAd so that callbacks fired during showAd already reach
        // it.
        newListener = listener
        showAd(target)
    }

    abstract fun showAd(activity: Activity)

    override fun destroy() {
        debug(this, "Destroy Ad Agent", Log.VERBOSE)
        // The flag is cleared before the base destroy, so this ad no longer reports as cached or
        // in use.
        isActiveAd = false
        super.destroy()
    }
}
