/*
 * Starts and cancels image loads per ImageView by storing the current ImageLoadCall in the view's
 * cas_image_loader_call_tag. A newer load replaces the tag, so earlier calls no longer apply their
 * bitmap. It also holds the OkHttpClient that ImageLoadCall builds lazily.
 */
package com.velvovik.internal.services

import android.net.Uri
import android.widget.ImageView
import com.velvovik.sdk.android.R
import okhttp3.OkHttpClient
import java.lang.ref.WeakReference

internal class ImageLoader {

    /**
     * Volatile, so the unlocked first read in ImageLoadCall.load sees a client published by
     * another thread.
     */
    @Volatile
    var client: OkHttpClient? = null

    fun load(imageView: ImageView, uri: Uri) {
        val call = ImageLoadCall(WeakReference(imageView))
        imageView.setTag(R.id.cas_image_loader_call_tag, call)

        call.load(uri, this)
    }

    fun cancel(imageView: ImageView) {
        imageView.getTag(R.id.cas_image_loader_call_tag)
            ?.let { it as? ImageLoadCall }
            ?.let {
                imageView.setTag(R.id.cas_image_loader_call_tag, null)
                // The field is nulled before cancel, so ImageLoadCall.onFailure sees null and
                // skips logging and delivery.
                it.call?.let { call ->
                    it.call = null
                    call.cancel()
                }
            }
    }
}
