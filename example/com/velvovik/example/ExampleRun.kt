/*
 * Drives ExampleActivity under Robolectric as a device would. It first marks the network as online
 * and creates the SDK's init provider, then sets up the activity. It then pumps the main looper
 * for up to 20 seconds until the log shows a dismissal. Any activity started in the meantime is
 * run, idled, finished and destroyed while the host is paused, so the ad's close reaches the app.
 */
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
import java.time.Duration

/**
 * Runs the example app under Robolectric, its host here: `mvn -q test -Dtest=ExampleRun
 * -Dsurefire.failIfNoSpecifiedTests=false`.
 */
@RunWith(RobolectricTestRunner::class)
class ExampleRun {
    @Suppress("UNCHECKED_CAST")
    @Test
    fun run() {
        // An online device, as the host has.
        val connectivity = RuntimeEnvironment.getApplication()
            .getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val capabilities = ShadowNetworkCapabilities.newInstance()
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        // Attaches the INTERNET capability to the active network as ConnectivityManager reports
        // it.
        shadowOf(connectivity).setNetworkCapabilities(connectivity.activeNetwork, capabilities)
        // The host starts the SDK's init provider before the app (Robolectric does not).
        @Suppress("UNCHECKED_CAST")
        val provider = Class.forName("com.velvovik.internal.services.CASInitProvider") as Class<ContentProvider>
        // create() runs the provider's onCreate before any activity exists.
        Robolectric.buildContentProvider(provider).create()
        // setup() drives the activity through create, start and resume, which starts the manager
        // build in onCreate.
        val host = Robolectric.buildActivity(ExampleActivity::class.java).setup()
        val activity = host.get()
        val app = RuntimeEnvironment.getApplication()
        val end = System.currentTimeMillis() + 20_000
        // Matches the "Interstitial dismissed" line; the loop ends on it or when 20 seconds of
        // wall time have passed.
        while (activity.log.none { it.endsWith("dismissed") } && System.currentTimeMillis() < end) {
            // The screen an ad starts (the test-ad screen) opens over the app, and the user closes it.
            shadowOf(app).nextStartedActivity?.let { intent ->
                host.pause()
                val screen = Robolectric.buildActivity(Class.forName(intent.component!!.className)
                        as Class<android.app.Activity>, intent).setup()
                // Advances six seconds of looper time so the started screen's delayed work runs
                // before it is closed.
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6))
                screen.get().finish()
                screen.pause().stop().destroy()
                // The host resumes after the screen is destroyed, as it would when the user
                // returns to it.
                host.resume()
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
            // The real-time sleep gives background threads time to work between looper steps.
            Thread.sleep(10)
        }
    }
}
