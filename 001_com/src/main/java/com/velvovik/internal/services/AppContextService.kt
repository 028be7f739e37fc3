/*
 * Holds the Application and weak references to activities, and exposes them through
 * ContextService. The activity getters prefer the live activity in activityRef and otherwise
 * return the fallback. openUrl launches a view intent from the best available context.
 */
package com.velvovik.internal.services

import android.app.Activity
import android.app.Application
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import com.velvovik.internal.ErrorLogger
import com.velvovik.internal.CallbackRef
import com.velvovik.mediation.ContextService

class AppContextService : ContextService {

    /**
     * Null until assigned. application and activity throw ActivityNotFoundException when nothing
     * is available, while contextOrNull and activityOrNull return null.
     */
    var app: Application? = null
    val activityRef = CallbackRef<Activity>(null)
    val fallbackActivityRef = CallbackRef<Activity>(null)

    var cachedApplication: Application?
        get() = app
        set(value) { app = value }

    override val contextOrNull: Context? get() = app

    override val application: Application
        get() {
            return app ?: throw ActivityNotFoundException()
        }

    override val context: Context get() = application

    override val activity: Activity get() = activityOrNull ?: throw ActivityNotFoundException()

    /**
     * The primary reference is used only if it is neither finishing nor destroyed. The fallback is
     * returned without that check.
     */
    override val activityOrNull: Activity? get() {
        val activeActivity = activityRef.reference?.get() as Activity?
        if (activeActivity != null
            && !activeActivity.isFinishing
            && !activeActivity.isDestroyed
        ) {
            return activeActivity
        }
        return fallbackActivityRef.reference?.get() as Activity?
    }

    fun openUrl(url: String) {
        if (url.isEmpty()) return

        try {
            // Prefers an activity and falls back to the Application. With neither, it returns
            // silently.
            val context = activityOrNull ?: app ?: return

            val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
            // A non-activity context can only start an activity in a new task.
            if (context !is Activity) {
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            }
            context.startActivity(intent, null)
        } catch (e: AssertionError) {
            throw e
        } catch (t: Throwable) {
            ErrorLogger.logError(t, StringBuilder("Open url failed "), AppServices.debugUnit, 6)
        }
    }
}
