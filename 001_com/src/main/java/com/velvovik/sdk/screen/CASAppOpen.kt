/*
 * Wraps an AppOpenAd and exposes it through the ScreenAdContent contract, adding an auto-show
 * switch. Every property and call forwards to that single content object, which holds all load,
 * show, callback and listener state. Setters go through content helpers rather than writing
 * fields, except the callback, which is stored on the content's ad unit.
 */
package com.velvovik.sdk.screen

import android.app.Activity
import android.content.Context
import androidx.annotation.Size
import com.velvovik.internal.content.screen.AppOpenAd
import com.velvovik.internal.content.screen.ScreenContentController
import com.velvovik.sdk.AdContentInfo
import com.velvovik.sdk.OnAdImpressionListener

class CASAppOpen(
    context: Context?,
    casId: String
) : ScreenAdContent {
    /**
     * Builds the wrapper with a null context; load still receives its own context.
     */
    constructor(casId: String) : this(null, casId)

    private val content = AppOpenAd(context, casId)

    /**
     * The setter casts adUnit to ScreenContentController, so any other ad unit type would throw
     * ClassCastException.
     */
    override var contentCallback: ScreenAdContentCallback?
        get() = content.contentCallback
        set(value) {
            (content.adUnit as ScreenContentController).contentCallback = value
        }

    override val contentInfo: AdContentInfo?
        get() = content.impressionTracker

    override var onImpressionListener: OnAdImpressionListener?
        get() = content.impressionListener
        set(value) {
            content.impressionListener = value
        }

    /**
     * Autoload is read back from the content's retryEnabled flag.
     */
    override var isAutoloadEnabled: Boolean
        get() = content.retryEnabled
        set(value) {
            content.setAutoloadEnabled(value)
        }

    var isAutoshowEnabled: Boolean
        get() = content.autoShowEnabled
        set(value) {
            content.setAutoShowEnabled(value)
        }

    @set:Size(min = 1, max = 100)
    override var placement: String?
        get() = content.adUnit.placement
        set(value) {
            content.setPlacement(value)
        }

    override val isLoaded: Boolean
        get() = content.isLoaded()

    override fun load(context: Context?) {
        content.load(context, 0)
    }

    fun show(activity: Activity?) {
        content.show(activity, false)
    }

    override fun destroy() {
        content.destroyInstance()
    }
}
