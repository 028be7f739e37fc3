/*
 * Exercises the screen-ad formats (interstitial, rewarded, app open) through load, show, click,
 * close, interval, autoshow on return, expiry and fallback fill, plus the legacy manager API. Each
 * test initializes its own id, opens a host activity and attaches a ScreenEvents recorder as the
 * content callback. It then plays the user's part by hand: openAdScreen takes the started screen
 * and pauses the host, and close finishes it and resumes the host. leaveAndReturn moves the app
 * through the background and back while advancing the looper clock.
 */
package com.velvovik.sdk

import android.app.Activity
import android.os.Looper
import android.view.View
import com.cleversolutions.ads.AdCallback
import com.cleversolutions.ads.AdError
import com.cleversolutions.ads.AdLoadCallback
import com.cleversolutions.ads.AdStatusHandler
import com.cleversolutions.ads.AdType
import com.cleversolutions.ads.ConsentFlow
import com.cleversolutions.ads.InitialConfiguration
import com.cleversolutions.ads.LastPageAdContent
import com.cleversolutions.ads.LoadAdCallback
import com.cleversolutions.ads.MediationManager
import com.cleversolutions.ads.android.CAS
import com.velvovik.internal.integration.IntegrationPageActivity
import com.velvovik.sdk.screen.CASAppOpen
import com.velvovik.sdk.screen.CASInterstitial
import com.velvovik.sdk.screen.CASRewarded
import com.velvovik.sdk.screen.OnRewardEarnedListener
import com.velvovik.sdk.screen.ScreenAdContent
import com.velvovik.sdk.screen.ScreenAdContentCallback
import com.velvovik.stubs.StandInServer
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import java.time.Duration

/**
 * Screen ads. In test mode the built-in last-page source fills every format with its test ad,
 * whose screen is the integration page.
 */
@RunWith(RobolectricTestRunner::class)
// The SDK's own wall-clock reads (return-to-app pause, 3 h expiry, interval) follow the device clock.
@Config(instrumentedPackages = ["com.velvovik.internal"])
class ScreenAdsTest {
    private val app get() = RuntimeEnvironment.getApplication()
    /**
     * Set only by init, so every test must call init before showing or opening a screen.
     */
    private lateinit var host: ActivityController<Activity>
    private lateinit var server: StandInServer

    // The fallback test's config comes from the stand-in. It must be up before the first init here
    // makes the SDK's HTTP client, or the client does not trust it; hence it runs for every test.
    @Before
    fun startServer() { server = StandInServer.start() }

    @After
    fun stopServer() = server.shutdown()

    /** Initializes [casId] and opens the app's activity. */
    private fun init(casId: String, testMode: Boolean = true): MediationManager {
        TestHost.start()
        var config: InitialConfiguration? = null
        val manager = CAS.buildManager().withCasId(casId).withTestAdMode(testMode)
            .withConsentFlow(ConsentFlow(false))
            .withCompletionListener { config = it }
            .build(app)
        // Polls until the completion listener has run, then fails the test on any init error.
        TestHost.await(20_000) { config != null }
        assertNull(config!!.error)
        host = Robolectric.buildActivity(Activity::class.java).setup()
        return manager
    }

    /**
     * Installs a fresh recorder as the content callback and returns it; its list holds entries
     * such as "loaded" or "showFailed <code>", and its info carries the loaded ad's details.
     */
    private fun ScreenAdContent.events(): ScreenEvents = ScreenEvents().also { contentCallback = it }

    private fun ScreenAdContent.loadAndWait(events: ScreenEvents) {
        load(app)
        // The first recorded event, success or failure, ends the wait.
        TestHost.await(15_000) { events.list.isNotEmpty() }
    }

    /** The ad screen that show() started comes up over the app's activity. */
    private fun openAdScreen(): ActivityController<IntegrationPageActivity> {
        // Runs the main looper's queued work, so the activity start posted by show has happened.
        shadowOf(Looper.getMainLooper()).idle()
        val intent = shadowOf(app).nextStartedActivity
        // Only the integration page is expected, since the test ads use it as their screen.
        assertEquals(IntegrationPageActivity::class.java.name, intent?.component?.className)
        // The host is paused, as the system does when a screen comes on top of it.
        host.pause()
        return Robolectric.buildActivity(IntegrationPageActivity::class.java, intent).setup()
    }

    /** The user closes the ad screen and is back in the app. */
    private fun ActivityController<IntegrationPageActivity>.close(done: () -> Boolean) {
        get().finish()
        pause()
        // The host resumes before the ad screen stops and is destroyed, in the order the system
        // uses when a top activity closes.
        host.resume()
        stop().destroy()
        TestHost.await(done = done)
    }

