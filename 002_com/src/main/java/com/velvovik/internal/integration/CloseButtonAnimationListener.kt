/*
 * When an animation ends, shows the close button of the fragment's host page, but only if that
 * host is an IntegrationPageActivity and the button view is found.
 */
package com.velvovik.internal.integration

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.view.View
import com.velvovik.sdk.android.R

internal class CloseButtonAnimationListener(private val fragment: IntegrationFragment) :
    AnimatorListenerAdapter() {

    override fun onAnimationEnd(animation: Animator) {
        (fragment.activity as? IntegrationPageActivity)
            ?.findViewById<View>(R.id.cas_ip_close)
            ?.let { it.visibility = View.VISIBLE }
    }
}
