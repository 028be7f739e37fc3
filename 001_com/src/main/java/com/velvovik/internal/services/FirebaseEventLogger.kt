/*
 * Calls Firebase Analytics only through reflection, so nothing here links against the Firebase
 * classes directly. getFirebaseAnalytics resolves the FirebaseAnalytics instance lazily and caches
 * it together with its logEvent Method. logEvent fetches that instance first and then invokes the
 * cached method. If the lookup fails, AppServices.analytics is cleared and the instance stays
 * null, so every later call tries the lookup again. getProjectId separately reads the "project_id"
 * string resource through a Play services reader class.
 */
package com.velvovik.internal.services

import android.content.Context
import android.os.Bundle
import android.util.Log
import com.velvovik.internal.CASUtils
import com.velvovik.mediation.DebugUnit
import com.velvovik.mediation.debug
import java.lang.reflect.Method

internal class FirebaseEventLogger : DebugUnit {

    override val logTag: String = "Firebase Service"

    private var firebaseInstance: Any? = null
    private var logEventMethod: Method? = null

    fun logEvent(eventName: String, content: Bundle) {
        // The check runs only when JVM assertions are enabled. A name of exactly 40 characters
        // already fails it.
        assert(eventName.length < 40) {
            "Event name exceeds the maximum allowed length of 40 characters: $eventName"
        }

        getFirebaseAnalytics()?.let { firebase ->
            try {
                // If the instance resolved but the logEvent lookup then threw, the method stays
                // null and this call does nothing.
                logEventMethod?.invoke(firebase, eventName, content)
                // Parameter values are printed only in debug mode. A bundle holding a=1 logs as
                // "Event name: {a=1}", while other builds log just the name.
                if (AppServices.isDebugMode()) {
                    debug("Event $eventName: ${content.keySet().joinToString(prefix = "{", postfix = "}") {
                        formatParam(content, it)
                    }}", 2)
                } else {
                    debug("Event $eventName", 2)
                }
            } catch (e: AssertionError) {
                throw e
            } catch (e: Throwable) {
                debug("Log event failed ${Log.getStackTraceString(e)}", 6)
            }
        }
    }

    fun getProjectId(context: Context): String? {
        try {
            // When CASUtils.findClass gives null, the method returns null without any reflection.
            val stringResourceValueReader = CASUtils.findClass("com.google.android.gms.common.internal.StringResourceValueReader")
                ?: return null
            // Constructs the reader with the context and asks it for "project_id"; a result that
            // is not a String becomes null through the safe cast.
            return stringResourceValueReader
                .getMethod("getString", String::class.java)
                .invoke(stringResourceValueReader
                    .getConstructor(Context::class.java)
                    .newInstance(context),
                    "project_id") as? String
        } catch (e: AssertionError) {
            throw e
        } catch (e: Throwable) {
            debug("Project ID failed ${Log.getStackTraceString(e)}", 6)
            return null
        }
    }

    fun getFirebaseAnalytics(): Any? {
        // Only a null instance triggers the lookup, so a cached instance is reused and a failed
        // lookup is retried on the next call.
        if (firebaseInstance == null) {
            try {
                val firebaseClass = Class.forName("com.google.firebase.analytics.FirebaseAnalytics")
                firebaseInstance = firebaseClass
                    .getMethod("getInstance", Context::class.java)
                    .invoke(null, AppServices.contextHolder.application)!!
                logEventMethod = firebaseClass
                    .getMethod("logEvent", String::class.java, Bundle::class.java)
            } catch (e: ClassNotFoundException) {
                debug("SDK Not included", 3)
                AppServices.analytics = null
            } catch (e: Throwable) {
                debug("Failed to link SDK ${Log.getStackTraceString(e)}", 5)
                AppServices.analytics = null
            }
        }
        return firebaseInstance
    }

    private companion object {

        /**
         * A key with no value prints as "key=null".
         */
        fun formatParam(params: Bundle, key: String): CharSequence {
            return "$key=${params[key]}"
        }
    }
}
