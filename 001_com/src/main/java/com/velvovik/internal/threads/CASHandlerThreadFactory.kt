/*
 * Builds the pool's worker threads: each is a non-daemon, minimum-priority
 * ExceptionReportingThread named CASHandler-1, CASHandler-2 and onward.
 */
package com.velvovik.internal.threads

import java.util.concurrent.ThreadFactory
import java.util.concurrent.atomic.AtomicInteger

internal class CASHandlerThreadFactory : ThreadFactory {

    private val threadCounter = AtomicInteger(0)
    /**
     * Resolved once per factory: the security manager's thread group if one is installed,
     * otherwise the group of the thread constructing the factory.
     */
    private val group: ThreadGroup? = System.getSecurityManager().let {
        if (it != null) it.threadGroup else Thread.currentThread().threadGroup
    }

    override fun newThread(r: Runnable): Thread {
        val t = ExceptionReportingThread(
            r, "CASHandler-${threadCounter.incrementAndGet()}", group
        )
        if (t.isDaemon) t.setDaemon(false)
        if (t.priority != Thread.MIN_PRIORITY) {
            t.priority = Thread.MIN_PRIORITY
        }
        return t
    }
}
