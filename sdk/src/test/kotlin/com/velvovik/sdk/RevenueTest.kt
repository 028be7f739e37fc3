package com.velvovik.sdk

import android.app.Activity
import com.cleversolutions.ads.AdError
import com.cleversolutions.ads.AdPaidCallback
import com.cleversolutions.ads.AdStatusHandler
import com.cleversolutions.ads.AdType
import com.cleversolutions.ads.ConsentFlow
import com.cleversolutions.ads.InitialConfiguration
import com.cleversolutions.ads.LastPageAdContent
import com.cleversolutions.ads.MediationManager
import com.cleversolutions.ads.android.CAS
import com.tenjin.android.TenjinSDK
import com.velvovik.sdk.screen.CASInterstitial
import com.velvovik.sdk.screen.ScreenAdContentCallback
import com.velvovik.stubs.StandInServer
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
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

/** What the revenue tests share: the stand-in server, the SDK's start and the ad screen. */
@RunWith(RobolectricTestRunner::class)
abstract class RevenueHarness {
    protected lateinit var server: StandInServer
    /**
     * A getter, so each use reads the current Robolectric application.
     */
    protected val app get() = RuntimeEnvironment.getApplication()

    @Before
    fun setUp() {
        server = StandInServer.start()
        TestHost.start()
    }

    @After
    fun tearDown() = server.shutdown()

    /**
     * Asserts that initialization brought no error before handing back the manager, so a failing
     * config stops the test here.
     */
    protected fun init(casId: String, testMode: Boolean): MediationManager {
        var result: InitialConfiguration? = null
        CAS.buildManager()
            .withCasId(casId)
            .withTestAdMode(testMode)
            .withConsentFlow(ConsentFlow(false))
            .withCompletionListener { result = it }
            .build(app)
        TestHost.await(20_000) { result != null }
        assertNull(result!!.error)
        return result!!.manager
    }

    /** Shows the ad screen that [show] starts from a host activity, as the system would. */
    protected fun showAdScreen(show: (Activity) -> Unit): ActivityController<Activity> {
        // setup() drives the host through create, start and resume, so it can start activities as
        // a visible app would.
        val host = Robolectric.buildActivity(Activity::class.java).setup().get()
        show(host)
        // Peeks rather than takes, so the wait does not consume the started intent.
        TestHost.await { shadowOf(host).peekNextStartedActivity() != null }
        // Taking the intent removes it from the queue, so a later look at started activities does
        // not see this screen again.
        val intent = shadowOf(host).nextStartedActivity
        @Suppress("UNCHECKED_CAST")
        val screen = Class.forName(intent.component!!.className) as Class<Activity>
        // Built with the intent, so the screen receives the extras that show put into it.
        return Robolectric.buildActivity(screen, intent).setup()
    }

    /** Closes the ad screen, so that no fullscreen ad stays active for later tests. */
    protected fun close(page: ActivityController<Activity>) {
        page.get().finish()
        // The controller drives pause, stop and destroy, which finish() does not run by itself
        // under Robolectric.
        page.pause().stop().destroy()
    }

    protected fun loadInterstitial(ad: CASInterstitial, onDismissed: () -> Unit = {}): AdContentInfo {
        var loaded: AdContentInfo? = null
        var failed: AdError? = null
        // Replaces any earlier content callback of the ad; loaded and failed are the two outcomes
        // the wait below watches.
        ad.contentCallback = object : ScreenAdContentCallback() {
            override fun onAdLoaded(ad: AdContentInfo) { loaded = ad }
            override fun onAdFailedToLoad(format: AdFormat, error: AdError) { failed = error }
            override fun onAdDismissed(ad: AdContentInfo) = onDismissed()
        }
        ad.load(app)
        // Either outcome ends the wait, so a failed load surfaces at once through the assertion
        // below, with its error.
        TestHost.await(15_000) { loaded != null || failed != null }
        assertNull(failed)
        return loaded!!
    }

}

/**
 * Impressions reach the app and the tracking endpoint; custom revenue and purchases are reported;
 * the remote debug bridge uploads the log.
 */
