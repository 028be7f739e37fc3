package com.velvovik.sdk

import com.cleversolutions.ads.AdError
import com.cleversolutions.ads.AdNetwork
import com.cleversolutions.ads.ConsentFlow
import com.cleversolutions.ads.InitialConfiguration
import com.cleversolutions.ads.android.CAS
import com.velvovik.internal.services.AppServices
import com.velvovik.mediation.api.MediationAdFactory
import com.velvovik.mediation.api.MediationTrackingURLCallback
import com.velvovik.mediation.adapters.LiftoffMonetizeAdapter
import com.velvovik.sdk.screen.CASInterstitial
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
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowLog
import java.time.Duration

/**
 * A network adapter the app ships (the stand-in LiftoffMonetize adapter) is found by the registry,
 * initialized and driven through the waterfall and bidding; a network whose adapter is absent
 * (AdMob) is reported inactive.
 */
@RunWith(RobolectricTestRunner::class)
class MediationTest {
    /**
     * Each test gets a new server, so registered apps and received requests never carry over.
     */
    private lateinit var server: StandInServer

    @Before
    fun setUp() {
        server = StandInServer.start()
        TestHost.start()
        // Both lists are shared by the adapter object and outlive a test, so they are cleared here
        // to keep one test's loads out of another's assertions.
        LiftoffMonetizeAdapter.requests.clear()
        LiftoffMonetizeAdapter.privacyOfRequests.clear()
    }

    @After
    fun tearDown() = server.shutdown()

    /**
     * The id is the unit's source id: these tests use 1 for units the shipped adapter serves and 0
     * for the AdMob unit.
     */
    private fun unit(id: Int, label: String, settings: JSONObject) =
        JSONObject().put("id", id).put("label", label).put("settings", settings)

    /** Registers [casId] with interstitial floors lined up with [providers], no last-page unit. */
    private fun register(casId: String, floors: List<Double>, providers: List<JSONObject>, extra: JSONObject = JSONObject()) {
        // The put calls change extra in place. The floor at each index belongs to the provider at
        // the same index.
        server.registerApp(casId, extra.put("allow_endless", 0)
            .put("iEcpm", JSONArray(floors))
            .put("providers", JSONArray(providers)))
        // The completion listener fills config, which stays null until initialization ends, so the
        // await below polls it.
        var config: InitialConfiguration? = null
        CAS.buildManager().withCasId(casId)
            .withConsentFlow(ConsentFlow(false))
            .withCompletionListener { config = it }
            .build(RuntimeEnvironment.getApplication())
        // Initialization may take up to 20 s. A non-null error fails the test here, before any
        // load starts.
        TestHost.await(20_000) { config != null }
        assertNull(config!!.error)
    }

    private fun loadInterstitial(casId: String): AdContentInfo {
        val app = RuntimeEnvironment.getApplication()
        var loaded: AdContentInfo? = null
        var failed: AdError? = null
        // Either callback ends the wait. A load error fails the test, so the caller always gets a
        // loaded ad.
        val ad = CASInterstitial(app, casId)
        ad.contentCallback = object : ScreenAdContentCallback() {
            override fun onAdLoaded(ad: AdContentInfo) { loaded = ad }
            override fun onAdFailedToLoad(format: AdFormat, error: AdError) { failed = error }
        }
        ad.load(app)
        TestHost.await(20_000) { loaded != null || failed != null }
        assertNull(failed)
        return loaded!!
    }

    @Test
    fun waterfallFallsFromFailingUnitToTheNext() {
        // Units are tried from the highest floor down. Fail at 3.0 fails, the AdMob unit at 2.5 is
        // skipped, and Fill at 2.0 loads.
        register("com.example.waterfall", listOf(3.0, 2.5, 2.0), listOf(
            unit(1, "Fail", JSONObject().put("inter_PlacementID", "fail-inter")),
            unit(0, "AdMob", JSONObject().put("inter_AdUnit", "admob-inter")),
            unit(1, "Fill", JSONObject().put("inter_PlacementID", "fill-inter"))
        ))
        val loaded = loadInterstitial("com.example.waterfall")
        // Highest floor first; the unit of the absent AdMob adapter is left out.
        assertEquals(listOf("fail-inter", "fill-inter"), LiftoffMonetizeAdapter.requests)
        // Each request hands the network the SDK's user privacy.
        assertEquals(listOf(AppServices.privacy, AppServices.privacy), LiftoffMonetizeAdapter.privacyOfRequests)
        assertEquals("LiftoffMonetize", loaded.sourceName)
        assertEquals("fill-inter", loaded.sourceUnitId)
        // The floor is a price per thousand impressions, so a 2.0 floor becomes a revenue of 0.002
        // for one impression.
        assertEquals(2.0 / 1000, loaded.revenue, 1e-9)
    }

