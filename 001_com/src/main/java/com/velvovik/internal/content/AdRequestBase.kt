/*
 * Supplies shared behaviour for mediation ad requests: the context, targeting, privacy and
 * test-mode properties all read app-wide services. The unit label and extra parameter keys come
 * from the attached mediationData. The request also acts as its own timeout job: when posted on
 * jobHandler and executed, it reports AdError.TIMEOUT, and onFailure logs the error with the
 * elapsed time and cancels any pending timeout.
 */
package com.velvovik.internal.content

import android.app.Activity
import android.app.Application
import android.os.Handler
import android.util.Log
import com.velvovik.internal.mediation.MediationData
import com.velvovik.internal.services.AppServices
import com.velvovik.internal.services.AppServices.appContext
import com.velvovik.internal.services.AppServices.deviceInfo
import com.velvovik.internal.services.AppServices.isTestMode
import com.velvovik.mediation.ContextService
import com.velvovik.mediation.MediationTargeting
import com.velvovik.mediation.MediationUserPrivacy
import com.velvovik.mediation.core.MediationAdRequest
import com.velvovik.mediation.debug
import com.velvovik.mediation.isDebugLogEnabled
import com.velvovik.sdk.base.CASJob
import com.cleversolutions.ads.AdError

/**
 * Base class for mediation ad requests.
 *
 * @property [casId] CAS identification of the request.
 */
internal abstract class AdRequestBase(override var casId: String) :
    ConfigParams(null), CASJob, MediationAdRequest {

    var mediationData: MediationData? = null
        internal set

    /**
     * Time in millis when the request was started, or 0 if not started.
     */
    var startTime = 0L

    override val timestamp: Long
        get() = startTime

    /**
     * Calculates elapsed time in millis since the ad request was started.
     * If the ad request has not started, it returns 0.
     * @return milliseconds since request started or 0 if not started.
     */
    fun elapsedMillis() = if (startTime > 0L) {
        // For example, a request started at 10_000 and checked at 10_250 reports 250 ms.
        System.currentTimeMillis() - startTime
    } else 0L

    override val context: Application
        get() = appContext.application

    override val uiContext: Activity?
        get() = appContext.activityOrNull

    override val contextService: ContextService
        get() = appContext

    override val targeting: MediationTargeting
        get() = deviceInfo

    override val privacy: MediationUserPrivacy
        get() = AppServices.privacy

    override val isTestRequest: Boolean
        get() = isTestMode()

    /**
     * An empty label is used while no mediation data is attached.
     */
    override val unitLabel: String
        get() = mediationData?.label ?: ""

    /**
     * Without a current Activity, this reports AdError(13) through onFailure and returns null, so
     * callers only need to check for null.
     */
    override fun requireUIContext() = uiContext ?: run {
        onFailure(AdError(13))
        null
    }

    override fun getParameterKeys(): Set<String> {
        val baseKeys = super.getParameterKeys()
        val data = mediationData
        val additionalKeys = data?.getParameterKeys()
        // The keys are merged into a new HashSet so the base set is not modified; otherwise the
        // base set is returned as is.
        return if (data != null && additionalKeys != null) {
            return HashSet(baseKeys).apply {
                addAll(additionalKeys)
            }
        } else baseKeys
    }

    override fun onFailure(error: AdError) {
        // Codes 10 and 8 and errors with a cause log at WARN, and all others log at VERBOSE.
        val logLevel = if (error.code == 10
            || error.code == 8
            || error is AdErrorWithCause
        ) Log.WARN else Log.VERBOSE
        if (isDebugLogEnabled(this, logLevel)) {
            debug(this, "Failed: $error [${elapsedMillis()} ms]", logLevel)
        }
        // Cancelling stops a pending timeout from reporting a second failure after this one.
        cancelJob()
    }

    // CASJob implementation

    override var jobHandler: Handler? = null

    override val isJobActive: Boolean
        get() = jobHandler != null

    override fun run() {
        // The handler is cleared first, so isJobActive is false and the cancelJob call made by
        // onFailure has nothing to remove.
        jobHandler = null
        onFailure(AdError.TIMEOUT)
    }

    override fun cancelJob() {
        // Removes this request as a posted Runnable, which is how the timeout fires through run().
        jobHandler?.removeCallbacks(this)
        jobHandler = null
    }
}
