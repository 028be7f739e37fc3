/*
 * Reaches Firebase and Google Play services classes only through reflection, so the code has no
 * direct dependency on them. readProjectId reads the "project_id" string resource through a reader
 * class found by name. logEvent resolves the analytics instance and its logEvent method on first
 * use and caches both, so later events reuse them.
 */
package com.velvovik.internal.services

import android.content.Context
import android.os.Bundle
import android.util.Log
import com.velvovik.internal.CASUtils
import com.velvovik.internal.appendMax
import com.velvovik.mediation.DebugUnit
import com.velvovik.mediation.log
import java.lang.reflect.Method

internal class FirebaseService : DebugUnit {

    override val logTag: String
        get() = "Firebase Service"

    private var analyticsInstance: Any? = null
    private var logEventMethod: Method? = null

    fun readProjectId(context: Context): String? {
        // Returns null when findClass yields null or any reflective step throws; thrown failures
        // are logged.
        return runCatching {
            CASUtils.findClass("com.google.android.gms.common.internal.StringResourceValueReader")
                ?.let {
                    val reader = it.getMethod("getString", String::class.java)
                        .invoke(it.getConstructor(Context::class.java).newInstance(context), "project_id")
                    return@runCatching reader as? String
                }
        }.onFailure {
            log("Project ID failed ${Log.getStackTraceString(it)}", Log.ERROR)
        }.getOrNull()
    }

    fun logEvent(eventName: String, content: Bundle) {
        // While no instance is cached, the lookup is retried on every call, and both failure paths
        // clear SdkService.sdkHelper.
        if (analyticsInstance == null) {
            try {
                val clazz = Class.forName("com.google.firebase.analytics.FirebaseAnalytics")
                analyticsInstance = clazz.getMethod("getInstance",
                    Context::class.java).invoke(null, SdkService.appContext.application)!!
                logEventMethod = clazz.getMethod("logEvent", String::class.java, Bundle::class.java)
            } catch (e: ClassNotFoundException) {
                log("SDK Not included", Log.DEBUG)
                SdkService.sdkHelper = null
            } catch (e: Throwable) {
                log("Failed to link SDK ${Log.getStackTraceString(e)}", Log.WARN)
                SdkService.sdkHelper = null
            }
        }
        val analytics = analyticsInstance
        if (analytics != null) {
            // A failure inside the call, including a null method, is only logged, so the caller
            // never sees an exception from here.
            runCatching {
                logEventMethod?.invoke(analytics, eventName, content)

                // In debug mode every key and its value are written to the log; otherwise only the
                // event name is.
                if (SdkService.isDebugMode()) {
                    log("Event $eventName: ${content.keySet().joinToString(prefix = "{", postfix = "}") { formatBundleEntry(content, it) }}", Log.VERBOSE)
                } else {
                    log("Event $eventName", Log.VERBOSE)
                }
            }.onFailure {
                log("Log event failed ${Log.getStackTraceString(it)}", Log.ERROR)
            }
        }
    }

    private fun formatBundleEntry(content: Bundle, key: String) =
        appendMax(key, '=').append(content[key]).toString()
}
