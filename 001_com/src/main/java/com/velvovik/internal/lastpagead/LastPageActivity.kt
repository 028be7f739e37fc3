/*
 * Shows a full-screen native ad taken from LastPageAdHolder, with a close button that stays locked
 * while a countdown runs. onCreate binds the texts and the call-to-action button, reports the
 * impression, starts the image loads and schedules the timer. On API 33+ it also registers a back
 * callback. Back presses, close clicks and that callback only finish the screen once secondsLeft
 * reaches zero. releaseAd cancels the timer, notifies the listener at most once and unregisters
 * the back callback; it is called from the close paths, the failure paths and onDestroy.
 */
package com.velvovik.internal.lastpagead

import android.annotation.SuppressLint
import android.app.Activity
import android.os.Build
import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import android.window.OnBackInvokedCallback
import com.velvovik.internal.enableCutoutMode
import com.velvovik.internal.hideSystemBars
import com.velvovik.internal.LogPrinter
import com.velvovik.internal.ThrowableFormatter
import com.velvovik.internal.lastpagead.LastPageNativeContent as LastPageAdContent
import com.velvovik.internal.main.LastPageAdHolder
import com.velvovik.internal.services.AppServices
import com.velvovik.sdk.android.R
import com.velvovik.sdk.base.CASHandler
import com.velvovik.sdk.base.CASJob
import com.cleversolutions.ads.AdError
import java.lang.ref.WeakReference

class LastPageActivity : Activity(), View.OnClickListener {

    private var closeButton: Button? = null
    internal var timerJob: CASJob? = null
    private var mediaImageView: ImageView? = null
    private var iconImageView: ImageView? = null
    /**
     * Read once when the activity is constructed, before onCreate; when it is null, onCreate
     * finishes at once.
     */
    private val nativeAd: LastPageAdContent? = LastPageAdHolder.getAd()

    private var backCallback: OnBackInvokedCallback? = null

    /**
     * Guards the listener so it is told about the outcome only once. It is set after a failed show
     * so releaseAd skips reward and dismissal, and set inside releaseAd so a click followed by
     * onDestroy reports only once.
     */
    private var listenerNotified = false

    @SuppressLint("SetTextI18n")
    override fun onCreate(savedInstanceState: Bundle?) {
        try {
            super.onCreate(savedInstanceState)
            setContentView(R.layout.csa_last_page_ad_activity)
            window.hideSystemBars()
            window.enableCutoutMode()

            closeButton = findViewById<Button?>(R.id.cas_native_cancel)?.apply {
                setOnClickListener(this@LastPageActivity)
                backgroundTintList = null
            }

            // Local copy so the null check smart-casts for the rest of onCreate.
            val nativeAd = nativeAd
            if (nativeAd == null) {
                finish()
                return
            }
            findViewById<Button?>(R.id.cas_native_cta)?.apply {
                // Clicks on the call-to-action button are handled by the ad object itself, not by
                // this activity.
                setOnClickListener(nativeAd)
                backgroundTintList = null
            }
            findViewById<TextView?>(R.id.cas_native_headline)?.apply {
                text = nativeAd.headline
            }
            findViewById<TextView?>(R.id.cas_native_body)?.apply {
                text = nativeAd.body
            }
            // The impression is reported before the images load, so a failed image load, which
            // loadAdImages catches, does not prevent it.
            nativeAd.listener?.onAdImpression(nativeAd)
            loadAdImages(nativeAd)
            startCountdown()
            if (Build.VERSION.SDK_INT >= 33) {
                // Follows the same rule as onBackPressed: back is ignored until the countdown
                // ends.
                val callback = OnBackInvokedCallback {
                    if (!countdownIsActive) {
                        releaseAd()
                        finish()
                    }
                }
                onBackInvokedDispatcher.registerOnBackInvokedCallback(0, callback)
                backCallback = callback
            }
        } catch (e: Throwable) {
            // Any setup failure is reported as failed-to-show with code 0 and the exception text,
            // then the screen closes without a reward.
            nativeAd?.let {
                it.listener?.onAdFailedToShow(it, AdError(0, e.toString()))
            }
            listenerNotified = true
            releaseAd()
            finish()
        }
    }

