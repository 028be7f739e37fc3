/*
 * Checks the banner size helpers: the smart banner chosen for a wide screen, and the largest
 * standard size that fits inside a given inline size.
 */
package com.velvovik.sdk

import com.cleversolutions.ads.AdSize
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
class SharedTypesTest {
    /**
     * The qualifiers give a 1024dp-wide screen, wide enough for the 728-wide leaderboard.
     */
    @Test
    @Config(qualifiers = "w1024dp-h768dp")
    fun smartBannerFollowsScreenWidth() {
        assertEquals(AdSize.LEADERBOARD, AdSize.getSmartBanner(RuntimeEnvironment.getApplication()))
    }

    @Test
    fun closestStandardSizeFitsInside() {
        // 300 by 250 fits in 400 by 300. In 700 by 60 the 728 by 90 leaderboard does not fit, so
        // the 320 by 50 banner is chosen.
        assertEquals(AdSize.MEDIUM_RECTANGLE, AdSize.getInlineBanner(400, 300).findClosestSize())
        assertEquals(AdSize.BANNER, AdSize.getInlineBanner(700, 60).findClosestSize())
    }
}
