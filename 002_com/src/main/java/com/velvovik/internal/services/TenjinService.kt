/*
 * Links to an attribution SDK class through reflection and keeps its instance and methods for
 * later calls. The API key comes from remote config through loadConfig, or from SDK metadata when
 * linkSdk finds it unset. With a key, linkSdk gets an instance from getInstance; without one, it
 * reads an existing static field instead. connect2 calls the stored connect method only after a
 * successful link and while a key is known. A failed link clears SdkService.appRegistry.
 */
package com.velvovik.internal.services

import android.content.Context
import android.util.Log
import com.velvovik.internal.main.ConfigListener
import com.velvovik.internal.main.ServiceContainer
import com.velvovik.mediation.DebugUnit
import com.velvovik.mediation.DebugUnitLogger
import java.lang.reflect.Method
import org.json.JSONObject

internal class TenjinService : DebugUnit, ConfigListener {

    var tenjinApiKey: String? = null
    var sdkInstance: Any? = null
    var connectMethod: Method? = null
    var impressionMethod: Method? = null

    override fun getLogTag(): String = "Tenjin Service"

    override fun loadConfig(services: ServiceContainer) {
        services.remoteConfig.json?.also {
            // Any non-null value is accepted and turned into a string; a missing key leaves the
            // current key unchanged.
            it.opt("tenjin_api_key")?.toString()?.let { key ->
                tenjinApiKey = key
            }
        }
    }

    fun connect2() {
        val sdk = sdkInstance ?: return
        if (tenjinApiKey == null) return
        try {
            connectMethod?.invoke(sdk)
        } catch (e: Throwable) {
            DebugUnitLogger.log(
                this, "Connect failed " + Log.getStackTraceString(e),
                Log.ERROR
            )
        }
    }

    fun linkSdk(c: Class<*>?): Any? {
        if (c == null) return null
        // Metadata is used only when remote config supplied no key.
        if (tenjinApiKey == null) {
            tenjinApiKey = SdkService.getMetadata("tenjin_key")
        }
        try {
            if (tenjinApiKey != null) {
                val application = SdkService.appContext.application
                // With a key, the SDK is created or fetched through its static factory for the
                // application. A null result throws here and is handled as a failed link.
                val m = c.getMethod("getInstance", Context::class.java, String::class.java)
                val obj = m.invoke(null, application, tenjinApiKey)
                sdkInstance = obj!!
            } else {
                // Without a key, an instance that the app already created is read from the static
                // field, which may be null.
                val fild = c.getDeclaredField("tenjinSDK")
                fild.isAccessible = true
                sdkInstance = fild[null]
                fild.isAccessible = false
            }
        } catch (e: Throwable) {
            DebugUnitLogger.log(
                this,
                "Failed to link SDK " + Log.getStackTraceString(e),
                Log.WARN
            )
            // Clearing the registry field detaches this service from SdkService after any link
            // failure.
            SdkService.appRegistry = null
            return null
        }
        if (sdkInstance == null) {
            DebugUnitLogger.log(this, "SDK instance not available", Log.DEBUG)
            return null
        }
        try {
            connectMethod = c.getMethod("connect")
        } catch (e: Throwable) {
            DebugUnitLogger.log(
                this, "Find connect() " + Log.getStackTraceString(e),
                Log.ERROR
            )
        }
        try {
            impressionMethod = c.getMethod("eventAdImpressionCAS", JSONObject::class.java)
        } catch (e: Throwable) {
            DebugUnitLogger.log(
                this, "Find eventAdImpressionCAS() " + Log.getStackTraceString(e),
                Log.ERROR
            )
        }
        // This only checks that the method exists and logs if it does not; the Method is not kept.
        try {
            c.getMethod(
                "eventWithNameAndValue", String::class.java, String::class.java
            )
        } catch (e: Throwable) {
            DebugUnitLogger.log(
                this, "Find eventWithNameAndValue() " + Log.getStackTraceString(e),
                Log.ERROR
            )
        }
        try {
            val f = c.getDeclaredField("apiKey")
            f.isAccessible = true
            val apiKey = f[sdkInstance] as? String
            // When the linked instance already has a different key, the stored key is replaced
            // with that one, so later checks match the running instance.
            if (tenjinApiKey != null && tenjinApiKey != apiKey) {
                DebugUnitLogger.log(
                    this, "Already initialized but required API key: " + tenjinApiKey,
                    Log.ERROR
                )
                tenjinApiKey = apiKey
            } else {
                DebugUnitLogger.log(
                    this, "Linked with API key: $apiKey",
                    Log.DEBUG
                )
            }
        } catch (e: Throwable) {
            DebugUnitLogger.log(
                this, "API key read failed " + Log.getStackTraceString(e),
                Log.ERROR
            )
        }
        // Non-null here, even if some of the method lookups above failed and left their fields
        // null.
        return sdkInstance
    }
}
