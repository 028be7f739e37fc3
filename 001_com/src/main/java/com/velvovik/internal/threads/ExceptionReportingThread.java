/*
 * Runs a target in a named thread of a given group and passes any throwable it raises to
 * AppServices with the thread name, instead of letting it escape.
 */
package com.velvovik.internal.threads;

import com.velvovik.internal.services.AppServices;

public final class ExceptionReportingThread extends Thread {

    public final String threadName;

    public ExceptionReportingThread(Runnable target, String threadName, ThreadGroup group) {
        // A stack size of 0 leaves the platform default in place.
        super(group, target, threadName, 0);
        this.threadName = threadName;
    }

    @Override
    public final void run() {
        try {
            super.run();
        } catch (Throwable exception) {
            AppServices.INSTANCE.reportException(exception, threadName);
        }
    }
}
