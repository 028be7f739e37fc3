/*
 * Base class for mediation ad requests, where each request reads its app context, activity,
 * targeting, privacy and test mode from the shared SdkService. It merges the inherited parameter
 * keys with those of the attached mediationUnit. The request also acts as its own timeout job: it
 * is posted as a Runnable on jobHandler, and when run() fires it reports AdError.TIMEOUT through
 * onFailure. onFailure logs with the elapsed time since timestamp and then cancels the job.
 * timestamp and mediationUnit must be set before elapsed time, unit label and unit keys carry any
 * real values.
 */
package com.velvovik.internal.content

import android.app.Activity
import android.app.Application
import android.os.Handler
import android.util.Log
import com.velvovik.internal.mediation.MediationUnit
import com.velvovik.internal.services.SdkService
import com.velvovik.mediation.ContextService
import com.velvovik.mediation.DebugUnitLogger
import com.velvovik.mediation.MediationTargeting
import com.velvovik.mediation.MediationUserPrivacy
import com.velvovik.mediation.core.MediationAdRequest
import com.velvovik.sdk.base.CASJob
import com.cleversolutions.ads.AdError

/**
 * casId is a mutable field, and getCasId returns whatever value it holds at call time.
 */
internal abstract class AbstractCasRequest(@JvmField var casId: String) :
    AbstractMediationParameters(null), CASJob, MediationAdRequest {

    /**
     * While this is null, getUnitLabel returns "" and getParameterKeys returns only the inherited
     * keys.
     */
    @JvmField
    var mediationUnit: MediationUnit? = null
    /**
     * A value of 0 means the request has not started, and getElapsedTime then returns 0.
     */
    @JvmField
    var timestamp = 0L

    final override fun getCasId() = casId

    final override fun getTimestamp() = timestamp

    /**
     * For example, timestamp 1000 with a current time of 1250 gives 250 ms, which is the figure
     * shown in the failure log.
     */
    fun getElapsedTime(): Long {
        return if (timestamp > 0L) System.currentTimeMillis() - timestamp else 0L
    }

    final override fun getContext(): Application? {
        return SdkService.appContext.application
    }

    final override fun getUiContext(): Activity? {
        return SdkService.appContext.activityOrNull
    }

    final override fun getContextService(): ContextService {
        return SdkService.appContext
    }

    override fun getTargeting(): MediationTargeting {
        return SdkService.deviceInfo
    }

    final override fun getPrivacy(): MediationUserPrivacy {
        return SdkService.privacyStore
    }

    final override fun isTestRequest(): Boolean {
        return SdkService.isTestMode()
    }

    final override fun getUnitLabel(): String {
        return mediationUnit?.unitLabel ?: ""
    }

    /**
     * When no activity is available, this reports AdError(13) through onFailure, which also
     * cancels any pending timeout, and then returns null.
     */
    final override fun requireUIContext(): Activity? {
        return getUiContext() ?: run {
            onFailure(AdError(13))
            null
        }
    }

    /**
     * Both sets are copied into a new HashSet, so the inherited set is left unchanged and keys
     * present in both appear once.
     */
    final override fun getParameterKeys(): Set<String> {
        val globalKeys = super.getParameterKeys()
        val unitKeys = mediationUnit?.parameterKeys
        return if (unitKeys != null) {
            HashSet(globalKeys).apply { addAll(unitKeys) }
        } else {
            globalKeys
        }
    }

    /**
     * Logging happens only when DebugUnitLogger allows that level. cancelJob then removes any
     * pending timeout post, so run() is not invoked afterwards from that post.
     */
    override fun onFailure(e: AdError) {
        // Error codes 10 and 8 and load errors are logged as warnings, others as verbose
        val logLevel = if (
            e.code == 10 ||
            e.code == 8 ||
            e is LoadError
        ) Log.WARN else Log.VERBOSE
        if (DebugUnitLogger.isLoggable(this, logLevel))
            DebugUnitLogger.log(this, "Failed: $e [${getElapsedTime()} ms]", logLevel)
        cancelJob()
    }

    /**
     * This is non-null only while a timeout post is pending, and isJobActive reads it.
     */
    final override var jobHandler: Handler? = null

    final override val isJobActive: Boolean
        get() = jobHandler != null

    /**
     * The handler is cleared before onFailure, so isJobActive already reads false and the
     * cancelJob call inside onFailure has nothing to remove.
     */
    final override fun run() {
        jobHandler = null
        onFailure(AdError.TIMEOUT)
    }

    final override fun cancelJob() {
        jobHandler?.removeCallbacks(this)
        jobHandler = null
    }

}
