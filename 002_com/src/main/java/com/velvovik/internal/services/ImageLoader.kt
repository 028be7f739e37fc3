/*
 * Loads remote images into ImageView instances with a lazily built OkHttp client that keeps a disk
 * cache and shares SdkService's dispatcher. The view tag under R.id.mtg_common_dialog links
 * loadImage, cancelLoad and ImageResponseCallback: loading sets it, cancelling clears it, and the
 * callback applies a bitmap only while the tag matches its URL.
 */
package com.velvovik.internal.services

import android.widget.ImageView
import com.velvovik.mediation.DebugUnit
import okhttp3.Cache
import okhttp3.OkHttpClient
import okhttp3.Request
import java.io.File
import java.lang.ref.WeakReference
import java.util.concurrent.TimeUnit

class ImageLoader : DebugUnit {

    override val logTag: String
        get() = "Image Loader"

    @Volatile
    private var client: OkHttpClient? = null

    /**
     * The volatile field lets callers skip the lock once the client exists, and the second check
     * inside the lock stops two threads from building separate clients.
     */
    private fun getClient(): OkHttpClient {
        return client ?: synchronized(this) {
            client ?: run {
                val context = SdkService.appContext.application.applicationContext
                // 5 * 1024 * 1024 = 5,242,880 bytes of disk cache.
                val size = 5L * 1024L * 1024L
                val cache = Cache(File(context.cacheDir, "cas_images_cache"), size)
                val dispatcher = SdkService.httpClient.dispatcher()
                OkHttpClient.Builder()
                    .cache(cache)
                    .dispatcher(dispatcher)
                    .followRedirects(true)
                    .followSslRedirects(true)
                    .retryOnConnectionFailure(true)
                    .callTimeout(10, TimeUnit.SECONDS)
                    .readTimeout(10, TimeUnit.SECONDS)
                    .writeTimeout(10, TimeUnit.SECONDS)
                    .build().also { client = it }
            }
        }
    }

    fun loadImage(imageView: ImageView, url: String) {
        // The view's tag holds the URL it currently waits for
        imageView.setTag(R.id.mtg_common_dialog, url)
        // The callback holds the view weakly so a pending request does not keep it alive.
        val callback = ImageResponseCallback(WeakReference(imageView))

        val request = Request.Builder()
            .url(url)
            .get()
            .build()
        getClient().newCall(request).enqueue(callback)
    }

    fun cancelLoad(imageView: ImageView) {
        val lastUrlTag = imageView.getTag(R.id.mtg_common_dialog) as? String ?: return
        imageView.setTag(R.id.mtg_common_dialog, null)
        // With no client built yet, the method stops after clearing the tag. Because the
        // dispatcher is shared with SdkService.httpClient, a matching call from that client is
        // cancelled too.
        val dispatcher = client?.dispatcher() ?: return
        if (dispatcher.queuedCallsCount() > 0) {
            for (call in dispatcher.queuedCalls()) {
                if (call.request().url().toString() == lastUrlTag) {
                    call.cancel()
                }
            }
        }
        if (dispatcher.runningCallsCount() > 0) {
            for (call in dispatcher.runningCalls()) {
                if (call.request().url().toString() == lastUrlTag) {
                    call.cancel()
                }
            }
        }
    }
}
