/*
 * Adapts a network ad to the mediation interfaces for screen and single ads. loadAd sets CPM from
 * the request floor and picks a revenue precision, then calls the subclass's requestAd. The
 * subclass reports the result through onAdLoaded, onNativeAdLoaded or onAdFailedToLoad. showScreen
 * stores the caller's listener and passes an activity to showAd, and later shown, click, reward,
 * close and revenue callbacks go to that stored listener; they are dropped while none is stored.
 * isActiveAd is the shared state: it is set on load, cleared on destroy, and answers both
 * isAdCached and isInstanceInUse. Main-thread helpers run subclass hooks and turn their exceptions
 * into a load failure or a warning.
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
import com.velvovik.internal.content.LoadError
import com.velvovik.internal.main.MainRegistry
import com.velvovik.internal.services.SdkService
import com.velvovik.mediation.api.MediationAdFactory
import com.velvovik.mediation.api.MediationAdListener
import com.velvovik.mediation.core.MediationAdUnitRequest
import com.velvovik.mediation.core.MediationScreenAd
import com.velvovik.mediation.core.MediationSingleAd
import com.velvovik.sdk.base.CASHandler
import com.velvovik.sdk.nativead.NativeAdContent
import com.cleversolutions.ads.AdError

@Suppress("OverridingDeprecatedMember")
@Deprecated("Use new MediationAd implementation")
public abstract class MediationAgent(placementId: String) : MediationUnit(
    placementId,
    MainRegistry.networkInfo
), MediationScreenAd, MediationSingleAd {

    /**
     * Always reads true, and assignments are ignored.
     */
    @Deprecated("No longer support")
    public var isShowWithoutNetwork: Boolean
        get() = true
        set(value) {}

    public val context: Context
        get() = SdkService.appContext.application

    internal var newListener: MediationAdListener? = null

    /**
     * Set by onAdLoaded and cleared by destroy; it is the only input to isAdCached and
     * isInstanceInUse in this class.
     */
    internal var isActiveAd = false

    /**
     * Chooses what onAdShown sends: true sends onAdShowed, false sends onAdImpression.
     */
    public var isWaitForPayments: Boolean = false

    init {
        // This starting precision is replaced by loadAd with 1 or 2, or by setFooterECPM with 0.
        setRevenuePrecision(2)
    }

    override fun isInstanceInUse(): Boolean {
        return isActiveAd
    }

    public fun findActivity(): Activity {
        return SdkService.appContext.getActivity()
    }

    @WorkerThread
    protected fun setFooterECPM() {
        // Overrides the floor CPM and precision that loadAd set before calling requestAd.
        setCpm(-0.1)
        setRevenuePrecision(0)
    }

    @WorkerThread
    public abstract fun requestAd()

    @AnyThread
    override fun isAdCached(): Boolean = isActiveAd

    @EmptySuper
    @MainThread
    protected open fun onRequestMainThread() {
    }

    /**
     * Posts the hook to the main thread, and any throwable it raises becomes a load failure with
     * code 0 instead of escaping the handler.
     */
    protected fun requestMainThread() {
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

    /**
     * A null target is skipped; otherwise the hook runs through awaitMain with 3L, and an
     * exception is only logged as a warning, so destroy carries on.
     */
    protected fun destroyMainThread(target: Any?) {
        if (target != null) {
            CASHandler.awaitMain(3L) {
                try {
                    onDestroyMainThread(target)
                } catch (e: Throwable) {
                    warning(e.toString())
                }
            }
        }
    }

    @CallSuper
    public open fun onAdLoaded() {
        // Set before onRequestSuccess so the ad already reads as cached when success is reported.
        isActiveAd = true
        onRequestSuccess()
    }

    /**
     * The native content is not kept here; it is handled as a plain load.
     */
    public open fun onNativeAdLoaded(ad: NativeAdContent) {
        onAdLoaded()
    }

    @CallSuper
    public open fun onAdFailedToLoad(message: String?, code: Int, delay: Int = -1) {
        // Once a show listener is attached, the failure is reported as a show failure
        val listener = newListener
        if (listener != null) {
            listener.onAdFailedToShow(this, AdError(code, message))
        } else {
            onRequestFailed(AdError(code, message))
        }
    }

    public fun onAdFailedToLoad(code: Int) {
        onAdFailedToLoad(null, code, -1)
    }

    public open fun onAdShown() {
        newListener?.let {
            if (isWaitForPayments) {
                it.onAdShowed(this)
            } else {
                it.onAdImpression(this)
            }
        }
    }

    public fun onAdClicked() {
        newListener?.onAdClicked(this)
    }

    public fun onAdCompleted() {
        newListener?.onUserEarnedReward(this)
    }

    public open fun onAdClosed() {
        newListener?.onAdDismissed(this)
    }

    public fun onAdRevenuePaid(revenue: Double, precision: Int) {
        // Revenue arrives per impression while CPM is per thousand, for example 0.002 becomes 2.0.
        setCpm(revenue * 1000)
        setPriceAccuracy(precision)
        // The impression is reported only after the price and accuracy are updated.
        onAdRevenuePaid()
    }

    public fun onAdRevenuePaid() {
        newListener?.onAdImpression(this)
    }

    public fun onAdNotReadyToShow() {
        newListener?.onAdFailedToShow(this, AdError.NOT_READY)
    }

    @Deprecated("Use Throwable parameter instead", ReplaceWith("onAdFailedToShow(Error(error))"))
    public open fun showFailed(error: String) {
        newListener?.onAdFailedToShow(this, AdError(0, error))
    }

    public fun onAdFailedToShow(error: Throwable) {
        val listener = newListener
        if (listener != null) {
            // An Exception is wrapped as a LoadError titled "Failed to show"; any other throwable
            // becomes code 1 with only its message. With no listener the failure is dropped.
            val adError = if (error is Exception) {
                LoadError("Failed to show", error)
            } else {
                AdError(1, error.message)
            }
            listener.onAdFailedToShow(this, adError)
        }
    }

    public fun log(message: String) {
        log(message, false)
    }

    public fun log(message: String, verbose: Boolean) {
        DebugUnitLogger.log(this, message, if (verbose) Log.VERBOSE else Log.DEBUG)
    }

    public fun warning(message: String) {
        DebugUnitLogger.log(this, message, Log.WARN)
    }

    public fun logAnalytics(eventName: String, content: Bundle) {
        MediationAdFactory.logAnalytics(33, eventName, content)
    }

    /**
     * The order matters: super.loadAd runs first, then the floor and precision are set, and
     * requestAd comes last, so the subclass can still override them, as setFooterECPM does.
     */
    override fun loadAd(request: MediationAdUnitRequest) {
        super.loadAd(request)
        setCpm(request.floor)

        // A bid response gives precision 1, and any other request gives 2.
        setRevenuePrecision(if (request.bidResponse != null) {
            1
        } else {
            2
        })
        requestAd()
    }

    override fun showScreen(listener: MediationAdListener) {
        // If no UI context is available, this returns before the listener is stored, so no later
        // callback reaches it.
        val activity = listener.requireUIContext(this) ?: return
        newListener = listener
        showAd(activity)
    }

    public abstract fun showAd(activity: Activity)

    override fun destroy() {
        log("Destroy Ad Agent", true)
        // Cleared before super.destroy so the unit stops reporting cached or in use.
        isActiveAd = false
        super.destroy()
    }
}
