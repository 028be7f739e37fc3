package com.velvovik.mediation.core

import android.app.Activity
import android.app.Application
import com.velvovik.mediation.ContextService
import com.velvovik.mediation.DebugUnit
import com.velvovik.mediation.MediationTargeting
import com.velvovik.mediation.MediationUserPrivacy
import com.cleversolutions.ads.AdError

/**
 * Common request data passed to adapters. It is also a DebugUnit, so the request itself can be
 * used as a log target.
 */
interface MediationAdRequest : MediationParameters, DebugUnit {
    /**
     * Context for accessing application-specific resources and classes.
     *
     * In some cases applications must override the [Application] class, in that case it visible as sdk context
     */
    val context: Application

    /**
     * Context should only be used for access the Activity context.
     * Don't forget to referencing context by WeakRef
     *
     * Nullable.
     */
    val uiContext: Activity?

    /**
     * Targeting collection with specific information about application user.
     */
    val targeting: MediationTargeting

    /**
     * Current active privacy for this request
     */
    val privacy: MediationUserPrivacy

    /**
     * Toolkit provided by SDK to work with current activity
     */
    val contextService: ContextService

    /**
     * The identifier linked to the CAS account.
     * Recommended to use only for debugging purpose
     */
    val casId: String

    /**
     * Indicates that test mode is enabled for this request.
     * Attention! Never test on paid users.
     */
    val isTestRequest: Boolean

    /**
     * Created timestamp of the current Request ad
     */
    val timestamp: Long

    /**
     * Notify SDK on failure status.
     *
     * @param error data on the occurred failure for ad unit.
     * Must have non-zero and positive code number.
     */
    fun onFailure(error: AdError)

    /**
     * Get ad UI context or call [onFailure] if it is not available.
     */
    fun requireUIContext(): Activity?
}
