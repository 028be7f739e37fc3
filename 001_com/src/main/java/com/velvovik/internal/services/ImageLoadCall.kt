/*
 * Loads one image for one ImageView and hands the decoded bitmap to the main thread. http and
 * https URIs go through an OkHttpClient built once and kept on the ImageLoader, which reuses
 * AppServices.httpClient's dispatcher and adds a disk cache; this object is its own OkHttp
 * callback. Other schemes are opened through the ContentResolver inside CASHandler.postIO. Results
 * reach the view only through deliver and showBitmap, which apply a bitmap only if the view's tag
 * still points at this call, so a view reused for a newer load ignores stale results.
 */
package com.velvovik.internal.services

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.util.Log
import android.widget.ImageView
import com.velvovik.mediation.DebugUnit
import com.velvovik.mediation.debug
import com.velvovik.sdk.android.R
import com.velvovik.sdk.base.CASHandler
import okhttp3.Cache
import okhttp3.Call
import okhttp3.Callback
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import java.io.File
import java.io.IOException
import java.lang.ref.WeakReference
import java.util.concurrent.TimeUnit

/**
 * The view is held weakly, so a pending load does not keep it alive; a null or cleared reference
 * means nothing is shown.
 */
internal class ImageLoadCall(private val target: WeakReference<ImageView>?) :
    Callback, DebugUnit {

    override val logTag: String = "Image Loader"

    /**
     * Set only after enqueue; ImageLoader.cancel nulls it before cancelling, and onFailure reads
     * it.
     */
    var call: Call? = null

    fun load(uri: Uri, loader: ImageLoader) {
        val scheme = uri.scheme?.lowercase()
        if (scheme == "http" || scheme == "https") {
            val request = Request.Builder()
                .url(uri.toString())
                .get()
                .build()

            // Shared client is created once, guarded by the loader.
            val client = loader.client ?: synchronized(loader) {
                loader.client ?: run {
                    val app = AppServices.contextHolder.application
                    val cacheLoader = app.applicationContext
                    val cache = Cache(
                        File(cacheLoader.cacheDir, "cas_images_cache"),
                        5 * 1024 * 1024
                    )
                    // Sharing this dispatcher puts image requests under the same thread pool and
                    // concurrency limits as the main HTTP client.
                    val dispatcher = AppServices.httpClient.dispatcher()
                    OkHttpClient.Builder()
                        .cache(cache)
                        .dispatcher(dispatcher)
                        .followRedirects(true)
                        .followSslRedirects(true)
                        .retryOnConnectionFailure(true)
                        .readTimeout(10, TimeUnit.SECONDS)
                        .writeTimeout(10, TimeUnit.SECONDS)
                        .build().also { loader.client = it }
                }
            }
            val call = client.newCall(request)
            call.enqueue(this)
            this.call = call
        } else {
            CASHandler.postIO { decodeFile(uri) }
        }
    }

    override fun onResponse(call: Call, response: Response) {
        val source = call.request().url().toString()
        // On failure codes the body is never read, so it is closed explicitly on the else branch.
        if (response.isSuccessful) {
            try {
                val bitmap = response.body()?.use {
                    val bufferedSource = it.source()
                    // RIFF....WEBP header: read the whole body before decoding
                    if (bufferedSource.rangeEquals(0, WebpSignatures.riffMarker)
                        && bufferedSource.rangeEquals(8, WebpSignatures.webpMarker)
                    ) {
                        val byteString = bufferedSource.readByteArray()
                        BitmapFactory.decodeByteArray(byteString, 0, byteString.size)
                    } else {
                        // BitmapFactory gives null for data it cannot decode, and that null is
                        // passed on to deliver like a failure.
                        val inputStream = bufferedSource.inputStream()
                        BitmapFactory.decodeStream(inputStream)
                    }
                }

                debug("Loaded ${bitmap?.allocationByteCount}, cache:${response.cacheResponse() != null} ${response.header("Cache-Control")}, from: $source", 2)
                deliver(bitmap)
            } catch (e: Throwable) {
                debug("Failed: $source ${Log.getStackTraceString(e)}", 5)
                deliver(null)
            }
        } else {
            debug("Failed code ${response.code()}: $source", 5)
            response.body()?.close()
            deliver(null)
        }
    }

    override fun onFailure(call: Call, e: IOException) {
        // A call cancelled through ImageLoader.cancel has a null call field, so its cancellation
        // failure is neither logged nor delivered.
        if (this.call == null) return
        val source = call.request().url().toString()
        debug("Failed: $source ${Log.getStackTraceString(e)}", 5)
        deliver(null)
    }

    private fun decodeFile(uri: Uri) {
        val bitmap = try {
            // A null stream from openInputStream yields a null bitmap through the safe call on
            // use.
            AppServices.contextHolder.application.applicationContext.contentResolver.openInputStream(uri)?.use {
                BitmapFactory.decodeStream(it)
            }
        } catch (e: AssertionError) {
            throw e
        } catch (e: Throwable) {
            debug("Failed load file ${Log.getStackTraceString(e)}", 6)
            null
        }
        deliver(bitmap)
    }

    private fun deliver(bitmap: Bitmap?) {
        // The view is touched only inside CASHandler.main.
        CASHandler.main { showBitmap(this, bitmap) }
    }

    private companion object {

        // Applies the bitmap only if the view is still bound to this call.
        val showBitmap = { call: ImageLoadCall, bitmap: Bitmap? ->
            bitmap?.let {
                call.target?.get()?.let { view ->
                    if (view.getTag(R.id.cas_image_loader_call_tag) === call) {
                        view.setImageBitmap(bitmap)
                        view.setTag(R.id.cas_image_loader_call_tag, null)
                    }
                }
            }
        }
    }
}
