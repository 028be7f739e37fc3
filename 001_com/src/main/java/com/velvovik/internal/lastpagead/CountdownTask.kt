/*
 * Drives the last page close countdown by rescheduling itself once a second on the main handler
 * and storing the pending job in the activity.
 */
package com.velvovik.internal.lastpagead

import com.velvovik.sdk.base.CASHandler
import java.lang.ref.WeakReference

/**
 * One tick of the close button countdown of [LastPageActivity]: counts a second down, updates the
 * button label and schedules the next tick while the countdown runs. The activity is held weakly,
 * so a finished activity is not kept alive.
 */
internal class CountdownTask(private val activityRef: WeakReference<LastPageActivity>) : Runnable {

    override fun run() {
        val activity = activityRef.get() ?: return
        activity.secondsLeft--
        activity.updateCloseButton()
        // Once the countdown stops, timerJob is cleared, so nothing stays scheduled.
        activity.timerJob = if (activity.countdownIsActive) CASHandler.main(1000, this) else null
    }
}
