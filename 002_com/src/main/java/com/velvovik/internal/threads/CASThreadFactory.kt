/*
 * Creates non-daemon, minimum-priority threads named "CASHandler-1", "CASHandler-2" and so on,
 * each placed in the security manager's thread group when one is installed, or otherwise in the
 * creating thread's group.
 */
package com.velvovik.internal.threads

import java.util.concurrent.ThreadFactory
import java.util.concurrent.atomic.AtomicInteger

class CASThreadFactory : ThreadFactory {

    private val threadNumber = AtomicInteger(0)
    private val group: ThreadGroup

    init {
        val s = System.getSecurityManager()
        group = if (s != null) s.threadGroup else Thread.currentThread().threadGroup
    }

    override fun newThread(r: Runnable): Thread {
        // incrementAndGet keeps names distinct across concurrent callers; the counter starts at 0,
        // so the first thread gets suffix 1.
        val name = "CASHandler-" + threadNumber.incrementAndGet()
        val thread = CASHandlerThread(r, name, group)
        if (thread.isDaemon) thread.isDaemon = false
        if (thread.priority != Thread.MIN_PRIORITY) thread.priority = Thread.MIN_PRIORITY
        return thread
    }

}
