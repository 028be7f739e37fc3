package com.velvovik.sdk

import com.cleversolutions.ads.AdError
import com.cleversolutions.ads.ConsentFlow
import com.cleversolutions.ads.InitialConfiguration
import com.cleversolutions.ads.android.CAS
import com.velvovik.sdk.screen.CASInterstitial
import com.velvovik.sdk.screen.ScreenAdContentCallback
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** In test mode the built-in last-page source fills screen ads with its test ad. */
@RunWith(RobolectricTestRunner::class)
class ScreenAdsTest {
	@Test
	fun interstitialLoadsTestAdInTestMode() {
		val app = RuntimeEnvironment.getApplication()
		TestHost.start()
		var config: InitialConfiguration? = null
		CAS.buildManager().withCasId("screens").withTestAdMode(true)
			.withConsentFlow(ConsentFlow(false))
			.withCompletionListener { config = it }
			.build(app)
		TestHost.await { config != null }
		var loaded: AdContentInfo? = null
		var failed: AdError? = null
		val ad = CASInterstitial(app, "screens")
		ad.contentCallback = object : ScreenAdContentCallback() {
			override fun onAdLoaded(ad: AdContentInfo) { loaded = ad }
			override fun onAdFailedToLoad(format: AdFormat, error: AdError) { failed = error }
		}
		ad.load(app)
		TestHost.await(15_000) { loaded != null || failed != null }
		assertNull(failed)
		assertTrue(ad.isLoaded)
		assertEquals(AdFormat.INTERSTITIAL, loaded!!.format)
	}
}
