/*
 * Wraps an AppOpenAdLoader built from a context and casId, and passes every public call on to it.
 * Loading stores the load callback on the loader's current ScreenAdRequest before loading starts,
 * and managerId is read back from that same request.
 */
package com.cleversolutions.ads

import android.app.Activity
import android.content.Context
import androidx.annotation.MainThread
import com.velvovik.internal.content.screen.AppOpenAdLoader
import com.velvovik.internal.content.screen.ScreenAdRequest
import kotlin.jvm.JvmStatic

@Deprecated(
    "Please migrate to new com.velvovik.sdk.screen.CASAppOpen() implementation"
)
class CASAppOpen(
    context: Context?,
    casId: String
) {
    companion object {
        @JvmStatic
        fun create(casId: String): CASAppOpen {
            // Passes a null context to the loader; a context is supplied later through loadAd.
            return CASAppOpen(null, casId)
        }

        @JvmStatic
        fun create(manager: MediationManager): CASAppOpen {
            return CASAppOpen(null, manager.getManagerID())
        }
    }

    private val loader = AppOpenAdLoader(context, casId)

    val managerId: String
        get() = currentRequest.managerId

    /**
     * Casts on each access, so it throws ClassCastException if the loader's request is not a
     * ScreenAdRequest.
     */
    private val currentRequest
        get() = loader.request as ScreenAdRequest

    @Deprecated(
        "Loading app open ads now assumes the current orientation of the device, matching other full-screen formats.",
        ReplaceWith("loadAd(context, callback)")
    )
    @MainThread
    fun loadAd(context: Context, landscape: Boolean, callback: LoadAdCallback?) {
        // The landscape flag is ignored.
        loadAd(context, callback)
    }

    @MainThread
    fun loadAd(context: Context, callback: LoadAdCallback?) {
        // The callback is set on the request first, so the request already holds it when loading
        // begins.
        currentRequest.loadCallback = callback
        loader.loadAd(context, 0)
    }

    fun isAdAvailable(): Boolean {
        return loader.isAdAvailable()
    }

    fun setContentCallback(callback: AdCallback?) {
        loader.setContentCallback(callback)
    }

    fun getContentCallback(): AdCallback? {
        return loader.getContentCallback()
    }

    fun show(context: Activity) {
        loader.show(context, false)
    }

    @Deprecated("No longer support")
    fun setImmersiveMode(enable: Boolean) {
    }
}