    private fun loadAdImages(nativeAd: LastPageAdContent) {
        try {
            nativeAd.mediaImageUri?.let {
                val imageView = findViewById<ImageView?>(R.id.cas_native_media_content)
                // A view is kept only when a load was started for it, so onDestroy cancels only
                // loads that exist.
                mediaImageView = imageView?.also { view -> AppServices.imageLoader.load(view, it) }
            }
            nativeAd.iconUri?.let {
                val imageView = findViewById<ImageView?>(R.id.cas_native_icon)
                iconImageView = imageView?.also { view -> AppServices.imageLoader.load(view, it) }
            }
        } catch (e: Throwable) {
            // One catch covers both loads, so a failure on the media image also skips the icon
            // load.
            Log.println(
                Log.ERROR,
                "CAS.AI",
                "Service: Picasso load failed" + ThrowableFormatter.format(e, StringBuilder(": "))
            )
        }
    }

    // Seconds left before the ad can be closed
    internal var secondsLeft = 5

    /**
     * Stays true while secondsLeft is positive; at 0 every close path is allowed.
     */
    internal val countdownIsActive: Boolean
        get() = secondsLeft > 0

    private fun startCountdown() {
        // The first tick runs after 1000 ms. The task holds only a weak reference, so a pending
        // tick does not keep a finished activity alive.
        timerJob = CASHandler.main(1000, CountdownTask(WeakReference(this)))
        updateCloseButton()
    }

    override fun onBackPressed() {
        if (!countdownIsActive) {
            releaseAd()
            finish()
        }
    }

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        if (hasFocus) {
            window.hideSystemBars()
        }
    }

    @SuppressLint("SetTextI18n")
    internal fun updateCloseButton() {
        try {
            if (countdownIsActive) {
                // While counting, the remaining seconds are shown before the label, e.g. 3
                // followed by " | " and the close text; after that only the label is shown.
                closeButton?.text = "$secondsLeft | ${resources.getText(R.string.cas_ad_close_btn)}"
            } else {
                closeButton?.text = resources.getText(R.string.cas_ad_close_btn)
            }
        } catch (e: Throwable) {
            LogPrinter.print(
                "Service: Update timer failed",
                ThrowableFormatter.format(e, StringBuilder(": ")),
                Log.ERROR,
                "CAS.AI"
            )
        }
    }

    override fun onResume() {
        try {
            super.onResume()
        } catch (e: Throwable) {
            Log.println(
                Log.WARN,
                "CAS.AI",
                "Service: Resume Ad Activity failed" + ThrowableFormatter.format(e, StringBuilder(": "))
            )
            // A failed resume closes the ad and, unless it was already notified, reports it as
            // dismissed.
            releaseAd()
            finish()
        }
    }

    override fun onClick(v: View?) {
        if (!countdownIsActive) {
            releaseAd()
            finish()
        }
    }

    override fun onDestroy() {
        releaseAd()
        mediaImageView?.let {
            try {
                // The image loader cancel is called only on the main thread; on other threads the
                // load is left running.
                if (CASHandler.isMainThread()) {
                    AppServices.imageLoader.cancel(it)
                }
            } catch (e: Throwable) {
                LogPrinter.print(
                    "Service: Failed to cancel load image",
                    ThrowableFormatter.format(e, StringBuilder(": ")),
                    Log.ERROR,
                    "CAS.AI"
                )
            }
        }
        iconImageView?.let {
            try {
                if (CASHandler.isMainThread()) {
                    AppServices.imageLoader.cancel(it)
                }
            } catch (e: Throwable) {
                LogPrinter.print(
                    "Service: Failed to cancel load image",
                    ThrowableFormatter.format(e, StringBuilder(": ")),
                    Log.ERROR,
                    "CAS.AI"
                )
            }
        }
        // super.onDestroy runs last, after the ad is released and the image loads are cancelled.
        super.onDestroy()
    }

    private fun releaseAd() {
        // Cancelling the timer stops further ticks from updating the button after the ad is
        // released.
        timerJob?.cancelJob()
        timerJob = null
        nativeAd?.let {
            val listener = it.listener
            if (listener != null && !listenerNotified) {
                listenerNotified = true
                // The reward is reported before the dismissal, and both are skipped when the
                // listener is null.
                listener.onUserEarnedReward(it)
                listener.onAdDismissed(it)
            }
        }
        if (Build.VERSION.SDK_INT >= 33) {
            // The callback is cleared before it is unregistered, so a second releaseAd call does
            // nothing here.
            window?.let {
                backCallback?.let { callback ->
                    backCallback = null
                    onBackInvokedDispatcher.unregisterOnBackInvokedCallback(callback)
                }
            }
        }
    }
}
