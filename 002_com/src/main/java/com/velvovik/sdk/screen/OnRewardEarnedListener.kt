/*
 * Reward callback that CASRewarded.show attaches to the ad before showing it.
 */
package com.velvovik.sdk.screen

import androidx.annotation.MainThread
import com.velvovik.sdk.AdContentInfo

interface OnRewardEarnedListener {

    @MainThread
    fun onUserEarnedReward(ad: AdContentInfo)

}
