/*
 * Describes one mediation unit and serves it as a MediationInfo, with the unit settings kept as
 * lowercased ConfigParams parameters. A unit built from config JSON remembers its raw settings
 * value, so loadParameters can rebuild the parameters after they were cleared. Units made in code
 * have no settings to rebuild.
 */
package com.velvovik.internal.mediation

import com.velvovik.internal.content.ConfigParams
import com.velvovik.mediation.MediationInfo
import org.json.JSONObject
import java.util.Locale

/**
 * One network unit of the mediation: the network [source], its [unitLabel], the load [priority]
 * and the unit settings as parameters.
 *
 * Units come from the remote config `providers` list ([MediationData] from JSON) or are made by the
 * SDK itself (Direct, Endless, LastPage).
 */
class MediationData(
    @JvmField val source: AdSource,
    label: String?,
    @JvmField val priority: Int,
    parameters: HashMap<String, Any>?
) : ConfigParams(parameters), MediationInfo {

    /**
     * A unit made by the SDK. A null label takes the network name.
     */
    @JvmOverloads
    constructor(source: AdSource, label: String? = null, priority: Int = 0) :
            this(source, label, priority, null)

    /**
     * A unit of the remote config `providers` list: `{"id": sourceId, "label": "...",
     * "priority": n, "settings": {...}}`, where `settings` may also be a JSON string.
     */
    constructor(json: JSONObject) : this(
        AdSourceRegistry.getAdapterById(json.optInt("id", 33)),
        json.optString("label").ifEmpty { null },
        json.optInt("priority", 0),
        readSettings(json.opt("settings"))
    ) {
        // This body runs after the property initializers of the primary constructor, so the null
        // initializer of settingsSource below does not overwrite this value.
        settingsSource = json.opt("settings")
    }

    /**
     * The `settings` value of a config unit, read again when the parameters were cleared.
     */
    private var settingsSource: Any? = null

    override fun loadParameters() {
        // For a unit made in code settingsSource is null, so the parameters become null.
        parameters = readSettings(settingsSource)
    }

    /**
     * Unit label from the config; a null label takes the network name.
     */
    @JvmField
    val label: String = label ?: source.name

    override val unitLabel: String
        get() = label

    override val net: String
        get() = source.name

    override val sourceId: Int
        get() = source.id

    /**
     * Without a label the name is repeated: a unit of the Custom source with no label gives
     * "Custom:Custom".
     */
    override val identifier: String
        get() = "$net:$label"

    override fun toString(): String = identifier

    private companion object {
        /**
         * Settings keys are stored lowercased, as parameters are read ignoring case.
         */
        fun readSettings(value: Any?): HashMap<String, Any>? {
            // A JSONObject is used as it is and a non-empty string is parsed, which throws
            // JSONException when malformed. Anything else, including an empty string, gives no
            // parameters.
            val json = when (value) {
                is JSONObject -> value
                is String -> if (value.isEmpty()) return null else JSONObject(value)
                else -> return null
            }
            val result = HashMap<String, Any>()
            for (key in json.keys()) {
                // Values are kept unchanged, so nested objects stay JSONObject. Keys that differ
                // only in case end up as one entry.
                result[key.lowercase(Locale.ROOT)] = json.get(key)
            }
            return result
        }
    }
}

/**
 * Another name of [MediationData] used by callers.
 */
typealias MediationInfoData = MediationData
