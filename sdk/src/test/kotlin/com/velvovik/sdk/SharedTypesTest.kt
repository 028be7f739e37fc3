package com.velvovik.sdk

import android.os.Looper
import com.cleversolutions.ads.AdSize
import com.velvovik.internal.JsonWriter
import com.velvovik.sdk.base.CASHandler
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class SharedTypesTest {
	@Test
	fun mainJobsRunByDelayAndCancelledJobsDoNot() {
		val order = mutableListOf<String>()
		CASHandler.main(200) { order.add("late") }
		val cancelled = CASHandler.main(100) { order.add("cancelled") }
		CASHandler.main { order.add("now") }
		cancelled!!.cancelJob()
		assertFalse(cancelled.isJobActive)
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300))
		assertEquals(listOf("now", "late"), order)
	}

	@Test
	@Config(qualifiers = "w1024dp-h768dp")
	fun smartBannerFollowsScreenWidth() {
		assertEquals(AdSize.LEADERBOARD, AdSize.getSmartBanner(RuntimeEnvironment.getApplication()))
	}

	@Test
	fun closestStandardSizeFitsInside() {
		assertEquals(AdSize.MEDIUM_RECTANGLE, AdSize.getInlineBanner(400, 300).findClosestSize())
		assertEquals(AdSize.BANNER, AdSize.getInlineBanner(700, 60).findClosestSize())
	}

	@Test
	fun jsonWriterNestsScopes() {
		val json = JsonWriter().withObject {
			key("a").value(1)
			withArray("b") { value("x").value(null) }
			withObject("c") {}
		}.toString()
		assertEquals("""{"a":1,"b":["x",null],"c":{}}""", json)
	}
}
