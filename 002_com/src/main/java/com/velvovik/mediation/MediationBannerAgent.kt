/*
 * Specializes the screen-ad agent for banners. loadAd copies the size and size id from the banner
 * form of the request before the base load runs, and the layout-param helpers use that stored
 * size. createView stores the listener and links it to native content when the view is a
 * CASNativeView. It then runs the create and resume hooks in that order, reports an impression
 * unless payments are awaited, and returns the subclass view. The cached and in-use checks add
 * view conditions to the base flag, show and close callbacks are emptied, and a show failure is
 * routed as a load failure.
 */
package com.velvovik.mediation

import android.app.Activity
import android.view.View
import android.view.ViewGroup
import androidx.annotation.EmptySuper
import androidx.annotation.MainThread
import androidx.annotation.WorkerThread
import com.velvovik.internal.CASUtils
import com.velvovik.mediation.api.MediationAdListener
import com.velvovik.mediation.core.MediationAdUnitRequest
import com.velvovik.mediation.core.MediationBannerAd
import com.velvovik.mediation.core.MediationBannerAdRequest
import com.velvovik.sdk.nativead.CASNativeView
import com.cleversolutions.ads.AdSize

@Suppress("OverridingDeprecatedMember")
@Deprecated("Use new MediationBannerAd implementation")
public abstract class MediationBannerAgent(placementId: String, refreshable: Boolean) : MediationAgent(placementId),
    MediationBannerAd {

    /**
     * The refreshable argument is not stored anywhere.
     */
    public constructor(placementId: String) : this(placementId, true)

    @Deprecated("No longer supported")
    public var refreshable: Boolean
        get() = true
        set(value) {}

    public var size: AdSize = AdSize.BANNER
        private set

    /**
     * Set from the request in loadAd and passed to createBannerLayoutParams together with size.
     */
    public var sizeId: Int = 0

    public abstract fun getView(): View?

    override fun isInstanceInUse(): Boolean {
        // False once the view has no parent, even if the ad is loaded.
        return super.isInstanceInUse() && getView()?.parent != null
    }

    override fun loadAd(request: MediationAdUnitRequest) {
        // Size and id must be stored before super.loadAd, because that calls requestAd, which may
        // build layout params from them.
        val bannerRequest = request.forBannerAd()
        size = bannerRequest.adSize
        sizeId = bannerRequest.adSizeId
        super.loadAd(request)
    }

    public fun createLayoutParams(): ViewGroup.LayoutParams {
        return CASUtils.createBannerLayoutParams(size, context, sizeId)
    }

    public fun createAdaptiveLayout(): ViewGroup.LayoutParams {
        return CASUtils.createAdaptiveLayoutParams(size, context)
    }

    public fun createWrapContentParams(): ViewGroup.LayoutParams {
        // Returns the same params as createLayoutParams.
        return createLayoutParams()
    }

    @Deprecated("Not used")
    public fun setRefreshTimerPause(paused: Boolean) {
    }

    override fun createView(request: MediationBannerAdRequest, listener: MediationAdListener): View {
        this.newListener = listener
        val view = getView()
        if (view is CASNativeView) {
            // Lets the native content report to the same listener as the agent.
            view.renderer.content?.listener = listener
        }
        @Suppress("DEPRECATION")
        create()
        resume()
        // When isWaitForPayments is true, the impression is left to onAdRevenuePaid.
        if (!isWaitForPayments) {
            listener.onAdImpression(this)
        }
        // Reads getView again after the hooks, since create or resume may build the view; it
        // throws if the view is still null.
        return getView()!!
    }

    @Deprecated("Same as createView()")
    @MainThread
    @EmptySuper
    public open fun create() {
    }

    @Deprecated("Same as create()")
    @MainThread
    @EmptySuper
    public open fun resume() {
    }

    @Deprecated("No longer support")
    @MainThread
    @EmptySuper
    public open fun pause() {
    }

    @WorkerThread
    @EmptySuper
    public open fun impressionComplete() {
    }

    @MainThread
    override fun onDestroyMainThread(target: Any) {
    }

    @Deprecated("Use resume instead")
    override fun showAd(activity: Activity) {
    }

    @WorkerThread
    override fun isAdCached(): Boolean {
        // Cached requires both the load flag and a non-null view.
        return super.isAdCached() && getView() != null
    }

    /**
     * Left empty because banners report their impression in createView.
     */
    override fun onAdShown() {
    }

    override fun onAdClosed() {
    }

    @Deprecated(
        "For Banners use onAdFailedToLoad() instead.",
        ReplaceWith("onAdFailedToLoad(error, AdError.CODE_INTERNAL_ERROR, -1.0f)", "com.cleversolutions.ads.AdError")
    )
    /**
     * Final, so banner show failures always become load failures with code 0. Once createView has
     * stored a listener, onAdFailedToLoad reports them to that listener as show failures.
     */
    final override fun showFailed(error: String) {
        onAdFailedToLoad(error, 0, -1)
    }

}
