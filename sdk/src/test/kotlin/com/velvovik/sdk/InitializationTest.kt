/*
 * Checks how building a mediation manager reports its initialization through the completion
 * listener. A test-mode build with the test ID succeeds, a build without an ID fails, and a build
 * on a device without a network fails. Each test starts TestHost and builds through
 * CAS.buildManager with a listener that stores the InitialConfiguration. It then waits on TestHost
 * until that listener has run before asserting anything.
 */
package com.velvovik.sdk

import android.content.Context
import android.net.ConnectivityManager
import com.cleversolutions.ads.AdType
import com.cleversolutions.ads.ConsentFlow
import com.cleversolutions.ads.InitialConfiguration
import com.cleversolutions.ads.android.CAS
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class InitializationTest {
    /**
     * A getter, so each use reads the application Robolectric set up for the current test.
     */
    private val app get() = RuntimeEnvironment.getApplication()

    @Test
    fun buildInTestModeReportsInitialization() {
        TestHost.start()
        var result: InitialConfiguration? = null
        val manager = CAS.buildManager()
            .withCasId(CAS.TEST_ID)
            .withTestAdMode(true)
            .withAdTypes(AdType.Interstitial, AdType.Native)
            .withConsentFlow(ConsentFlow(false))
            .withCompletionListener { result = it }
            .build(app)
        // The listener can run after build returns, so result is read only once this wait ends.
        TestHost.await { result != null }
        assertNull(result!!.error)
        assertTrue(manager.isEnabled(AdType.Native))
        // Banner was not passed to withAdTypes, so it stays disabled while Native, which was
        // passed, is enabled.
        assertFalse(manager.isEnabled(AdType.Banner))
        assertSame(manager, result!!.manager)
        assertSame(manager, CAS.manager)
        assertEquals(CAS.TEST_ID, manager.managerID)
        // A second build with the same ID and no listener hands back the manager already built
        // rather than a new one.
        assertSame(manager, CAS.buildManager().withCasId(CAS.TEST_ID).build(app))
    }

    @Test
    fun emptyIdWithListenerReportsNotRegistered() {
        TestHost.start()
        var result: InitialConfiguration? = null
        // With no withCasId call the ID stays unset, and the listener gets the "Not registered ID"
        // error instead of a manager.
        CAS.buildManager()
            .withCompletionListener { result = it }
            .build(app)
        TestHost.await { result != null }
        assertEquals("Not registered ID", result!!.error)
    }

    @Test
    fun offlineDeviceReportsConnectionFailed() {
        TestHost.start()
        val connectivity = app.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // Clearing the capabilities of the active network makes the device look offline, so
        // initialization ends with "Connection failed".
        shadowOf(connectivity).setNetworkCapabilities(connectivity.activeNetwork, null)
        var result: InitialConfiguration? = null
        CAS.buildManager()
            .withCasId("offline")
            .withTestAdMode(true)
            .withConsentFlow(ConsentFlow(false))
            .withCompletionListener { result = it }
            .build(app)
        TestHost.await { result != null }
        assertEquals("Connection failed", result!!.error)
    }
}
