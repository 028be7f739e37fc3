/*
 * Both checks look up the current process from platform services and keep no state. isMainProcess
 * compares names through currentProcessName, and isForegroundProcess reads the importance of its
 * own pid.
 */
package com.velvovik.sdk

import android.app.ActivityManager
import android.app.Application
import android.content.Context
import android.os.Build
import android.os.Process

/**
 * Checks of the state of the app process.
 */
object CASUtilities {

    /**
     * True when the code runs in the main process of the app, the process named in the
     * application info (by default the package name). True as well when the name of the current
     * process cannot be read.
     */
    @JvmStatic
    fun isMainProcess(context: Context): Boolean {
        // A null processName in the application info falls back to the package name.
        val mainProcess = context.applicationInfo.processName ?: context.packageName
        val current = currentProcessName(context) ?: return true
        return current == mainProcess
    }

    /**
     * True when the app process is in the foreground: it shows an activity the user sees, on an
     * unlocked screen. True as well when the state of the process cannot be read.
     */
    @JvmStatic
    fun isForegroundProcess(application: Application): Boolean {
        val manager = application.getSystemService(Context.ACTIVITY_SERVICE) as? ActivityManager
            ?: return true
        val pid = Process.myPid()
        val info = manager.runningAppProcesses?.firstOrNull { it.pid == pid } ?: return true
        // Only IMPORTANCE_FOREGROUND counts; a process that is only visible or runs a foreground
        // service gives false.
        return info.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND
    }

    private fun currentProcessName(context: Context): String? {
        // From API 28 the name comes straight from Application.getProcessName. Before that the
        // process with this pid is looked up, giving null when the list is null or lacks it.
        if (Build.VERSION.SDK_INT >= 28) {
            return Application.getProcessName()
        }
        val manager = context.getSystemService(Context.ACTIVITY_SERVICE) as? ActivityManager
            ?: return null
        val pid = Process.myPid()
        return manager.runningAppProcesses?.firstOrNull { it.pid == pid }?.processName
    }
}
