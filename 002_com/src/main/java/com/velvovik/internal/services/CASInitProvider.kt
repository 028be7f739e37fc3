/*
 * Hooks SDK setup into app startup through a content provider, which Android creates before
 * Application.onCreate. It serves no data, so every query and change returns null or zero.
 */
package com.velvovik.internal.services

import android.app.Application
import android.content.ContentProvider
import android.content.ContentValues
import android.database.Cursor
import android.net.Uri

class CASInitProvider : ContentProvider() {

    override fun onCreate(): Boolean {
        // When the context is not an Application nothing is set up, yet onCreate still returns
        // true; setApplication runs on the calling thread, applyContext on a new one.
        val app = context?.applicationContext as? Application
        if (app != null) {
            SdkService.setApplication(app)
            // The remaining setup runs off the main thread
            Thread { initSdk(app) }.start()
        }
        return true
    }

    private fun initSdk(app: Application) {
        SdkService.applyContext(app)
    }

    override fun getType(uri: Uri): String? = null

    override fun query(uri: Uri, projection: Array<out String>?, selection: String?, selectionArgs: Array<out String>?, sortOrder: String?): Cursor? = null

    override fun insert(uri: Uri, values: ContentValues?): Uri? = null

    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<out String>?): Int  = 0

    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<out String>?): Int = 0

}
