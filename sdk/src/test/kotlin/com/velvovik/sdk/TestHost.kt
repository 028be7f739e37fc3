package com.velvovik.sdk

import android.content.ContentProvider
import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Looper
import com.cleversolutions.ads.AdError
import com.velvovik.sdk.screen.ScreenAdContentCallback
import org.junit.Assert.assertTrue
import com.velvovik.stubs.StandInServer
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities
import java.time.Duration

/** What the host app does before a test: start the SDK's init provider, then wait on the main looper. */
object TestHost {
    fun start() {
        // The SDK's HTTP client trusts what the JVM trusts when it is built: the stand-in server too.
        StandInServer.trust()
        // An online device: the active network reaches the internet.
        val connectivity = RuntimeEnvironment.getApplication()
            .getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val capabilities = ShadowNetworkCapabilities.newInstance()
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        shadowOf(connectivity).setNetworkCapabilities(connectivity.activeNetwork, capabilities)
        @Suppress("UNCHECKED_CAST")
        val provider = Class.forName("com.velvovik.internal.services.CASInitProvider") as Class<ContentProvider>
        Robolectric.buildContentProvider(provider).create()
    }

    fun await(timeoutMillis: Long = 10_000, step: Duration = Duration.ofMillis(10), done: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMillis
        while (!done()) {
            assertTrue("timed out", System.currentTimeMillis() < end)
            // Time passes on the device clock too, so delayed jobs come due.
            shadowOf(Looper.getMainLooper()).idleFor(step)
            Thread.sleep(10)
        }
    }
}

/** Records the content callbacks of a screen ad in order, as "loaded", "showFailed 11", ... */
class ScreenEvents : ScreenAdContentCallback() {
    val list = ArrayList<String>()
    var info: AdContentInfo? = null
    override fun onAdLoaded(ad: AdContentInfo) { info = ad; list += "loaded" }
    override fun onAdFailedToLoad(format: AdFormat, error: AdError) { list += "loadFailed ${error.code}" }
    override fun onAdShowed(ad: AdContentInfo) { list += "showed" }
    override fun onAdFailedToShow(format: AdFormat, error: AdError) { list += "showFailed ${error.code}" }
    override fun onAdClicked(ad: AdContentInfo) { list += "clicked" }
    override fun onAdDismissed(ad: AdContentInfo) { list += "dismissed" }
}
