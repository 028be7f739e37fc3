// Stand-in for the Unity (source id 4) network adapter that an app ships, written against the
// deprecated legacy API (MediationAdapter + MediationAgent): the registry (internal/mediation/AdSource)
// finds it by name as com.velvovik.mediation.adapters.UnityAdapter. No network SDK behind it: the
// agent of a unit whose "<format>_PlacementID" starts with "fail" gets no fill, any other fills;
// showing reports shown, clicked (and completed for rewarded), then closed. It extends the SDK's
// adapter API, so the SDK's tests and the example build it (stubs/adapters), not the stubs module.
@file:Suppress("DEPRECATION")

package com.velvovik.mediation.adapters

import android.app.Activity
import com.cleversolutions.ads.AdError
import com.cleversolutions.ads.AdType
import com.velvovik.mediation.MediationAdapter
import com.velvovik.mediation.MediationAgent
import com.velvovik.mediation.MediationInfo
import com.velvovik.mediation.NotFoundIDException
import com.velvovik.mediation.core.MediationParameters
import java.util.concurrent.CopyOnWriteArrayList

class UnityAdapter : MediationAdapter() {

    override fun getVersionAndVerify(): String = "4.12.0"

    override fun getAdapterVersion(): String = "4.12.0.0"

    override fun initInterstitial(info: MediationInfo): MediationAgent = Agent(placementOf(info, "inter"))

    override fun initRewarded(info: MediationInfo): MediationAgent = Agent(placementOf(info, "reward"))

    /** The unit's settings come with [info] (the SDK's unit data are its parameters). */
    private fun placementOf(info: MediationInfo, field: String): String {
        val key = field + "_PlacementID"
        return (info as MediationParameters).getStrParameter(key) ?: throw NotFoundIDException(key)
    }

    private class Agent(placementId: String) : MediationAgent(placementId) {
        override fun requestAd() {
            requests += placementId
            if (placementId.startsWith("fail")) onAdFailedToLoad("No Fill", AdError.NO_FILL.code)
            else onAdLoaded()
        }

        /**
         * Reports shown, clicked, completed (for rewarded only) and closed at once, with no ad
         * displayed and no click by the user; Unity's own agent reports these as its ad plays and
         * the user acts.
         */
        override fun showAd(activity: Activity) {
            onAdShown()
            onAdClicked()
            if (adType == AdType.Rewarded) onAdCompleted()
            onAdClosed()
        }
    }

    companion object {
        /** Placement ids of the agents' load requests, in order. */
        @JvmField
        val requests = CopyOnWriteArrayList<String>()
    }
}