class RevenueTest : RevenueHarness() {
    @Test
    fun shownAdImpressionReachesListenerAndTracker() {
        val casId = "com.example.revenue"
        server.registerApp(casId, JSONObject()
            .put("trackerSize", 1)
            .put("collectTracker", JSONObject()
                .put("endpoint", "https://mediation.example/track")
                .put("events", 1 shl 3)))
        // Test mode, so the built-in last-page source fills the interstitial with its test ad.
        init(casId, true)
        var impression: AdContentInfo? = null
        var dismissed = false
        val ad = CASInterstitial(app, casId)
        ad.placement = "level_end"
        ad.onImpressionListener = OnAdImpressionListener { impression = it }
        // The dismissal flag comes from the content callback, while the impression comes from
        // onImpressionListener.
        loadInterstitial(ad) { dismissed = true }

        val page = showAdScreen { ad.show(it) }
        TestHost.await { impression != null }
        close(page)
        // Waiting for dismissal after the close makes sure the show has fully ended before the
        // assertions.
        TestHost.await { dismissed }

        val info = impression!!
        assertEquals(AdFormat.INTERSTITIAL, info.format)
        assertEquals("LastPage", info.sourceName)
        assertEquals(AdSourceId.LAST_PAGE_AD, info.sourceId)
        assertEquals("Demo-creative-ID", info.creativeId)
        // CPM is per thousand impressions, so one impression earns 1.0 / 1000 = 0.001.
        assertEquals(0.001, info.revenue, 1e-9) // test ad CPM 1.0
        assertEquals(AdRevenuePrecision.ESTIMATED, info.revenuePrecision)
        // Depth and total are session counters that may already include impressions from earlier
        // tests in the same process, hence "at least" rather than equality.
        assertTrue(info.impressionDepth >= 1)
        assertTrue(info.revenueTotal >= info.revenue)

        TestHost.await { server.received("/track").isNotEmpty() }
        val body = JSONObject(StandInServer.bodyText(server.received("/track")[0]))
        assertEquals(casId, body.getString("cas_id"))
        val event = body.getJSONArray("events").getJSONObject(0)
        assertEquals("impression", event.getString("event_name"))
        assertEquals("I", event.getString("format"))
        assertEquals(AdSourceId.LAST_PAGE_AD, event.getInt("source_id"))
        // The placement set on the ad before show travels with the event.
        assertEquals("level_end", event.getString("placement"))
    }

    @Test
    fun legacyPaidCallbackGetsShownAdRevenue() {
        // Drives the older manager API: load through the manager, poll its ready flag, then show
        // with an AdPaidCallback.
        val manager = init("revenue-legacy", true)
        manager.loadInterstitial()
        TestHost.await(15_000) { manager.isInterstitialReady }
        var paid: AdStatusHandler? = null
        var closed = false
        val page = showAdScreen {
            manager.showInterstitial(it, object : AdPaidCallback {
                override fun onAdRevenuePaid(ad: AdStatusHandler) { paid = ad }
                override fun onClosed() { closed = true }
            })
        }
        TestHost.await { paid != null }
        close(page)
        TestHost.await { closed }
        assertEquals(AdType.Interstitial, paid!!.getAdType())
        // The legacy handler reports the CPM itself, 1.0, where AdContentInfo reports the
        // per-impression 0.001.
        assertEquals(1.0, paid!!.getCpm(), 1e-9)
        assertEquals("Demo-creative-ID", paid!!.getCreativeIdentifier())
    }

    @Test
    fun customRevenueCountsTowardsLifetimeRevenueAndMalformedJsonIsDropped() {
        init("revenue", true)
        // The counters of a loaded ad read the session totals live.
        val info = loadInterstitial(CASInterstitial(app, "revenue"))
        // Read before reporting, so the reports below can be checked as deltas.
        val depth = info.impressionDepth
        val total = info.revenueTotal

        // This JSON lacks its closing brace, so the report is dropped and the depth does not move.
        CAS.reportCustomRevenue("{\"source\":\"HouseAds\",\"formatCode\":1,\"unit\":\"house-1\",\"cpm\":2.5,\"precision\":1")
        assertEquals(depth, info.impressionDepth)
        CAS.reportCustomRevenue("{\"source\":\"HouseAds\",\"formatCode\":1,\"unit\":\"house-1\",\"cpm\":2.5,\"precision\":1}")
        assertEquals(depth + 1, info.impressionDepth)
        // A well-formed report adds one impression and its CPM over a thousand: 2.5 / 1000 =
        // 0.0025.
        assertEquals(total + 0.0025, info.revenueTotal, 1e-9)
    }

    @Test
    fun purchasesBeforeAndAfterInitReachTenjin() {
        // The app ships Tenjin and starts it itself.
        TenjinSDK.getInstance(app, "app-tenjin-key")
        // Reported before init, yet it still reaches Tenjin, and ahead of the purchase made after
        // init.
        CAS.reportPurchase(PurchaseInfo("coins_100", "USD", 0.99, 1))
        init("revenue-purchase", true)
        CAS.reportPurchase(PurchaseInfo("coins_500", "EUR", 3.99, 2))

        TestHost.await { TenjinSDK.received("transaction").size >= 2 }
        val purchases = TenjinSDK.received("transaction")
        // The recorded arguments run product, currency, quantity, price, so the constructor's 0.99
        // and 1 appear as 1 then 0.99.
        assertEquals(listOf("coins_100", "USD", 1, 0.99), purchases[0].toList())
        assertEquals(listOf("coins_500", "EUR", 2, 3.99), purchases[1].toList())
    }

