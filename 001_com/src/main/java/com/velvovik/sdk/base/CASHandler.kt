/*
 * Sends the SDK's work to two JobHandler instances and a shared thread pool. One JobHandler is on
 * the main looper and the other on a background HandlerThread, both created when the object is
 * first used. post and main pass their delay to JobHandler.scheduleJob, which decides whether to
 * run inline, queue, or return a CASJob. work and postIO only queue, without any tracking. await
 * and awaitMain both go through awaitOn, which blocks the calling thread on a FutureTask posted to
 * the target looper.
 */
package com.velvovik.sdk.base

import android.os.Handler
import android.os.HandlerThread
import android.os.Looper
import android.os.Process
import com.velvovik.internal.threads.CASHandlerThreadFactory
import com.velvovik.internal.threads.JobHandler
import java.util.concurrent.ExecutionException
import java.util.concurrent.FutureTask
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit
import java.util.concurrent.TimeoutException

/**
 * The SDK's threads: one background handler thread for the SDK's own work ([post], [work]), the
 * Android main looper ([main]) and a pool for blocking IO ([postIO]), which OkHttp also uses.
 *
 * [post] and [main] with a delay of 50 ms or more return a [CASJob] that can be cancelled; a
 * [CASJob] posted with a delay repeats with that delay while it stays active. Shorter delays are
 * not tracked and return null, and a zero delay on the target thread itself runs the action at
 * once.
 */
object CASHandler {

    /**
     * Built during object initialization, on whichever thread first touches CASHandler;
     * Looper.getMainLooper() is available from any thread.
     */
    private val mainJobs = JobHandler(Looper.getMainLooper())

    /**
     * The thread is started before its looper is read, because HandlerThread.getLooper returns
     * null for a thread that is not yet alive.
     */
    private val workJobs = HandlerThread("CASHandler", Process.THREAD_PRIORITY_BACKGROUND).let {
        it.start()
        JobHandler(it.looper)
    }

    /**
     * Handler of the Android main looper.
     */
    @JvmStatic
    val mainHandler: Handler
        get() = mainJobs

    /**
     * Handler of the SDK background thread.
     */
    @JvmStatic
    val handler: Handler
        get() = workJobs

    /**
     * Pool for blocking IO. Its core size (remote `io_threads`) is the number of IO threads; the
     * unbounded queue means no thread is started beyond it.
     */
    @JvmStatic
    val ioExecutor = ThreadPoolExecutor(
        4, Int.MAX_VALUE, 60L, TimeUnit.SECONDS,
        LinkedBlockingQueue(), CASHandlerThreadFactory()
    )

    /**
     * Compares loopers by identity; on a thread without a looper, myLooper() is null and the
     * result is false.
     */
    @JvmStatic
    fun isMainThread(): Boolean = Looper.getMainLooper() === Looper.myLooper()

    /**
     * Runs the action on the SDK background thread: at once when called there, otherwise queued.
     */
    @JvmStatic
    fun post(action: Runnable): CASJob? = workJobs.scheduleJob(0, action)

    @JvmStatic
    fun post(delayMillis: Int, action: Runnable): CASJob? = workJobs.scheduleJob(delayMillis, action)

    /**
     * Runs the action on the main thread: at once when called there, otherwise queued.
     */
    @JvmStatic
    fun main(action: Runnable): CASJob? = mainJobs.scheduleJob(0, action)

    @JvmStatic
    fun main(delayMillis: Int, action: Runnable): CASJob? = mainJobs.scheduleJob(delayMillis, action)

    /**
     * Queues the action on the SDK background thread; unlike [post] it never runs in the caller's
     * call, even on that thread.
     */
    @JvmStatic
    fun work(action: Runnable) {
        // Goes straight to Handler.post, bypassing scheduleJob, so no CASJob is created and a call
        // made on the background thread still waits its turn in the queue.
        workJobs.post(action)
    }

    /**
     * Runs the action on the IO pool.
     */
    @JvmStatic
    fun postIO(action: Runnable) {
        // Uses execute, not submit, so an exception thrown by the action is not held in a Future;
        // it ends that task on the pool thread.
        ioExecutor.execute(action)
    }

    /**
     * Runs the block on the SDK background thread and waits for its result at most
     * [timeoutMillis] ms. Called on that thread, the block runs at once.
     *
     * @throws TimeoutException when the block did not finish in time; it is then cancelled if it
     * has not started yet.
     * Exceptions of the block are rethrown as they are.
     */
    @JvmStatic
    fun <T> await(timeoutMillis: Int, block: () -> T): T? {
        // Passes true for cancelOnTimeout, so a block that has not started when the time runs out
        // is dropped rather than run later.
        return awaitOn(workJobs, timeoutMillis.toLong(), TimeUnit.MILLISECONDS, true, block)
    }

    /**
     * Runs the action on the main thread and waits for it at most [timeoutSeconds] seconds. Called
     * on the main thread, it runs at once. When the time runs out the action stays queued and this
     * returns without error.
     */
    @JvmStatic
    fun awaitMain(timeoutSeconds: Long, action: Runnable) {
        try {
            // Passes false for cancelOnTimeout, so a timed-out action stays posted on the main
            // looper.
            awaitOn(mainJobs, timeoutSeconds, TimeUnit.SECONDS, false) {
                action.run()
            }
        } catch (e: TimeoutException) {
            // The action still runs on the main thread later.
        } catch (e: InterruptedException) {
            // Catching InterruptedException clears the thread's interrupt flag, so it is set again
            // for the caller's code to see.
            Thread.currentThread().interrupt()
        }
    }

    private fun <T> awaitOn(
        target: JobHandler,
        timeout: Long,
        unit: TimeUnit,
        cancelOnTimeout: Boolean,
        block: () -> T
    ): T? {
        // A block targeted at the caller's own looper must run inline: posting it and then
        // blocking on get() would stall that looper, so the task could never run before the
        // timeout.
        if (target.looper === Looper.myLooper()) {
            return block()
        }
        // The Kotlin lambda becomes the FutureTask's Callable, so its return value is kept and any
        // exception it throws is wrapped in an ExecutionException.
        val task = FutureTask(block)
        target.post(task)
        try {
            // Blocks the caller; an InterruptedException from get() is not caught here and
            // propagates out of await.
            return task.get(timeout, unit)
        } catch (e: TimeoutException) {
            if (cancelOnTimeout) {
                // cancel(false) does not interrupt a block that is already running;
                // removeCallbacks takes a still-queued post off the looper. A block that was
                // already running finishes, and its result is discarded.
                task.cancel(false)
                target.removeCallbacks(task)
            }
            throw e
        } catch (e: ExecutionException) {
            // Unwraps the wrapper so callers see the block's own exception; the ExecutionException
            // itself is rethrown only when it carries no cause.
            throw e.cause ?: e
        }
    }
}
