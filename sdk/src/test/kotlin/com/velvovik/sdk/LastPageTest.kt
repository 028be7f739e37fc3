/*
 * Checks the last-page source, which fills interstitials with the content set on the manager. Each
 * test registers an app on the local server with one interstitial unit whose network has no
 * adapter. It builds the manager outside test mode, sets or clears lastPageAdContent, and loads a
 * CASInterstitial through load. load returns the ad paired with either its loaded info or the load
 * error. tearDown clears the content and shuts the server down, so a later test does not inherit
 * either one.
 */
package com.velvovik.sdk

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.widget.TextView
import com.cleversolutions.ads.AdError
import com.cleversolutions.ads.ConsentFlow
import com.cleversolutions.ads.LastPageAdContent
import com.cleversolutions.ads.MediationManager
import com.cleversolutions.ads.android.CAS
import com.velvovik.internal.lastpagead.LastPageActivity
import com.velvovik.sdk.android.R
import com.velvovik.sdk.screen.CASInterstitial
import com.velvovik.sdk.screen.ScreenAdContentCallback
import com.velvovik.stubs.StandInServer
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The app's own last-page ad fills screen slots outside test mode when the config allows it. */
@RunWith(RobolectricTestRunner::class)
class LastPageTest {
    /**
     * Read once per test, since JUnit creates a new instance for each test method.
     */
    private val app = RuntimeEnvironment.getApplication()
    /**
     * The first argument is the headline the screen shows, and the third is the URL the
     * call-to-action click opens.
     */
    private val content = LastPageAdContent("My game", "Play more", "https://shop.example/game", "", "")
    private lateinit var server: StandInServer
    /**
     * Set by onAdShowed in load's callback; the test clicks only after this turns true.
     */
    private var shown = false

    @Before
    fun setUp() {
        server = StandInServer.start()
        TestHost.start()
    }

    @After
    fun tearDown() {
        // CAS.manager outlives the test instance, so content left on it would fill slots in later
        // tests.
        CAS.manager?.lastPageAdContent = null
        server.shutdown()
    }

    /** A registered id whose interstitial waterfall has one unit of a network that is not installed. */
    private fun manager(casId: String, allowEndless: Int? = null): MediationManager {
        // One provider with source id 0 and one floor of 1.0 in iEcpm; floors line up with
        // providers by index.
        val config = JSONObject()
            .put("providers", JSONArray().put(JSONObject().put("id", 0).put("label", "inter")))
            .put("iEcpm", JSONArray().put(1.0))
            // Test ads are off for this app, also when an earlier test put the session in test mode.
            .put("testAdMode", 0)
        // The key is left out when allowEndless is null, so only allowEndlessZeroTurnsLastPageOff
        // sends it.
        if (allowEndless != null) config.put("allow_endless", allowEndless)
        server.registerApp(casId, config)
        var done = false
        val manager = CAS.buildManager().withCasId(casId)
            .withConsentFlow(ConsentFlow(false))
            .withCompletionListener { done = true }
            .build(app)
        // Any completion counts, including one that carries an error; the load that follows
        // reports the outcome.
        TestHost.await(20_000) { done }
        return manager
    }

    /** Loads an interstitial: the info of the loaded ad, or the load error. */
    private fun load(casId: String): Pair<CASInterstitial, Any> {
        // Holds AdContentInfo on success and AdError on failure, and each caller casts to the type
        // it expects.
        var result: Any? = null
        val ad = CASInterstitial(app, casId)
        ad.contentCallback = object : ScreenAdContentCallback() {
            override fun onAdLoaded(ad: AdContentInfo) { result = ad }
            override fun onAdFailedToLoad(format: AdFormat, error: AdError) { result = error }
            override fun onAdShowed(ad: AdContentInfo) { shown = true }
        }
        ad.load(app)
        TestHost.await(15_000) { result != null }
        return ad to result!!
    }

    @Test
    fun lastPageAdFillsInterstitialAndClickOpensUrl() {
        manager("com.example.lastpage").lastPageAdContent = content
        val (ad, loaded) = load("com.example.lastpage")
        // A source name of "LastPage" shows the fill came from the app's content, because the only
        // network unit has no adapter.
        assertEquals("LastPage", (loaded as AdContentInfo).sourceName)

        // Shown full screen in the last-page screen, which binds the content and opens its URL.
        val host = Robolectric.buildActivity(Activity::class.java).setup().get()
        ad.show(host)
        // The screen's intent is read from the application's started activities, not from host's.
        TestHost.await { shadowOf(app).peekNextStartedActivity() != null }
        val screenIntent = shadowOf(app).nextStartedActivity
        assertEquals(LastPageActivity::class.java.name, screenIntent.component!!.className)
        val screen = Robolectric.buildActivity(LastPageActivity::class.java, screenIntent).setup().get()
        assertEquals("My game", screen.findViewById<TextView>(R.id.cas_native_headline).text.toString())
        assertTrue(screen.findViewById<TextView>(R.id.cas_native_cta).text.isNotBlank())
        // The show callback can arrive after the screen is set up, so it is awaited before the
        // click.
        TestHost.await { shown }
        screen.findViewById<TextView>(R.id.cas_native_cta).performClick()
        // The click starts a VIEW intent whose data is the content's URL.
        val opened = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, opened.action)
        assertEquals(Uri.parse("https://shop.example/game"), opened.data)
    }

    @Test
    fun noContentGivesNoFill() {
        manager("com.example.lastpage.none").lastPageAdContent = null
        // Without content the last-page source has nothing to offer, so the load fails with
        // NO_FILL.
        assertEquals(AdError.NO_FILL.code, (load("com.example.lastpage.none").second as AdError).code)
    }

    @Test
    fun allowEndlessZeroTurnsLastPageOff() {
        manager("com.example.lastpage.off", allowEndless = 0).lastPageAdContent = content
        // No unit is left in the waterfall, so the load fails although content is set.
        assertTrue(load("com.example.lastpage.off").second is AdError)
    }
}
