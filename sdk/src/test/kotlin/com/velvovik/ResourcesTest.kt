package com.velvovik

import com.velvovik.sdk.android.R
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class ResourcesTest {
	@Test
	fun sdkResourcesReachTheHost() {
		val app = RuntimeEnvironment.getApplication()
		assertEquals("com.velvovik.sdk.android", app.resources.getResourcePackageName(R.raw.cas_keep))
	}
}