    /** The app goes to the background for [away] and comes back. */
    private fun leaveAndReturn(away: Duration) {
        // With com.velvovik.internal instrumented, idling the looper for away also moves the clock
        // the SDK reads, so the SDK sees the app gone for that long.
        host.pause().stop()
        shadowOf(Looper.getMainLooper()).idleFor(away)
        // Restart and resume bring the app back to the foreground, which is when the SDK decides
        // on return-to-app ads.
        host.restart().resume()
        // Lets the work posted on return, such as an autoshow, run.
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun interstitialShowsTestAdThenWaitsMinInterval() {
        init("screens-inter")
        val ad = CASInterstitial(app, "screens-inter")
        val events = ad.events()
        var impressions = 0
        ad.onImpressionListener = OnAdImpressionListener { impressions++ }
        ad.loadAndWait(events)
        assertTrue(ad.isLoaded)
        assertEquals(AdFormat.INTERSTITIAL, events.info!!.format)

        ad.show(host.get())
        val screen = openAdScreen()
        TestHost.await { impressions == 1 }
        // onClick with no view stands in for the user's tap; the recorder logs it as clicked.
        screen.get().ad!!.onClick(null)
        screen.close { "dismissed" in events.list }
        assertEquals(listOf("loaded", "showed", "clicked", "dismissed"), events.list)
        // One load serves one show, so the ad is no longer loaded after it.
        assertFalse(ad.isLoaded)

        // The interval counts from the close.
        ad.minInterval = 30
        ad.show(host.get())
        // No wait is needed, because the failure is recorded before show returns. It reports the
        // interval rather than NOT_READY although nothing is loaded, so the interval is checked
        // first.
        assertEquals("showFailed ${AdErrorCode.NOT_PASSED_INTERVAL}", events.list.last())
    }

    @Test
    fun showWithoutLoadedAdFailsNotReady() {
        init("screens-empty")
        val ad = CASInterstitial(app, "screens-empty")
        val events = ad.events()
        ad.show(host.get())
        TestHost.await { events.list.isNotEmpty() }
        // Exactly one event is recorded and no screen is started.
        assertEquals(listOf("showFailed ${AdErrorCode.NOT_READY}"), events.list)
        assertNull(shadowOf(app).nextStartedActivity)
    }

    @Test
    fun rewardedShowRewardsUserOnClose() {
        init("screens-rewarded")
        val ad = CASRewarded(app, "screens-rewarded")
        val events = ad.events()
        ad.loadAndWait(events)
        assertEquals(AdFormat.REWARDED, events.info!!.format)
        val rewards = ArrayList<AdContentInfo>()
        ad.show(host.get(), object : OnRewardEarnedListener {
            override fun onUserEarnedReward(ad: AdContentInfo) { rewards += ad }
        })
        openAdScreen().close { "dismissed" in events.list }
        assertEquals(listOf("loaded", "showed", "dismissed"), events.list)
        // Exactly one reward, given on close, for the rewarded format.
        assertEquals(AdFormat.REWARDED, rewards.single().format)
    }

    @Test
    fun appOpenLoadsAndShowsTestAd() {
        init("screens-appopen")
        val ad = CASAppOpen(app, "screens-appopen")
        val events = ad.events()
        ad.loadAndWait(events)
        assertEquals(AdFormat.APP_OPEN, events.info!!.format)
        ad.show(host.get())
        openAdScreen().close { "dismissed" in events.list }
        assertEquals(listOf("loaded", "showed", "dismissed"), events.list)
    }

    @Test
    fun autoshowAdShowsOnReturnToApp() {
        val manager = init("screens-return")
        val ad = CASAppOpen(app, "screens-return")
        val events = ad.events()
        ad.isAutoshowEnabled = true
        ad.loadAndWait(events)

        // A short leave, and a leave after skipNextAppReturnAds, show nothing.
        leaveAndReturn(Duration.ofSeconds(3))
        // The skip covers only the next return, as the later 20-second leave shows.
        manager.skipNextAppReturnAds()
        leaveAndReturn(Duration.ofSeconds(20))
        // Null here means neither of the two returns started a screen.
        assertNull(shadowOf(app).nextStartedActivity)

        // A 20-second leave with no skip pending starts the loaded ad's screen.
        leaveAndReturn(Duration.ofSeconds(20))
        ad.isAutoshowEnabled = false
        openAdScreen().close { "dismissed" in events.list }
        assertEquals(listOf("loaded", "showed", "dismissed"), events.list)
    }

    @Test
    fun loadedAdExpiresAfterThreeHours() {
        init("screens-expiry")
        val ad = CASInterstitial(app, "screens-expiry")
        val events = ad.events()
        ad.loadAndWait(events)
        // The expiry sweep runs when the app comes back to the foreground.
        leaveAndReturn(Duration.ofHours(3).plusMinutes(1))
        TestHost.await { events.list.size > 1 }
        // Expiry is reported as a load failure with NOT_READY, after the earlier loaded event.
        assertEquals(listOf("loaded", "loadFailed ${AdErrorCode.NOT_READY}"), events.list)
        assertFalse(ad.isLoaded)
    }

    @Test
    fun legacyManagerAndAppOpenShowWithCallbacks() {
        val manager = init("screens-legacy")
        val loads = ArrayList<AdType>()
        manager.onAdLoadEvent.add(object : AdLoadCallback {
            override fun onAdLoaded(type: AdType) { loads += type }
            override fun onAdFailedToLoad(type: AdType, error: String?) {}
        })
        val shown = ArrayList<String>()
        val callback = object : AdCallback {
            override fun onShown(ad: AdStatusHandler) { shown += "shown" }
            override fun onComplete() { shown += "complete" }
            override fun onClosed() { shown += "closed" }
        }
        manager.loadInterstitial()
        manager.loadRewardedAd()
        TestHost.await(15_000) { loads.size == 2 }
        // Compared as sets, since the two loads may finish in either order.
        assertEquals(setOf(AdType.Interstitial, AdType.Rewarded), loads.toSet())
        assertTrue(manager.isInterstitialReady && manager.isRewardedAdReady)
        manager.showRewardedAd(host.get(), callback)
        openAdScreen().close { "closed" in shown }
        // complete marks the earned reward, between shown and closed.
        assertEquals(listOf("shown", "complete", "closed"), shown)
        // The next rewarded ad, closed with the reward switched off, completes nothing.
        shown.clear()
        manager.loadRewardedAd()
        TestHost.await(15_000) { manager.isRewardedAdReady }
        manager.showRewardedAd(host.get(), callback)
        // Clicking the icon toggle on the page switches the reward off, so onComplete is not
        // called.
        openAdScreen().apply { get().findViewById<View>(get().iconToggleId).performClick() }
            .close { "closed" in shown }
        assertEquals(listOf("shown", "closed"), shown)

        // The legacy app-open ad is built from the manager and takes the same AdCallback as its
        // content callback.
        val appOpen = com.cleversolutions.ads.CASAppOpen.create(manager)
        var loaded = false
        appOpen.loadAd(app, object : LoadAdCallback {
            override fun onAdLoaded() { loaded = true }
            override fun onAdFailedToLoad(error: AdError) {}
        })
        TestHost.await(15_000) { loaded }
        shown.clear()
        appOpen.contentCallback = callback
        appOpen.show(host.get())
        openAdScreen().close { "closed" in shown }
        // App open grants no reward, so no complete appears.
        assertEquals(listOf("shown", "closed"), shown)
    }

    @Test
    fun rewardedFallsBackToInterstitialFill() {
        // Outside test mode the last-page source serves the app's own ad to interstitials only.
        server.registerApp(
            "com.screens.fill", JSONObject().put("testAdMode", 0)
                .put("providers", JSONArray().put(JSONObject().put("id", AdSourceId.LAST_PAGE_AD).put("label", "Own")))
                .put("iEcpm", JSONArray().put(1.0)).put("rEcpm", JSONArray().put(1.0))
        )
        val manager = init("com.screens.fill", testMode = false)
        manager.lastPageAdContent = LastPageAdContent("Our game", "Play now", "https://ads.example/game", "", "")
        val noFill = CASRewarded(app, "com.screens.fill")
        // With extra interstitial fill off, the last-page source serves interstitials only, so the
        // rewarded load finds nothing.
        noFill.isExtraFillInterstitialAdEnabled = false
        val noFillEvents = noFill.events()
        noFill.loadAndWait(noFillEvents)
        assertEquals(listOf("loadFailed ${AdErrorCode.NO_FILL}"), noFillEvents.list)

        val ad = CASRewarded(app, "com.screens.fill")
        val events = ad.events()
        // Left unset, extra fill is on, so the same request is filled from the interstitial side,
        // yet it still reports the rewarded format.
        ad.loadAndWait(events)
        assertEquals(listOf("loaded"), events.list)
        assertEquals(AdFormat.REWARDED, events.info!!.format)
    }
}
