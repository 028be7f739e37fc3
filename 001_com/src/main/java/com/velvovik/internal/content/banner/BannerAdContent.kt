/*
 * Keeps a banner request's AdSize together with a numeric size id (0 banner, 1 leaderboard, 2
 * medium rectangle, 3 anything else). For non-native requests it also keeps the ad format in step
 * with that size. setAdSize, prepareRequest, canLoad and the layout builders all read or write
 * this same size and adSizeId pair.
 */
package com.velvovik.internal.content.banner

import android.view.ViewGroup
import com.velvovik.internal.CASUtils
import com.velvovik.internal.content.AdLoadRequest
import com.velvovik.internal.content.nativead.AdContentBase
import com.velvovik.mediation.core.MediationBannerAd
import com.velvovik.mediation.core.MediationBannerAdRequest
import com.velvovik.sdk.AdFormat
import com.cleversolutions.ads.AdSize

internal open class BannerAdContent(format: AdFormat, casId: String) :
    AdContentBase(format, casId), MediationBannerAdRequest {

    /**
     * MEDIUM_RECTANGLE and NATIVE formats start at id 2, so size starts as MEDIUM_RECTANGLE. Every
     * other format starts at id 0 with BANNER.
     */
    final override var adSizeId = if (format === AdFormat.MEDIUM_RECTANGLE || format === AdFormat.NATIVE)
        2 else 0
        private set

    private var size = if (adSizeId == 2) AdSize.MEDIUM_RECTANGLE else AdSize.BANNER

    override val adSize: AdSize
        get() = size

    override fun setAdSize(value: AdSize) {
            // Setting the current size again returns at once, so adSizeId and adFormat keep their
            // values.
            if (size == value) return
            size = value
            // The id comes from the closest standard size, not from value itself. For example, a
            // size whose closest match is LEADERBOARD gives id 1, and a closest match outside the
            // three listed sizes gives 3.
            val bestSize = value.findClosestSize()
            val sizeID = when (bestSize) {
                AdSize.BANNER -> 0
                AdSize.LEADERBOARD -> 1
                AdSize.MEDIUM_RECTANGLE -> 2
                else -> 3
            }
            adSizeId = sizeID
            // NATIVE keeps its format. Other formats become MEDIUM_RECTANGLE for id 2,
            // INLINE_BANNER for inline sizes, and BANNER otherwise.
            if (format !== AdFormat.NATIVE) {
                adFormat = when {
                    sizeID == 2 -> AdFormat.MEDIUM_RECTANGLE
                    value.isInline() -> AdFormat.INLINE_BANNER
                    else -> AdFormat.BANNER
                }
            }
        }

    /**
     * A request that is not a banner request always passes. A banner request passes only if it
     * fits inside the current size in both dimensions; for example, 320x50 does not fit 300x250
     * because 320 > 300.
     */
    override fun canLoad(loadRequest: AdLoadRequest): Boolean {
        if (loadRequest !is MediationBannerAdRequest)
            return true
        return loadRequest.adSize.width <= size.width
                && loadRequest.adSize.height <= size.height
    }

    override fun prepareRequest(loadRequest: AdLoadRequest) {
        super.prepareRequest(loadRequest)
        if (loadRequest !is MediationBannerAdRequest) return

        // Copies the incoming size and id directly instead of calling setAdSize, so adFormat is
        // left as it was.
        size = loadRequest.adSize
        adSizeId = loadRequest.adSizeId
    }

    override fun createAdLayout(): ViewGroup.LayoutParams {
        return CASUtils.createAdLayoutParams(size, context, adSizeId)
    }

    override fun createAdaptiveAdLayout(): ViewGroup.LayoutParams {
        return CASUtils.createBannerLayoutParams(size, context)
    }

    override fun onSuccess(ad: MediationBannerAd) {
        onContentLoaded(ad, null)
    }
}
