package com.velvovik.internal.consent

import android.app.Activity
import com.velvovik.internal.threads.HandlerRunnable
import com.cleversolutions.ads.ConsentFlow

/**
 * Shows a flow that came with a UI context. It is posted to the work thread first, where the
 * context is applied to the services, and then reposts itself to the main thread, where the
 * controller creates the platform (see [HandlerRunnable.run]).
 */
internal class ConsentTask(
    @JvmField val context: Activity,
    @JvmField val flow: ConsentFlow,
    @JvmField val privacyOptional: Boolean,
    @JvmField val isRetry: Boolean
) : HandlerRunnable()
