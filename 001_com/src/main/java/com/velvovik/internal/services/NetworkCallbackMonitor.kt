/*
 * Watches the default network and runs each queued listener once, on the handler thread, when a
 * network becomes available. The constructor registers the callback with the call the platform
 * level supports. onAvailable only posts to the handler, so onNetworkAvailable and every listener
 * run there, whatever thread delivered the callback. runOnNetworkChange may be called from any
 * thread; listeners wait under the list's lock until the next onAvailable takes them all.
 */
package com.velvovik.internal.services

import android.app.Application
import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.os.Build
import android.os.Handler
import android.util.Log
import com.velvovik.mediation.DebugUnit
import com.velvovik.mediation.debug

/**
 * Follows the default network through ConnectivityManager callbacks on the given handler. Change
 * listeners wait until a network becomes available and then run once each.
 */
internal class NetworkCallbackMonitor(
    application: Application,
    private val handler: Handler
) : BasicNetworkMonitor(
    application.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
), DebugUnit {

    override val logTag: String
        get() = "Network"

    private val listeners = ArrayList<Runnable>()

    private val callback = object : ConnectivityManager.NetworkCallback() {
        override fun onAvailable(network: Network) {
            handler.post { onNetworkAvailable() }
        }

        override fun onLost(network: Network) {
            // Only logged; queued listeners stay queued until a network is available again.
            debug("Network lost", Log.VERBOSE)
        }
    }

    init {
        val manager = getConnectivityManager()!!
        when {
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ->
                manager.registerDefaultNetworkCallback(callback, handler)
            // API 24 and 25 have no handler overload, so the callback arrives on a framework
            // thread; below 24 any network with internet capability matches, not only the default
            // one.
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.N ->
                manager.registerDefaultNetworkCallback(callback)
            else -> manager.registerNetworkCallback(
                NetworkRequest.Builder()
                    .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                    .build(),
                callback
            )
        }
    }

    override fun runOnNetworkChange(updateListener: Runnable) {
        synchronized(listeners) {
            listeners.add(updateListener)
        }
    }

    private fun onNetworkAvailable() {
        debug("Network available", Log.VERBOSE)
        val pending = synchronized(listeners) {
            // The list is copied and cleared under the lock and run outside it, so a listener that
            // queues itself again waits for the next available network.
            if (listeners.isEmpty()) return
            ArrayList(listeners).also { listeners.clear() }
        }
        for (listener in pending) {
            try {
                listener.run()
            } catch (e: AssertionError) {
                // AssertionError is rethrown and stops the remaining listeners; any other
                // throwable is logged and the loop goes on.
                throw e
            } catch (e: Throwable) {
                debug("Network change listener failed ${Log.getStackTraceString(e)}", Log.ERROR)
            }
        }
    }
}
