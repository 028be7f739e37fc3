/*
 * Turns the outcome of one image request into a Bitmap or null and logs it through
 * SdkService.httpHelper. Every path ends in deliverResult, which hands the result to
 * CASHandler.main. There the image is set only if the view is still reachable and its tag still
 * names this request's URL.
 */
package com.velvovik.internal.services

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.util.Log
import android.widget.ImageView
import com.velvovik.internal.appendMax
import com.velvovik.mediation.log
import com.velvovik.sdk.base.CASHandler
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response
import java.io.IOException
import java.lang.ref.WeakReference

internal class ImageResponseCallback (
    private val imageViewRef: WeakReference<ImageView>?
) : Callback {

    override fun onResponse(call: Call, response: Response) {
        val requestUrl = call.request().url().toString()
        if (response.isSuccessful) {
            try {
                // use closes the body even if decoding throws. decodeStream returns null for data
                // it cannot decode, and that null ends the same way as a failed request.
                val bitmap = response.body()?.use { BitmapFactory.decodeStream(it.byteStream()) }
                // cacheResponse is non-null when OkHttp served the response from its disk cache,
                // fully or after revalidation.
                val cached = response.cacheResponse() != null
                val cacheControl = response.header("Cache-Control")
                SdkService.httpHelper.log(
                    "Loaded ${bitmap?.allocationByteCount}, cache:$cached $cacheControl, from: $requestUrl",
                    Log.VERBOSE
                )
                deliverResult(bitmap, requestUrl)
            } catch (e: Throwable) {
                SdkService.httpHelper.log(
                    appendMax("Failed: $requestUrl", ' ')
                        .append(Log.getStackTraceString(e)).toString(), Log.WARN
                )
                deliverResult(null, requestUrl)
            }
        } else {
            SdkService.httpHelper.log("Failed code ${response.code()}: $requestUrl", Log.WARN)
            // The unread body is closed here so the connection is released.
            response.body()?.close()
            deliverResult(null, requestUrl)
        }
    }

    override fun onFailure(call: Call, e: IOException) {
        val requestUrl = call.request().url().toString()
        SdkService.httpHelper.log(
            appendMax("Failed: $requestUrl", ' ').append(
                Log.getStackTraceString(e)
            ).toString(), Log.WARN
        )
        deliverResult(null, requestUrl)
    }

    private fun deliverResult(image: Bitmap?, requestUrl: String) {
        CASHandler.main {
            // A null image or a collected view leaves the view and its tag untouched.
            val imageView = imageViewRef?.get()
            if (image != null && imageView != null) {
                // Skip the result when the view now expects another URL
                val lastUrlTag = imageView.getTag(R.id.mtg_common_dialog)
                // If the view first asked for A and then for B, the late response for A finds tag
                // B and is dropped.
                if (lastUrlTag != requestUrl) {
                    return@main
                }
                imageView.setImageBitmap(image)
                // Clearing the tag means a later cancelLoad finds nothing and returns at once.
                imageView.setTag(R.id.mtg_common_dialog, null)
            }
        }
    }
}
