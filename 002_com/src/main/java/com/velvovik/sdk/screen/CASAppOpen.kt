package com.velvovik.sdk.screen

import android.app.Activity
import android.content.Context
import com.velvovik.internal.content.screen.AppOpenAdLoader
import com.velvovik.internal.content.screen.ScreenAdRequest
import com.velvovik.sdk.AdContentInfo
import com.velvovik.sdk.OnAdImpressionListener

/**
 * App Open ads at times when users are most likely to be on your app.
 *
 * Before you load show App open ad check property [isLoaded].
 *
 * To avoid accidental showing, call the [destroy] method.
 * @param context Pass the Activity or `ApplicationContext`
 */
class CASAppOpen(
    context: Context?,
    casId: String
) : ScreenAdContent {

    /**
     * App Open ads at times when users are most likely to be on your app.
     *
     * Before you load show App open ad check property [isLoaded].
     *
     * To avoid accidental showing, call the [destroy] method.
     */
    constructor(casId: String) : this(null, casId)

    /**
     * Every property and call below delegates to this loader; context is null when the casId-only
     * constructor is used.
     */
    private val ad = AppOpenAdLoader(context, casId)

    /**
     * The setter casts callbackHandler to ScreenAdRequest and stores the callback there, while the
     * getter asks the loader.
     */
    override var contentCallback: ScreenAdContentCallback?
        get() = ad.getContentCallback()
        set(value) {
            (ad.callbackHandler as ScreenAdRequest).contentCallback = value
        }

    override var onImpressionListener: OnAdImpressionListener?
        get() = ad.impressionListener
        set(value) {
            ad.impressionListener = value
        }

    override var isAutoloadEnabled: Boolean
        get() = ad.autoloadEnabled
        set(value) {
            ad.enableAutoload(value)
        }
    /**
     * Autoshow is not part of ScreenAdContent, so it is reachable only through this class.
     */
    var isAutoshowEnabled: Boolean
        get() = ad.autoshowEnabled
        set(value) {
            ad.enableAutoshow(value)
        }

    override val isLoaded: Boolean
        get() = ad.isLoaded()

    override val contentInfo: AdContentInfo?
        get() = ad.contentInfo

    /**
     * Passes the given context, which may be null, to the loader together with a fixed 0.
     */
    override fun load(context: Context?) = ad.loadAd(context, 0)

    /**
     * Try to show loaded App open ad.
     *
     * If successfully to show, the `isLoaded` property will be `false`.
     */
    fun show(activity: Activity?) = ad.showAd(activity, false)

    override fun destroy() = ad.destroy()
}
