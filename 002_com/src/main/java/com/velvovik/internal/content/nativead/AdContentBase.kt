/*
 * Holds native ad request settings, the AdChoices placement and the video mute choice, on top of
 * AdLoadRequest.
 */
package com.velvovik.internal.content.nativead

import com.velvovik.internal.content.AdLoadRequest
import com.velvovik.mediation.MediationNativeAdContent
import com.velvovik.mediation.core.MediationNativeAdRequest
import com.velvovik.sdk.AdFormat
import com.cleversolutions.ads.AdSize
import com.cleversolutions.ads.android.CAS

internal open class AdContentBase(
    format: AdFormat,
    casId: String
) : AdLoadRequest(format, casId),
    MediationNativeAdRequest {

    override var adChoicesPlacement: Int = 1

    /**
     * A null mutedVideo means no explicit choice, so the global mutedAdSounds setting applies.
     */
    override val isStartVideoMuted: Boolean
        get() = mutedVideo ?: CAS.settings.mutedAdSounds

    var mutedVideo: Boolean? = null


    override fun setAdSize(value: AdSize) {
        // Disable AdSize for Native
    }

    override fun setVideoMuted(value: Boolean) {
        mutedVideo = value
    }

    /**
     * Copies settings only from another AdContentBase; other request types leave this request's
     * values unchanged.
     */
    override fun prepareRequest(request: AdLoadRequest) {
        if (request is AdContentBase) {
            adChoicesPlacement = request.adChoicesPlacement
            mutedVideo = request.mutedVideo
        }
    }

    /**
     * Hands the loaded native content on with null as the second argument.
     */
    override fun onSuccess(ad: MediationNativeAdContent) {
        onContentLoaded(ad, null)
    }

}
