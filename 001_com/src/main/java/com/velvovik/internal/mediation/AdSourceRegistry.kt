/*
 * Provides registry-wide operations over the adapter tables held by AdSource: lookup by id or
 * name, applying per-adapter JSON settings, reporting which adapters are active as a digit string
 * or a hex bit mask, pushing the mute setting to initialized adapters, and replacing adapters with
 * InvalidAdapter. Changes to adapter configs and adapter slots go through AdSource.lock or each
 * config's own lock. configureAdapters skips an adapter that resolves to InvalidAdapter.
 */
package com.velvovik.internal.mediation

import android.util.Log
import com.velvovik.internal.DeviceIdHasher
import com.velvovik.internal.ErrorLogger
import com.velvovik.internal.content.ConfigParams
import com.velvovik.internal.services.AppServices
import com.velvovik.mediation.debug
import com.velvovik.sdk.base.CASHandler
import org.json.JSONArray
import kotlin.experimental.or

object AdSourceRegistry {

    @JvmStatic
    fun formatByte(value: Byte): CharSequence = "%02x".format(value)

    @JvmStatic
    fun getAdapterById(adapterId: Int): AdSource {
        // Never returns null. An id outside sources is retried in sourceList only when it is above
        // 33, and any other miss, such as -1, falls back to defaultSource.
        return AdSource.sources.getOrNull(adapterId)
            ?: (if (adapterId > 33) AdSource.sourceList.getOrNull(adapterId) else null)
            ?: AdSource.defaultSource
    }

    @JvmStatic
    fun getAdapterByName(name: String): AdSource? {
        // Linear scan where the first entry whose className or adapterName equals the name wins,
        // and null means no match.
        for (adapter in AdSource.sourceList) {
            if (adapter != null && (adapter.className == name || adapter.adapterName == name))
                return adapter
        }
        return null
    }

    @JvmStatic
    fun configureAdapters(adaptersParams: JSONArray?) {
        // Every existing parameter map is dropped first, so settings from an earlier call never
        // survive, even when the new array is null.
        synchronized(AdSource.lock) {
            for (adapter in AdSource.sources) {
                val base = adapter?.adapter ?: continue
                (base.config as ConfigParams).parameters = null
            }
        }
        if (adaptersParams == null) return
        val appServices = AppServices
        for (index in 0 until adaptersParams.length()) {
            try {
                val json = adaptersParams.optJSONObject(index) ?: continue
                // A missing id becomes -1, which resolves to defaultSource through getAdapterById.
                val id = json.optInt("id", -1)
                val base = getAdapterById(id).getAdapter(false)
                if (base === InvalidAdapter.instance) continue
                val config = base.config as ConfigParams
                synchronized(config.lock) {
                    val params = config.parameters
                    if (params != null) {
                         // Keys are lowercased when merged into an existing map, so a key repeated
                         // in a later object overwrites the earlier value.
                         for (key in json.keys()) {
                             params[key.lowercase()] = json.get(key)
                         }
                    } else {
                        config.parameters = DeviceIdHasher.hashParams(json)
                    }
                }
            } catch (e: AssertionError) {
                // Assertion errors escape the loop, while any other failure is logged at level 6
                // and only skips this entry.
                throw e
            }  catch (e: Throwable) {
                ErrorLogger.logError(e, StringBuilder("Configure adapter "), appServices, 6)
            }
        }
    }

    @JvmStatic
    fun getAdaptersStatus(): String {
        // One character per sources slot in slot order, with empty slots counting as '0'. For
        // three slots where only the second is active, the result is "010".
        return CharArray(AdSource.sources.size) {
            if (AdSource.sources[it]?.isActive() == true) '1' else '0'
        }.concatToString()
    }

    @JvmStatic
    fun getAdapterMask(): String {
        // Bit id%8 of byte id/8 marks an active adapter that has a config. Ids 0 and 10 set 0x01
        // in byte 0 and 0x04 in byte 1, which prints as "0104" followed by 16 zeros.
        val result = ByteArray(10)
        for (adapter in AdSource.sourceList) {
            if (adapter?.config == null || !adapter.isActive())
                continue
            val index = adapter.id / 8
            result[index] = (result[index] or (1 shl (adapter.id % 8)).toByte())
        }
        return result.joinToString(separator = "", transform = { formatByte(it) })
    }

    @JvmStatic
    fun setMuteAdSounds(enable: Boolean) {
        // Defers the update to CASHandler instead of touching adapters on the caller's thread.
        CASHandler.post {
            updateMuteSounds(enable)
        }
    }

    @JvmStatic
    fun updateMuteSounds(enable: Boolean) {
        for (adapter in AdSource.sources) {
            val base = adapter?.adapter ?: continue
            // Uninitialized adapters are skipped, and a failure in one adapter is logged at level
            // 5 without stopping the others.
            runCatching {
                if (base.isInitialized()) {
                    base.onMuteAdSoundsChanged(enable)
                }
            }.onFailure {
                base.debug("Update mute sounds failed " + Log.getStackTraceString(it), 5)
            }
        }
    }

    @JvmStatic
    fun disableAdapters(
        classNames: List<String>,
        disabledBy: String,
    ) {
        // lock for thread safety
        synchronized(AdSource.lock) {
            // Only the first matching entry per name is disabled because of the break, and names
            // that match nothing are ignored.
            for (name in classNames) {
                val size = AdSource.sourceList.size
                for (index in 0 until size) {
                    val adapter = AdSource.sourceList[index] ?: continue
                    if (adapter.className == name || adapter.adapterName == name) {
                        AppServices.debug(adapter.className + " Adapter disabled by " + disabledBy, 3)
                        // Replaces only the adapter object, so the source entry itself stays in
                        // sourceList.
                        adapter.adapter = InvalidAdapter.instance
                        break
                    }
                }
            }
        }
    }
}
