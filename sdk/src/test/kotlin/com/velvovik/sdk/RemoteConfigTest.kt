package com.velvovik.sdk

import com.cleversolutions.ads.ConsentFlow
import com.cleversolutions.ads.InitialConfiguration
import com.cleversolutions.ads.android.CAS
import com.velvovik.stubs.StandInServer
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** A registered id fetches its config over HTTP from the config service (the stand-in here). */
@RunWith(RobolectricTestRunner::class)
class RemoteConfigTest {
    private lateinit var server: StandInServer

    @Before
    fun setUp() {
        server = StandInServer.start()
        TestHost.start()
    }

    @After
    fun tearDown() = server.shutdown()

    /**
     * Builds a manager with the consent flow off and returns the configuration handed to the
     * completion listener, whose error is null on success.
     */
    private fun init(casId: String): InitialConfiguration {
        var result: InitialConfiguration? = null
        CAS.buildManager()
            .withCasId(casId)
            .withConsentFlow(ConsentFlow(false))
            .withCompletionListener { result = it }
            .build(RuntimeEnvironment.getApplication())
        // Polls until the listener has run, bounded by 20_000; the listener writes the local var
        // that this lambda reads.
        TestHost.await(20_000) { result != null }
        return result!!
    }

    @Test
    fun registeredIdsAreConfiguredFromTheServer() {
        server.registerApp("com.example.app", JSONObject().put("providers", org.json.JSONArray()))
        server.registerApp("com.example.shop", JSONObject().put("providers", org.json.JSONArray()))
        CAS.settings.ccpaStatus = 2
        assertNull(init("com.example.app").error)
        val request = server.received(StandInServer.CONFIG_PATH).first()
        // The app's privacy settings travel with the config request.
        assertEquals(2, JSONObject(StandInServer.bodyText(request)).getInt("ccpa"))
        // An id that ends in the same letter keeps a config of its own, so it asks the service too.
        assertNull(init("com.example.shop").error)
        // Exactly two entries are expected, so each init sends one config request, and its id
        // query parameter is the id with an a_ prefix.
        val ids = server.received(StandInServer.CONFIG_PATH).map { it.requestUrl!!.queryParameter("id") }
        assertEquals(listOf("a_com.example.app", "a_com.example.shop"), ids)
    }

    @Test
    fun unregisteredIdReportsNotRegistered() {
        // No registerApp call is made for this id, so the service has no config for it.
        assertEquals("Not registered ID", init("com.example.unknown").error)
    }
}
