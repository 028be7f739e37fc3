package com.velvovik.example

import android.content.ContentProvider
import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Looper
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities

/**
 * Runs the example app under Robolectric, its host here: `mvn -q test -Dtest=ExampleRun
 * -Dsurefire.failIfNoSpecifiedTests=false`.
 */
@RunWith(RobolectricTestRunner::class)
class ExampleRun {
	@Test
	fun run() {
		// An online device, as the host has.
		val connectivity = RuntimeEnvironment.getApplication()
			.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
		val capabilities = ShadowNetworkCapabilities.newInstance()
		shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
		shadowOf(connectivity).setNetworkCapabilities(connectivity.activeNetwork, capabilities)
		// The host starts the SDK's init provider before the app (Robolectric does not).
		@Suppress("UNCHECKED_CAST")
		val provider = Class.forName("com.velvovik.internal.services.CASInitProvider") as Class<ContentProvider>
		Robolectric.buildContentProvider(provider).create()
		val activity = Robolectric.buildActivity(ExampleActivity::class.java).setup().get()
		val end = System.currentTimeMillis() + 15_000
		while (activity.log.isEmpty() && System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle()
			Thread.sleep(20)
		}
	}
}
