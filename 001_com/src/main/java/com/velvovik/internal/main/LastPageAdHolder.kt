/*
 * Keeps one ad reference between its setter and the activity. Reading does not clear it, and each
 * setAd replaces the previous ad.
 */
package com.velvovik.internal.main

import com.velvovik.internal.lastpagead.LastPageNativeContent

/**
 * Hands the last page ad that is about to be shown to LastPageActivity, which reads it as the
 * activity is constructed.
 */
internal object LastPageAdHolder {

    private var ad: LastPageNativeContent? = null

    fun getAd(): LastPageNativeContent? = ad

    fun setAd(ad: LastPageNativeContent?) {
        this.ad = ad
    }
}
