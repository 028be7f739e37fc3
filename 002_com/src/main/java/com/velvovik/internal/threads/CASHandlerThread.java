/*
 * Thread that runs its target inside a catch-all and passes any Throwable to
 * SdkService.logException with the thread name. The failure therefore does not reach the
 * uncaught-exception handler. A stack size of 0 requests the platform default.
 */
package com.velvovik.internal.threads;

import com.velvovik.internal.services.SdkService;

public final class CASHandlerThread extends Thread {

    public final String threadName;

    public CASHandlerThread(Runnable target,
                            String name,
                            ThreadGroup group) {
        super(group, target, name, 0);
        threadName = name;
    }

    @Override
    public final void run() {
        try {
            super.run();
        } catch (Throwable e) {
            SdkService.logException(e, threadName);
        }
    }
}
