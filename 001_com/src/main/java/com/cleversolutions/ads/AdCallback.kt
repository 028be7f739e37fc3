package com.cleversolutions.ads

import androidx.annotation.MainThread

/**
 * Callback for listening to the impressions of ads.
 *
 * Callbacks occur on the **Main Thread**.
 * Therefore, do NOT execute any heavy operations in the current thread.
 */
interface AdCallback {

    /**
     * Ad has been successfully displayed.
     */
    @MainThread
    fun onShown(ad: AdStatusHandler) {}

    /**
     * Ad failed to show.
     *
     * @param message Description of the error during show.
     */
    @MainThread
    fun onShowFailed(message: String) {}

    /**
     * Ad was clicked by the user.
     */
    @MainThread
    fun onClicked() {}

    /**
     * Ad reached completion. Like the other methods, it has an empty default body, so implementers
     * override only the events they need.
     */
    @MainThread
    fun onComplete() {}

    /**
     * Ad closed by the user.
     */
    @MainThread
    fun onClosed() {}
}
