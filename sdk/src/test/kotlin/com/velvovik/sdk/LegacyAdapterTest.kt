/*
 * Drives an adapter built on the MediationAdapter and MediationAgent API through interstitial and
 * rewarded waterfalls. init registers one unit of that adapter, using one placement for both
 * formats, and waits for initialization. loadAndWait attaches a ScreenEvents recorder and waits
 * for its first callback. The adapter class keeps each placement it was asked to load in requests.
 * setUp clears that list because it lives on the class and outlives each test instance.
 */
package com.velvovik.sdk

import android.app.Activity
import com.cleversolutions.ads.AdError
import com.cleversolutions.ads.ConsentFlow
import com.cleversolutions.ads.InitialConfiguration
import com.cleversolutions.ads.android.CAS
import com.velvovik.mediation.adapters.UnityAdapter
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
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/**
 * An adapter the app ships that still uses the legacy API (the stand-in Unity adapter: a
 * MediationAdapter whose MediationAgents load and show) serves interstitial and rewarded ads
 * through the waterfall.
 */
@RunWith(RobolectricTestRunner::class)
class LegacyAdapterTest {
    private val app get() = RuntimeEnvironment.getApplication()
    private lateinit var server: StandInServer

    @Before
    fun setUp() {
        server = StandInServer.start()
        TestHost.start()
        UnityAdapter.requests.clear()
    }

    @After
    fun tearDown() = server.shutdown()

    /** Registers [casId] with one Unity unit whose interstitial and rewarded placement is [placement]. */
    private fun init(casId: String, placement: String) {
        // Source id 4, with the same placement under both the interstitial key and the rewarded
        // key.
        val unit = JSONObject().put("id", 4).put("label", "Legacy").put("settings", JSONObject()
            .put("inter_PlacementID", placement).put("reward_PlacementID", placement))
        // testAdMode 0 turns test ads off, and allow_endless 0 leaves no last-page unit, so this
        // one unit is the whole waterfall at a floor of 2.0 for both formats.
        server.registerApp(casId, JSONObject().put("testAdMode", 0).put("allow_endless", 0)
            .put("iEcpm", JSONArray().put(2.0)).put("rEcpm", JSONArray().put(2.0))
            .put("providers", JSONArray().put(unit)))
        var config: InitialConfiguration? = null
        CAS.buildManager().withCasId(casId)
            .withConsentFlow(ConsentFlow(false))
            .withCompletionListener { config = it }
            .build(app)
        TestHost.await(20_000) { config != null }
        assertNull(config!!.error)
    }

    private fun ScreenAdContent.loadAndWait(): ScreenEvents {
        val events = ScreenEvents()
        contentCallback = events
        load(app)
        // Stops at the first recorded callback, whether it is a load or a failure.
        TestHost.await(20_000) { events.list.isNotEmpty() }
        return events
    }

    private fun activity() = Robolectric.buildActivity(Activity::class.java).setup().get()

    @Test
    fun legacyAgentLoadsAndShowsAnInterstitial() {
        init("com.example.legacy", "unity-inter")
        val ad = CASInterstitial(app, "com.example.legacy")
        val events = ad.loadAndWait()
        assertEquals(listOf("loaded"), events.list)
        assertEquals(listOf("unity-inter"), UnityAdapter.requests)
        assertEquals("Unity", events.info!!.sourceName)
        // The floor is per thousand impressions, so one ad is worth 2.0 / 1000 = 0.002.
        assertEquals(2.0 / 1000, events.info!!.revenue, 1e-9)

        ad.show(activity())
        TestHost.await { "dismissed" in events.list }
        // The recorded order puts the click between showed and dismissed.
        assertEquals(listOf("loaded", "showed", "clicked", "dismissed"), events.list)
    }

    @Test
    fun legacyRewardedAgentEarnsTheReward() {
        init("com.example.legacyreward", "unity-reward")
        val ad = CASRewarded(app, "com.example.legacyreward")
        val events = ad.loadAndWait()
        assertEquals(listOf("unity-reward"), UnityAdapter.requests)
        var rewards = 0
        ad.show(activity(), object : OnRewardEarnedListener {
            override fun onUserEarnedReward(ad: AdContentInfo) { rewards++ }
        })
        TestHost.await { "dismissed" in events.list }
        // One show earns exactly one reward.
        assertEquals(1, rewards)
    }

    @Test
    fun legacyAgentFailureEndsTheWaterfallWithNoFill() {
        // A placement named fail-inter makes the agent fail its load.
        init("com.example.legacyfail", "fail-inter")
        val events = CASInterstitial(app, "com.example.legacyfail").loadAndWait()
        assertEquals(listOf("fail-inter"), UnityAdapter.requests)
        // The single unit's failure ends the waterfall, giving one NO_FILL callback and no further
        // requests.
        assertEquals(listOf("loadFailed ${AdError.NO_FILL.code}"), events.list)
    }
}
