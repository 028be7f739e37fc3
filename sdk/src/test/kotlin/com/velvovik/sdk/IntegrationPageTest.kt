/*
 * Drives three things under Robolectric: the integration page activity, the integration report
 * written to the log, and the page a test rewarded ad opens. Every test first initializes a
 * manager in test mode through init. It then gets the page started, either through
 * CAS.showIntegrationPage or through a rewarded ad's show. The started activity is built by hand
 * from its intent and inspected through the view helpers. Those helpers match the exact shown
 * text, so a renamed label, or one with different spacing, breaks the lookups here.
 */
package com.velvovik.sdk

import android.app.Activity
import android.graphics.Color
import android.util.Log
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.cleversolutions.ads.ConsentFlow
import com.cleversolutions.ads.InitialConfiguration
import com.cleversolutions.ads.android.CAS
import com.velvovik.internal.integration.IntegrationPageActivity
import com.velvovik.sdk.android.R
import com.velvovik.sdk.screen.CASRewarded
import com.velvovik.sdk.screen.OnRewardEarnedListener
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog

/** The integration page, the integration report in the log, and the test-ad screen. */
@RunWith(RobolectricTestRunner::class)
class IntegrationPageTest {
    private val app get() = RuntimeEnvironment.getApplication()

    /**
     * Returns only after the completion listener has run, so each test starts on an initialized
     * manager for casId.
     */
    private fun init(casId: String) {
        TestHost.start()
        var config: InitialConfiguration? = null
        CAS.buildManager().withCasId(casId).withTestAdMode(true)
            .withConsentFlow(ConsentFlow(false))
            .withCompletionListener { config = it }
            .build(app)
        TestHost.await { config != null }
    }

    /** Every text shown under [view], in layout order. */
    private fun texts(view: View): List<String> = when {
        // Views that are gone or invisible add no text, nor do their children, so texts lists only
        // what is on screen.
        view.visibility != View.VISIBLE -> emptyList()
        view is TextView -> listOf(view.text.toString())
        view is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }

    /**
     * Searches depth first from the decor view for the first shown TextView whose text equals text
     * exactly, trailing spaces included. It throws AssertionError when none matches.
     */
    private fun label(activity: Activity, text: String): TextView {
        fun find(view: View): TextView? = when {
            view is TextView && view.text.toString() == text && view.isShown -> view
            view is ViewGroup -> (0 until view.childCount).firstNotNullOfOrNull { find(view.getChildAt(it)) }
            else -> null
        }
        return find(activity.window.decorView) ?: throw AssertionError("No '$text' on the page")
    }

    /** The row name, value and explanation of the check row named [name]. */
    private fun check(activity: Activity, name: String) = texts(label(activity, name).parent.parent as View)

    private fun click(activity: Activity, text: String) {
        var view: View = label(activity, text)
        // Climbs from the label to the nearest ancestor that has a click listener, since rows take
        // clicks on a container rather than on the text itself.
        while (!view.hasOnClickListeners()) view = view.parent as View
        view.performClick()
    }

    @Test
    fun integrationPageListsItsChecks() {
        init("integration")
        // The page is started from the application context, so its intent is taken from the
        // application's started activities and then built with setup.
        CAS.showIntegrationPage(app, "integration")
        val page = Robolectric.buildActivity(
            IntegrationPageActivity::class.java, shadowOf(app).nextStartedActivity
        ).setup().get()
        val shown = texts(page.window.decorView)
        for (section in listOf("Integration", "Privacy regulations", "Services", "Optional Permissions", "Device")) {
            assertTrue(section, section in shown)
        }
        // The header lines are light on the page's dark background.
        for (line in listOf("CAS.AI", "Nice job!", "Check the integration", "Integration checks")) {
            // Color.luminance runs from 0 to 1, so a value above 0.5 counts as a light text color.
            assertTrue(line, Color.luminance(label(page, line).currentTextColor) > 0.5f)
        }
        // The row's texts in layout order: its name, an empty value, and the ID as the
        // explanation.
        assertEquals(listOf("CAS ID", "", "integration"), check(page, "CAS ID"))
        assertEquals(listOf("Google Play Services", "Included"), check(page, "Google Play Services"))
        // No server answers the release and store lookups here: both rows end in their failure state.
        TestHost.await { check(page, "CAS Version").last() == "Failed to check the latest version." }
        TestHost.await { check(page, "Authorized Sellers")[1] == "Not checked" }

        // The adapters row opens the page of each network's adapter; back returns to the checks.
        click(page, "Mediation adapters ")
        // After the click the page lists one row per adapter, and an adapter that is not shipped
        // reads "Not integrated".
        assertTrue(check(page, "AdMob").containsAll(listOf("Adapter", "Not integrated")))
        // The checks page is replaced while the adapter page shows, so its section titles are gone
        // until back is pressed.
        assertFalse("Privacy regulations" in texts(page.window.decorView))
        page.onBackPressedDispatcher.onBackPressed()
        assertTrue("Privacy regulations" in texts(page.window.decorView))
    }

    @Test
    fun validateIntegrationLogsTheReport() {
        init("integrationlog")
        // validateIntegration takes an Activity, so an empty one is built and set up for it.
        CAS.validateIntegration(Robolectric.buildActivity(Activity::class.java).setup().get())
        fun logs() = ShadowLog.getLogsForTag("CASIntegrationHelper")
        // Waits for the adapters line of the report before reading the other lines from the log.
        TestHost.await { logs().any { it.msg.startsWith("> [   Mediation adapters  ]: ") } }
        assertTrue(logs().any { it.msg == "Core version: ${CAS.getSDKVersion()}" })
        // single fails if the adapter line is logged zero times or more than once.
        val admob = logs().single { it.msg.startsWith("> [ AdMob ") }
        assertEquals("> [ AdMob Adapter ]: Not integrated", admob.msg)
        // A missing adapter is reported at warning level, not info.
        assertEquals(Log.WARN, admob.type)
    }

    @Test
    fun testAdScreenCanSwitchTheRewardOff() {
        init("integrationreward")
        val events = ScreenEvents()
        var rewarded = 0
        val ad = CASRewarded(app, "integrationreward")
        ad.contentCallback = events
        val host = Robolectric.buildActivity(Activity::class.java).setup()
        ad.load(app)
        // The load is given a larger wait limit than the other waits in this class.
        TestHost.await(15_000) { "loaded" in events.list }
        ad.show(host.get(), object : OnRewardEarnedListener {
            override fun onUserEarnedReward(ad: AdContentInfo) { rewarded++ }
        })
        // The test ad opens the page over the app's activity.
        TestHost.await { shadowOf(host.get()).peekNextStartedActivity() != null }
        // Pausing the host before building the page follows the order an activity goes through
        // when another one starts on top of it.
        host.pause()
        val page = Robolectric.buildActivity(
            IntegrationPageActivity::class.java, shadowOf(host.get()).nextStartedActivity
        ).setup()
        // 'Simulate earning rewards' switches the reward off; the close button, shown once the
        // intro ends, returns to the app, as on a device.
        click(page.get(), "Simulate earning rewards")
        val close = page.get().findViewById<View>(R.id.cas_ip_close)
        TestHost.await { close.isShown }
        close.performClick()
        // Pausing the page, resuming the host and then stopping and destroying the page follows
        // the device order when the top activity finishes; the dismiss is awaited only after that.
        page.pause()
        host.resume()
        page.stop().destroy()
        TestHost.await { "dismissed" in events.list }
        // With the reward switched off on the page, the listener is never called.
        assertEquals(0, rewarded)
    }
}
