/*
 * Holds the Application and weak activity references for the SDK; ActivityLifecycleObserver sets
 * activityRef on resume. The lookups prefer the current activity and fall back to
 * fallbackActivityRef if it is gone, finishing or destroyed. The throwing getters raise
 * ActivityNotFoundException when nothing is available. openUrl starts a VIEW intent from the best
 * available context.
 */
package com.velvovik.internal.services

import android.app.Activity
import android.app.Application
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import com.velvovik.internal.AdapterHolder
import com.velvovik.internal.ErrorLogger
import com.velvovik.mediation.ContextService

internal class ContextProvider : ContextService {

    @JvmField
    var application: Application? = null
    @JvmField
    val activityRef = AdapterHolder<Activity>(null)
    @JvmField
    val fallbackActivityRef = AdapterHolder<Activity>(null)

    override fun getContextOrNull(): Context? {
        return application
    }

    override fun getApplication(): Application {
        return application ?: throw ActivityNotFoundException()
    }

    override fun getContext(): Context {
        return application ?: throw ActivityNotFoundException()
    }

    override fun getActivity(): Activity {
        return getActivityOrNull() ?: throw ActivityNotFoundException()
    }

    override fun getActivityOrNull(): Activity? {
        var activity = activityRef.reference?.get()
        if (activity == null || activity.isFinishing || activity.isDestroyed) {
            // The fallback is returned without the finishing or destroyed check, and it may be
            // null.
            activity = fallbackActivityRef.reference?.get()
        }
        return activity
    }

    fun openUrl(url: String) {
        // Does nothing for an empty URL or when neither an activity nor the application is
        // available.
        if (url.isEmpty()) return

        val sdk = SdkService
        try {
            val context = getActivityOrNull() ?: application ?: return
            val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
            if (context !is Activity) {
                // Starting an activity from a non-activity context requires
                // FLAG_ACTIVITY_NEW_TASK.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            }
            context.startActivity(intent, null)
        } catch (e: Throwable) {
            // Failures, such as no app handling the URL, are logged instead of thrown.
            ErrorLogger.logError(e, StringBuilder("Open url failed "), sdk, 6)
        }
    }
}