    @Test
    fun higherBidWinsAboveTheFloorAndTheLowerGetsALossNotice() {
        // The bidder's id 1 matches the units' id, and its endpoint is the server's bid path.
        val bidder = JSONObject().put("id", 1).put("client_bid_flow", 0)
            .put("endpoint", "https://ads.example" + StandInServer.RTB_BID_PATH)
        register("com.example.bidding", listOf(1.0, 1.0, 1.0), listOf(
            unit(1, "BidHigh", JSONObject().put("inter_rtb", "inter-150")),
            unit(1, "BidLow", JSONObject().put("inter_rtb", "inter-40")),
            unit(1, "Fill", JSONObject().put("inter_PlacementID", "fill-inter"))
        ), JSONObject().put("config", JSONArray().put(bidder)))
        val loaded = loadInterstitial("com.example.bidding")

        val bids = server.received(StandInServer.RTB_BID_PATH)
        // One bid request is sent for each unit that has an inter_rtb id.
        assertEquals(2, bids.size)
        val imp = JSONObject(StandInServer.bodyText(bids[0])).getJSONArray("imp").getJSONObject(0)
        val floor = imp.getDouble("bidfloor")
        // The winning markup loads through the adapter; the waterfall unit below the bid is not tried.
        assertEquals(listOf("inter-150"), LiftoffMonetizeAdapter.requests)
        assertEquals("inter-150", loaded.sourceUnitId)
        // The expected winning price is the sent bidfloor plus 1.50. With a floor of 1.0, for
        // example, revenue is 2.5 / 1000 = 0.0025.
        assertEquals((floor + 1.50) / 1000, loaded.revenue, 1e-9)
        assertTrue(loaded.revenue * 1000 > floor)

        // Notices arrive asynchronously. The loser gets reason 102 and the winning price, and the
        // winner gets its own notice.
        TestHost.await { server.received(StandInServer.RTB_LOSS_PATH).isNotEmpty() }
        val loss = server.received(StandInServer.RTB_LOSS_PATH).single().requestUrl!!
        assertEquals("inter-40", loss.queryParameter("tag"))
        assertEquals("102", loss.queryParameter("reason"))
        assertEquals(floor + 1.50, loss.queryParameter("price")!!.toDouble(), 1e-9)
        TestHost.await { server.received(StandInServer.RTB_WIN_PATH).isNotEmpty() }
        assertEquals("inter-150", server.received(StandInServer.RTB_WIN_PATH).single().requestUrl!!.queryParameter("tag"))
    }

    @Test
    fun trackingUrlThatKeepsFailingIsNotReportedAsSuccess() {
        // Debug mode makes the SDK log each failed try, and those log lines are what this test
        // counts.
        CAS.settings.debugMode = true
        var reported: String? = null
        // Nothing listens on port 1 of this machine, so every try fails.
        MediationAdFactory.fireTrackingURL("https://127.0.0.1:1/track", object : MediationTrackingURLCallback {
            override fun onTrackingURLSuccess(url: String) { reported = url }
        })
        fun failures() = ShadowLog.getLogsForTag("CAS.AI").count { it.msg.contains("Http response error from 127.0.0.1") }
        // The first try and four retries, 2 to 128 s apart on the device clock.
        TestHost.await(30_000, Duration.ofSeconds(1)) { failures() >= 5 }
        // The pause gives any late success callback time to arrive before the test checks that
        // none did.
        Thread.sleep(500)
        assertNull(reported)
    }

    @Test
    fun adapterMissingFromTheClassPathIsReportedInactive() {
        // Only a unit for the absent AdMob adapter is registered.
        register("com.example.missing", listOf(1.0), listOf(
            unit(0, "AdMob", JSONObject().put("inter_AdUnit", "admob-inter"))
        ))
        assertFalse(AdNetwork.isActiveNetwork(AdNetwork.GOOGLEADS))
        assertTrue(AdNetwork.isActiveNetwork(AdNetwork.VUNGLE))
        // The config request reports the shipped networks, one digit per source id.
        val body = JSONObject(StandInServer.bodyText(server.received(StandInServer.CONFIG_PATH).last()))
        // The digit at index 0 matches the AdMob unit's id and is 0 because that adapter is
        // absent. Index 1 matches the shipped adapter's id and is 1.
        assertEquals("01", body.getString("nets").substring(0, 2))
    }
}
