/*
 * A content provider used only for its onCreate hook, which the system calls when it creates the
 * provider. That hook registers a new ActivityLifecycleService with the Application and then
 * passes the app and the service to AppServices.instance.initApplication. If the context is not an
 * Application, nothing is set up. Every query, insert, update, delete and type request returns
 * null or zero.
 */
package com.velvovik.internal.services

import android.app.Application
import android.content.ContentProvider
import android.content.ContentValues
import android.database.Cursor
import android.net.Uri
import android.util.Log

import com.velvovik.mediation.DebugUnit
import com.velvovik.mediation.debug

internal class CASInitProvider : ContentProvider(), DebugUnit {

    override val logTag: String
        get() = "Init provider"

    override fun onCreate(): Boolean {
        // A null context or a non-Application context skips setup, but the provider still reports
        // success.
        val app = context?.applicationContext as? Application
        if (app != null) {
            try {
                val activityService = ActivityLifecycleService()
                // The service is registered for lifecycle callbacks before it is handed to
                // initApplication.
                app.registerActivityLifecycleCallbacks(activityService)
                AppServices.instance.initApplication(app, activityService)
            } catch (e: AssertionError) {
                // AssertionError is rethrown so the broader Throwable catch below does not swallow
                // it; any other failure is only logged at ERROR level.
                throw e
            } catch (tr: Throwable) {
                debug("create " + Log.getStackTraceString(tr), Log.ERROR)
            }
        }
        // Returns true even when setup was skipped or failed, so the provider is always treated as
        // created.
        return true
    }

    override fun query(
        uri: Uri, projection: Array<out String>?, selection: String?,
        selectionArgs: Array<out String>?, sortOrder: String?
    ): Cursor?  = null

    override fun getType(uri: Uri): String? = null

    override fun insert(uri: Uri, values: ContentValues?): Uri? = null

    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<out String>?): Int = 0

    override fun update(
        uri: Uri, values: ContentValues?,
        selection: String?, selectionArgs: Array<out String>?
    ): Int = 0
}
