/*
 * Keeps a single AppOpenAd delegate and forwards every call to it. loadAd first stores the load
 * callback on the delegate's ad unit, then starts loading; isAdAvailable, contentCallback and show
 * read or write the same delegate. A caller loads with a context and later shows with an Activity.
 */
package com.cleversolutions.ads

import android.app.Activity
import android.content.Context
import androidx.annotation.MainThread
import com.velvovik.internal.content.screen.ScreenAdContent
import com.velvovik.internal.content.screen.AppOpenAd

@Deprecated("Please migrate to new com.velvovik.sdk.screen.CASAppOpen() implementation")
class CASAppOpen(context: Context?, casId: String) {

    companion object {

        @JvmStatic
        fun create(casId: String) = CASAppOpen(null, casId)

        @JvmStatic
        fun create(manager: MediationManager) = CASAppOpen(null, manager.managerID)
    }

    private val delegate = AppOpenAd(context, casId)

    @Deprecated(message = "No longer support")
    fun setImmersiveMode(enabled: Boolean) {/* No longer supported */}

    /**
     * The cast throws ClassCastException if the delegate's adUnit is not a ScreenAdContent.
     */
    val managerId: String
        get() = (delegate.adUnit as ScreenAdContent).casId

    @MainThread
    fun loadAd(context: Context, callback: LoadAdCallback?) {
        (delegate.adUnit as ScreenAdContent).loadAdCallback = callback
        // The callback is stored before load starts, so it is already in place when loading
        // begins.
        delegate.load(context, 0)
    }

    @Deprecated(
        message = "Loading app open ads now assumes the current orientation of the device, matching other full-screen formats.",
        replaceWith = ReplaceWith("loadAd(context, callback)")
    )
    @MainThread
    fun loadAd(context: Context, landscape: Boolean, callback: LoadAdCallback?) {
        // The landscape flag is ignored; the load goes through the same path as the two-argument
        // overload.
        loadAd(context, callback)
    }

    fun isAdAvailable(): Boolean = delegate.isLoaded()

    var contentCallback: AdCallback?
        get() = delegate.adCallback
        set(value) {
            delegate.adCallback = value
        }

    fun show(activity: Activity) {
        delegate.show(activity, false)
    }
}
