package com.velvovik.mediation

import android.app.Activity
import android.app.Application
import android.content.Context

/**
 * Provides access to activity and application context.
 */
interface ContextService {

    /**
     * Currently active context. Can be null if not available.
     */
    val contextOrNull: Context?

    /** Active Activity for context owner. Can be null if not available. */
    val activityOrNull: Activity?

    /**
     * Application instance for current process that can be used as alternate context for SDK
     * initialization.
     */
    val application: Application

    /** Active Activity for context owner. Can't be null. */
    val activity: Activity

    /**
     * Currently active context. Can't be null.
     */
    val context: Context
}