    @Test
    fun debugBridgeUploadsLogWhenAppGoesToBackground() {
        val casId = "com.example.debugbridge"
        // Test ads mode, which earlier tests may have left on in this process, replaces the
        // remote settings with the test ones: the config turns it off.
        server.registerApp(casId, JSONObject().put("testAdMode", 0).put("debugBridge", JSONObject()
            .put("any", JSONObject()
                .put("collect", 1)
                .put("endpoint", "https://sdk-logs.example/Scr/cas_sdklogs.php")
                .put("apikey", "bridge-key"))))
        // Test mode is off at init too, matching the config's testAdMode 0.
        init(casId, false)

        val activity = Robolectric.buildActivity(Activity::class.java).setup()
        // Pausing the only activity sends the app to the background, which starts the upload.
        activity.pause()
        TestHost.await { server.received("/Scr/cas_sdklogs.php").isNotEmpty() }
        val upload = server.received("/Scr/cas_sdklogs.php")[0]
        // The config's apikey arrives as the X-Api-Key header.
        assertEquals("bridge-key", upload.getHeader("X-Api-Key"))
        assertTrue(StandInServer.bodyText(upload).contains(casId))
    }
}

/** Impressions are forwarded to Tenjin where the app ships it (a process of its own: no test mode). */
class TenjinForwardingTest : RevenueHarness() {
    @Test
    fun shownAdImpressionIsForwardedToTenjin() {
        val casId = "com.example.revenue.forward"
        // Outside test mode (which keeps only the default analytics bits), with a last-page unit,
        // the Tenjin key and the bit for Tenjin impressions (4096).
        server.registerApp(casId, JSONObject()
            .put("testAdMode", 0)
            .put("providers", JSONArray().put(JSONObject().put("id", 0).put("label", "inter")))
            .put("iEcpm", JSONArray().put(1.0))
            .put("collectAnalytics", 4096)
            .put("tenjin_api_key", "forward-tenjin-key"))
        // Outside test mode the last-page source serves the app's own ad, given next as
        // lastPageAdContent.
        val manager = init(casId, false)
        manager.lastPageAdContent = LastPageAdContent("My game", "Play more", "https://shop.example/game", "", "")
        val ad = CASInterstitial(app, casId)
        ad.placement = "level_end"
        loadInterstitial(ad)
        val page = showAdScreen { ad.show(it) }
        TestHost.await { TenjinSDK.received("eventAdImpressionCAS").isNotEmpty() }
        close(page)
        // Cleared again, so the app's own ad is not left set on the manager.
        manager.lastPageAdContent = null

        // The first recorded call's first argument is the impression as a JSONObject.
        val tenjin = TenjinSDK.received("eventAdImpressionCAS")[0][0] as JSONObject
        assertEquals("LastPage", tenjin.getString("network_name"))
        // Tenjin gets the format spelled out, where the tracker used the code I.
        assertEquals("interstitial", tenjin.getString("format"))
        assertEquals("level_end", tenjin.getString("placement"))
    }
}

/** A paid impression reaches Tenjin as the revenue of that one impression (a process of its own). */
class TenjinRevenueTest : RevenueHarness() {
    @Test
    fun paidImpressionReachesTenjinAsTheRevenueOfOneImpression() {
        val casId = "com.example.revenue.paid"
        // The stand-in network's unit at CPM 2.0, outside test mode, with Tenjin impressions on.
        server.registerApp(casId, JSONObject()
            .put("testAdMode", 0)
            .put("allow_endless", 0)
            .put("providers", JSONArray().put(JSONObject().put("id", 1).put("label", "Fill")
                .put("settings", JSONObject().put("inter_PlacementID", "fill-inter"))))
            .put("iEcpm", JSONArray().put(2.0))
            .put("collectAnalytics", 4096)
            .put("tenjin_api_key", "forward-tenjin-key"))
        init(casId, false)
        val ad = CASInterstitial(app, casId)
        loadInterstitial(ad)
        // The stand-in network shows and closes its ad at once.
        ad.show(Robolectric.buildActivity(Activity::class.java).setup().get())
        TestHost.await { TenjinSDK.received("eventAdImpressionCAS").isNotEmpty() }
        val tenjin = TenjinSDK.received("eventAdImpressionCAS")[0][0] as JSONObject
        // The revenue of one impression is the CPM over a thousand: 2.0 / 1000 = 0.002.
        assertEquals(2.0 / 1000, tenjin.getDouble("revenue"), 1e-9)
    }
}
