/*
 * Finds the Tenjin SDK instance and its entry points by reflection, caches them as Method handles,
 * and calls through them later. connectSdk must run first: it resolves the instance and each
 * method, and connect and requestAttribution do nothing while those are null. When apiKey is
 * known, the instance comes from getInstance with the application context. Otherwise it is read
 * from the static field tenjinSDK. requestAttribution consumes its handle, so attribution is
 * requested at most once per lookup.
 */
package com.velvovik.internal.services

import android.content.Context
import android.util.Log
import androidx.annotation.DoNotInline
import com.velvovik.internal.main.SettingsManager
import com.velvovik.mediation.DebugUnit
import com.velvovik.mediation.debug
import com.tenjin.android.AttributionInfoCallback
import org.json.JSONObject
import java.lang.reflect.Method

internal class TenjinService : DebugUnit {
    override val logTag: String
        get() = "Tenjin Service"

    /**
     * If this is null when connectSdk runs, it is filled from the "tenjin_key" metadata. If it is
     * still null, the static-field path is used.
     */
    @JvmField
    var apiKey: String? = null
    @JvmField
    var sdk: Any? = null
    @JvmField
    var connectMethod: Method? = null
    @JvmField
    var adImpressionMethod: Method? = null
    @JvmField
    var appStoreTypeClass: Class<*>? = null
    @JvmField
    var setAppStoreMethod: Method? = null

    @JvmField
    var transactionMethod: Method? = null
    @JvmField
    var transactionWithSignatureMethod: Method? = null
    @JvmField
    var attributionMethod: Method? = null
    @JvmField
    var transactionAmazonMethod: Method? = null
    @JvmField
    var subscriptionMethod: Method? = null

    /**
     * Does nothing unless both a key and an instance exist. An instance taken from the static
     * field without a key is never connected here.
     */
    fun connect() {
        val sdk = sdk
        if (apiKey != null && sdk != null) {
            try {
                connectMethod?.invoke(sdk)
            } catch (e: AssertionError) {
                throw e
            } catch (e: Throwable) {
                debug("Connect failed ${Log.getStackTraceString(e)}", Log.ERROR)
            }
        }
    }

    fun connectSdk(it: Class<*>?): Any? {
        // A null class returns at once, without reading metadata or touching any field.
        if (it == null) return null
        if (apiKey == null) {
            apiKey = AppServices.getMetadata("tenjin_key")
        }

        try {
            val apiKey = apiKey
            if (apiKey != null) {
                val application = AppServices.contextService.application
                // The !! turns a null from getInstance into an exception, which the catch below
                // handles like any other linking failure.
                sdk = it.getMethod("getInstance", Context::class.java, String::class.java)
                    .invoke(
                        null,
                        application,
                        apiKey
                    )!!
            } else {
                val instanceField = it.getDeclaredField("tenjinSDK")
                instanceField.setAccessible(true)
                sdk = instanceField.get(null)
                instanceField.setAccessible(false)
            }
        } catch (e: Throwable) {
            debug("Failed to link SDK ${Log.getStackTraceString(e)}", Log.WARN)
            AppServices.tenjin = null
            return null
        }

        val tenjinSdk = sdk
        // The static field can hold null. In that case no methods are looked up and null is
        // returned.
        if (tenjinSdk == null) {
            debug("SDK instance not available", Log.DEBUG)
            return null
        }

        // Each method is looked up on its own. A missing one leaves its handle null, does not stop
        // the others, and does not stop the instance from being returned.
        try {
            connectMethod = it.getMethod("connect")
        } catch (e: AssertionError) {
            throw e
        } catch (e: Throwable) {
            debug("Find connect() ${Log.getStackTraceString(e)}", Log.ERROR)
        }

        try {
            adImpressionMethod = it.getMethod("eventAdImpressionCAS", JSONObject::class.java)
        } catch (e: AssertionError) {
            throw e
        } catch (e: Throwable) {
            debug("Find eventAdImpressionCAS() ${Log.getStackTraceString(e)}", Log.ERROR)
        }

        // Only checks that the method exists
        try {
            it.getMethod(
                "eventWithNameAndValue",
                String::class.java,
                String::class.java
            )
        } catch (e: AssertionError) {
            throw e
        } catch (e: Throwable) {
            debug("Find eventWithNameAndValue() ${Log.getStackTraceString(e)}", Log.ERROR)
        }

        // Attribution is looked up only for sessionCount 1 or below, and requestAttribution
        // further requires exactly 1.
        if (AppServices.sessionCount <= 1) try {
            attributionMethod = it.getMethod(
                "getAttributionInfo",
                AttributionInfoCallback::class.java
            )
        } catch (e: AssertionError) {
            throw e
        } catch (e: Throwable) {
            debug("Find getAttributionInfo() ${Log.getStackTraceString(e)}", Log.ERROR)
        }

        return tenjinSdk
    }

    /**
     * Needs the instance and the attribution handle cached by connectSdk. Otherwise nothing
     * happens.
     */
    fun requestAttribution(manager: SettingsManager) {
        val sdk = sdk
        val getAttributionInfo = attributionMethod
        if (sdk != null && getAttributionInfo != null) {
            // The handle is cleared before the session check. With sessionCount 0, it was found in
            // connectSdk but is discarded here without any request, and later calls do nothing.
            attributionMethod = null
            if (AppServices.sessionCount == 1) {
                // Attribution is requested if bit 32768 is set in stats.collectAnalytics, or if a
                // tracker has bit 0x800 in collectCount. primeTracker is checked before
                // collectTracker.
                val collectAnalytics = (manager.stats.collectAnalytics and 32768) == 32768
                val collectors = manager.collectors
                val attributionTracker =
                    collectors.primeTracker?.takeIf { (it.collectCount and 0x800) == 0x800 }
                        ?: collectors.collectTracker?.takeIf { (it.collectCount and 0x800) == 0x800 }
                val needAttribution = collectAnalytics || attributionTracker != null
                if (needAttribution) {
                    try {
                        // A failed reflective call is logged, and the handle stays cleared, so it
                        // is not retried.
                        getAttributionInfo.invoke(sdk, createAttributionCallback(manager))
                        debug("Request attribution info", Log.VERBOSE)
                    } catch (e: AssertionError) {
                        throw e
                    } catch (e: Throwable) {
                        debug("Get attribution info failed ${Log.getStackTraceString(e)}", Log.ERROR)
                    }
                }
            }
        }
    }

    @DoNotInline
    private fun createAttributionCallback(manager: SettingsManager): Any {
        return TenjinAttributionListener(manager)
    }

    companion object {

        @JvmStatic
        fun getSdkVersion(): String? {
            try {
                return Class.forName("com.tenjin.android.config.TenjinConsts")
                    .getField("sdkVersion").get(null) as String
            } catch (ignored: Throwable) {
            }
            return null
        }

    }

}
