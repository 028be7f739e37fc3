/*
 * Tests CASBannerView against StandInServer. shownBanner initializes a manager through TestHost,
 * waits for completion, then places the banner as the content of a resumed Activity whose window
 * is marked visible. BannerEvents records each listener callback as counters and flags, which
 * TestHost.await polls. BannerConfigTest covers the remote config, with test mode off.
 */
package com.velvovik.sdk

import android.app.Activity
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.cleversolutions.ads.AdError
import com.cleversolutions.ads.AdSize
import com.cleversolutions.ads.AdStatusHandler
import com.cleversolutions.ads.AdViewListener
import com.cleversolutions.ads.ConsentFlow
import com.cleversolutions.ads.InitialConfiguration
import com.cleversolutions.ads.android.CAS
import com.cleversolutions.ads.android.CASBannerView
import com.velvovik.sdk.android.R
import com.velvovik.stubs.StandInServer
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.util.ReflectionHelpers

/** CASBannerView loads through its agent and shows the ad (in test mode native content) inside the banner. */
@RunWith(RobolectricTestRunner::class)
class BannerTest {
    // Started before any HTTP client of the SDK exists, so that client trusts the stand-in.
    private lateinit var server: StandInServer

    /**
     * A fresh server for each test, shut down again in tearDown.
     */
    @Before
    fun setUp() {
        server = StandInServer.start()
    }

    @After
    fun tearDown() = server.shutdown()

    /**
     * Searches depth first and returns the first TextView whose text starts with the prefix, or
     * null.
     */
    private fun findText(view: View, prefix: String): TextView? = when (view) {
        is TextView -> view.takeIf { it.text.startsWith(prefix) }
        is ViewGroup -> (0 until view.childCount).firstNotNullOfOrNull { findText(view.getChildAt(it), prefix) }
        else -> null
    }

    @Test
    fun bannerShowsTestAdInTestMode() {
        val events = BannerEvents()
        val banner = shownBanner("banners", events)
        banner.load()
        // Waits for presented, not just loaded, so the ad view is already in the banner when it is
        // searched.
        TestHost.await(15_000) { events.presented || events.failed != null }
        assertNull(events.failed)
        // Exactly one load: no refresh has run yet.
        assertEquals(1, events.loaded)
        assertTrue(banner.isLoaded)
        // The test ad is rendered in the native banner template inside the banner.
        val headline = findText(banner, "Test Banner Ad")
        assertNotNull(headline)
        // A click on the headline text reaches the banner's listener as an ad click.
        headline!!.performClick()
        assertTrue(events.clicked)
        banner.destroy()
        // destroy() removes the ad's views from the banner.
        assertEquals(0, banner.childCount)
    }

    @Test
    fun refreshLoadsTheNextAdAfterTheInterval() {
        val events = BannerEvents()
        val banner = shownBanner("bannerrefresh", events)
        // The interval is set before load() so the first ad already counts down 5 seconds.
        banner.refreshInterval = 5
        banner.load()
        TestHost.await(15_000) { events.loaded > 0 || events.failed != null }
        // After 5 visible seconds the banner loads again on its own.
        TestHost.await(20_000) { events.loaded > 1 || events.failed != null }
        assertNull(events.failed)
        assertTrue(banner.isLoaded)
        banner.destroy()
    }

    @Test
    fun sizeComesFromTheXmlAttribute() {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        // Inflates a banner from a single bannerSize attribute and returns its resulting size.
        fun inflate(value: String) = CASBannerView(
            activity,
            Robolectric.buildAttributeSet().addAttribute(R.attr.bannerSize, value).build()
        ).size
        assertEquals(AdSize.MEDIUM_RECTANGLE, inflate("mrec"))
        assertEquals(AdSize.LEADERBOARD, inflate("leaderboard"))
        assertTrue(inflate("adaptive").isAdaptive())
        // An unrecognized value, none, leaves the default BANNER size.
        assertEquals(AdSize.BANNER, inflate("none"))
    }
}

/**
 * A listener that counts loads, so refreshes can be detected, and records the last failure,
 * presentation and click.
 */
internal class BannerEvents : AdViewListener {
    var loaded = 0
    var failed: AdError? = null
    var presented = false
    var clicked = false
    override fun onAdViewLoaded(view: CASBannerView) { loaded++ }
    override fun onAdViewFailed(view: CASBannerView, error: AdError) { failed = error }
    override fun onAdViewPresented(view: CASBannerView, info: AdStatusHandler) { presented = true }
    override fun onAdViewClicked(view: CASBannerView) { clicked = true }
}

/** Initializes [casId] and returns a banner with [events], shown in a resumed Activity. */
internal fun shownBanner(casId: String, events: BannerEvents, testMode: Boolean = true): CASBannerView {
    // TestHost is started before the manager is built.
    TestHost.start()
    var config: InitialConfiguration? = null
    CAS.buildManager().withCasId(casId).withTestAdMode(testMode)
        .withConsentFlow(ConsentFlow(false))
        .withCompletionListener { config = it }
        .build(RuntimeEnvironment.getApplication())
    // Blocks until the completion listener has stored the configuration.
    TestHost.await { config != null }
    val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    val banner = CASBannerView(activity, casId)
    banner.adListener = events
    activity.setContentView(banner)
    // Robolectric's window session never reports the app window visible (windowVisibility stays
    // GONE), so the root is told, as the window manager does on a device.
    ReflectionHelpers.callInstanceMethod<Any>(
        activity.window.decorView.parent, "dispatchAppVisibility",
        ReflectionHelpers.ClassParameter.from(Boolean::class.javaPrimitiveType, true)
    )
    return banner
}

/**
 * Remote config for banners, in a process of its own (surefire forks a JVM per class): once any
 * manager enables test mode it holds for the whole session, and test ads would fill the banner.
 */
@RunWith(RobolectricTestRunner::class)
class BannerConfigTest {
    private lateinit var server: StandInServer

    @Before
    fun setUp() {
        server = StandInServer.start()
    }

    @After
    fun tearDown() = server.shutdown()

    @Test
    fun configWithoutBannerUnitsFailsAndRemoteRefreshLocksInterval() {
        // The registered config lists no providers and sets banner_refresh to 7.
        server.registerApp(
            "com.example.banners",
            JSONObject().put("providers", JSONArray()).put("banner_refresh", 7)
        )
        val events = BannerEvents()
        // Test mode is off so that only the registered config, which lists no providers, decides
        // the load.
        val banner = shownBanner("com.example.banners", events, testMode = false)
        banner.load()
        TestHost.await(15_000) { events.loaded > 0 || events.failed != null }
        assertEquals(10, events.failed?.code)
        // The failed load adds no view to the banner.
        assertEquals(0, banner.childCount)
        banner.refreshInterval = 30
        // The remote banner_refresh value overrides the app's setter: setting 30 still reads back
        // 7.
        assertEquals(7, banner.refreshInterval)
        banner.destroy()
    }
}
