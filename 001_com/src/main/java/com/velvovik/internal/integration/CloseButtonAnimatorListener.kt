/*
 * When the animation ends, shows the close button of the hosting IntegrationPageActivity; does
 * nothing if the fragment's activity is null or of another type.
 */
package com.velvovik.internal.integration

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.view.View
import com.velvovik.sdk.android.R

class CloseButtonAnimatorListener(val fragment: IntegrationPageFragment) :
    AnimatorListenerAdapter() {
    override fun onAnimationEnd(animation: Animator) {
        val activity =
            fragment.activity as? IntegrationPageActivity ?: return
        activity.findViewById<View>(R.id.cas_ip_close).visibility = View.VISIBLE
    }
}
