/*
 * Holds the size and format of a banner-family request and keeps adSizeId and the AdFormat
 * consistent with the chosen AdSize. Changing adSize recomputes both, but copyFrom copies the size
 * and id directly, without touching the format. Compatibility with another request depends only on
 * an equal size.
 */
package com.velvovik.internal.content.banner

import com.velvovik.internal.CASUtils
import com.velvovik.internal.content.AdContentRequest
import com.velvovik.internal.content.nativead.AdContentBase
import com.velvovik.mediation.core.MediationBannerAd
import com.velvovik.mediation.core.MediationBannerAdRequest
import com.velvovik.sdk.AdFormat
import com.cleversolutions.ads.AdSize

@PublishedApi
internal open class BannerAdRequest(format: AdFormat, casId: String)
    : AdContentBase(format, casId),
    MediationBannerAdRequest {

    // Size ids: 0 banner, 1 leaderboard, 2 medium rectangle, 3 other sizes
    override var adSizeId: Int = if (format === AdFormat.MEDIUM_RECTANGLE || format === AdFormat.NATIVE)
        2 else 0

    /**
     * The starting size matches the starting id: MEDIUM_RECTANGLE for id 2, otherwise BANNER.
     */
    private var currentAdSize: AdSize = if (adSizeId == 2) AdSize.MEDIUM_RECTANGLE else AdSize.BANNER

    override var adSize: AdSize
        get() = currentAdSize
        set(value) {
            // Assigning an equal size does nothing, so the id and format are recomputed only on a
            // real change.
            if (currentAdSize != value) {
                currentAdSize = value
                // For example, a size closest to LEADERBOARD gets id 1 and, if it is not inline,
                // the format BANNER.
                adSizeId = when (value.findClosestSize()) {
                    AdSize.BANNER -> 0
                    AdSize.LEADERBOARD -> 1
                    AdSize.MEDIUM_RECTANGLE -> 2
                    else -> 3
                }
                // A NATIVE request keeps its format whatever size is set.
                if (format !== AdFormat.NATIVE) {
                    format = if (value.isInline()) AdFormat.INLINE_BANNER
                    else {
                        if (adSizeId == 2) AdFormat.MEDIUM_RECTANGLE else AdFormat.BANNER
                    }
                }
            }
        }

    override fun copyFrom(request: AdContentRequest) {
        super.copyFrom(request)
        if (request is MediationBannerAdRequest) {
            // The backing field is written directly, so the format is not recomputed from the
            // copied size.
            currentAdSize = request.adSize
            adSizeId = request.adSizeId
        }
    }

    override fun isRequestCompatible(request: AdContentRequest): Boolean {
        return request is MediationBannerAdRequest
                && request.adSize == adSize
    }

    override fun createAdLayout() = CASUtils.createLayoutParams(adSize, context, adSizeId)

    public override fun createAdaptiveAdLayout() = CASUtils.createAdaptiveLayoutParams(adSize, context)

    override fun onSuccess(ad: MediationBannerAd) {
        // A successful load is reported with a null error.
        onLoadResult(ad, null)
    }

}
