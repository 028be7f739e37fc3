/*
 * Tests consent flows against configs registered on StandInServer. Each test gets a fresh server,
 * TestHost and resumed Activity, and resets the pending flow. Results arrive through the dismiss
 * listener and the completion listener, and the test polls for both with TestHost.await. Stored
 * outcomes are checked in CAS.settings and in shared preferences.
 */
package com.velvovik.sdk

import android.app.Activity
import android.app.AlertDialog
import android.app.Dialog
import android.content.Context
import android.content.DialogInterface
import android.preference.PreferenceManager
import com.cleversolutions.ads.ConsentFlow
import com.cleversolutions.ads.InitialConfiguration
import com.cleversolutions.ads.android.CAS
import com.velvovik.internal.services.AppServices
import com.velvovik.sdk.android.R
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
import org.robolectric.shadows.ShadowDialog

/**
 * The consent flow: presented by the builder before initialization is reported, or shown by the
 * app; the remote config's `consentPlatform` chooses Google UMP (2, the stand-in here) or the
 * built-in GDPR dialog (1).
 */
@RunWith(RobolectricTestRunner::class)
class ConsentTest {
    private lateinit var server: StandInServer
    /**
     * The UI context for the dialogs and the manager builds.
     */
    private lateinit var activity: Activity

    @Before
    fun setUp() {
        server = StandInServer.start()
        TestHost.start()
        activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        // A new process: the flow the builder auto-presents is taken once per process.
        AppServices.consent.pendingFlow = ConsentFlow()
    }

    @After
    fun tearDown() = server.shutdown()

    /** Builds a manager for [casId], whose remote config picks [consentPlatform], with [flow]. */
    private fun build(casId: String, consentPlatform: Int, flow: ConsentFlow, done: (InitialConfiguration) -> Unit) {
        // Registers a config with no providers, so only the consent platform choice matters.
        server.registerApp(casId, JSONObject().put("providers", JSONArray()).put("consentPlatform", consentPlatform))
        CAS.buildManager().withCasId(casId)
            .withConsentFlow(flow)
            .withCompletionListener { done(it) }
            .build(activity)
    }

    private fun awaitDialog(): Dialog {
        // Waits up to 20 seconds for the most recent dialog to be showing, then returns it.
        TestHost.await(20_000) { ShadowDialog.getLatestDialog()?.isShowing == true }
        return ShadowDialog.getLatestDialog()
    }

    @Test
    fun autoPresentedUmpFormHoldsInitializationUntilDismissed() {
        var result: InitialConfiguration? = null
        var status: Int? = null
        // Forced testing with EEA geography makes the form required, so the builder presents it.
        val flow = ConsentFlow().withForceTesting(true)
            .withDebugGeography(ConsentFlow.DebugGeography.EEA)
            .withDismissListener { status = it }
        build("consent.ump", 2, flow) { result = it }
        // The stand-in's form: initialization waits for the user's answer.
        val form = awaitDialog() as AlertDialog
        // No configuration has arrived while the form is open, which shows that completion is held
        // back.
        assertNull(result)
        // Accepting through the positive button lets initialization finish.
        form.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        TestHost.await { result != null && status != null }
        assertEquals(ConsentFlow.Status.OBTAINED, status)
        assertNull(result!!.error)
        assertEquals(ConsentFlow.Status.OBTAINED, result!!.consentFlowStatus)
    }

    @Test
    fun gdprDialogStoresAcceptAndDecline() {
        val prefs = activity.getSharedPreferences("com.cleversolutions.ads.file", Context.MODE_PRIVATE)
        var result: InitialConfiguration? = null
        var status: Int? = null
        build("consent.gdpr", 1, ConsentFlow().withDismissListener { status = it }) { result = it }
        // Accepts through the built-in dialog's accept button.
        awaitDialog().findViewById<android.view.View>(R.id.cas_consent_accept).performClick()
        TestHost.await { result != null && status != null }
        assertEquals(ConsentFlow.Status.OBTAINED, status)
        // Accepting writes both CAS.settings and the privacy_gdpr key in the SDK's preferences
        // file.
        assertEquals(1, CAS.settings.userConsent)
        assertEquals(2, CAS.settings.ccpaStatus)
        assertEquals(1, prefs.getInt("privacy_gdpr", 0))

        // The app reopens the dialog (privacy options) and the user declines.
        status = null
        // Shown by the app itself, outside a manager build, so it needs the UI context.
        ConsentFlow().withUIContext(activity).withDismissListener { status = it }.show()
        awaitDialog().findViewById<android.view.View>(R.id.cas_consent_decline).performClick()
        TestHost.await { status != null }
        // Declining still reports OBTAINED; the difference appears only in the stored values
        // checked next.
        assertEquals(ConsentFlow.Status.OBTAINED, status)
        assertEquals(2, CAS.settings.userConsent)
        assertEquals(2, prefs.getInt("privacy_gdpr", 0))
        assertEquals(1, prefs.getInt("privacy_ccpa", 0))

        // A child-directed app gets no dialog and no personalised consent.
        CAS.settings.taggedAudience = 1
        status = null
        // Clears the recorded dialogs so that getLatestDialog() is null unless a new one opens.
        ShadowDialog.reset()
        ConsentFlow().withUIContext(activity).withDismissListener { status = it }.show()
        TestHost.await { status != null }
        assertEquals(ConsentFlow.Status.UNAVAILABLE, status)
        // No dialog was created at all.
        assertNull(ShadowDialog.getLatestDialog())
        assertEquals(0, CAS.settings.userConsent)
        // CAS.settings lasts across tests in the process, so the values changed here are restored.
        CAS.settings.taggedAudience = 0
        CAS.settings.userConsent = 0
        CAS.settings.ccpaStatus = 0
    }

    @Test
    fun showIfRequiredOutsideRegulatedRegionIsNotRequired() {
        var status: Int? = null
        // Forced testing with OTHER geography makes consent not required, so no dialog opens.
        ConsentFlow().withUIContext(activity).withForceTesting(true)
            .withDebugGeography(ConsentFlow.DebugGeography.OTHER)
            .withDismissListener { status = it }
            .showIfRequired()
        TestHost.await { status != null }
        assertEquals(ConsentFlow.Status.NOT_REQUIRED, status)
        assertNull(ShadowDialog.getLatestDialog())
    }

    @Test
    fun consentToolsGppSignalIsForgottenWhenItsDataIsCleared() {
        var result: InitialConfiguration? = null
        build("consent.gpp", 1, ConsentFlow(false)) { result = it }
        // Waits for initialization before reading AppServices.consentData.
        TestHost.await(20_000) { result != null }
        // The consent tool stores a GPP string whose US section (id 7) has its opt-out bit set.
        @Suppress("DEPRECATION")
        val iab = PreferenceManager.getDefaultSharedPreferences(activity)
        // commit() writes synchronously, so the next line reads the stored strings.
        iab.edit().putString("IABGPP_GppSID", "7").putString("IABGPP_HDR_GppString", "DBABMA~AAAg").commit()
        // optOutSale reads the default preferences on each call: it is false while the GPP keys
        // are present.
        assertEquals(false, AppServices.consentData.optOutSale())
        iab.edit().clear().commit()
        // With the keys cleared, optOutSale returns null.
        assertNull(AppServices.consentData.optOutSale())
    }
}
