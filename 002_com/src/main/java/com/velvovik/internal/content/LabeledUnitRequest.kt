/*
 * Extends ConfigParams with the unit label, mediation name and AdSource for one unit.
 */
package com.velvovik.internal.content

import com.velvovik.internal.mediation.AdSource

internal class AdExtras(
    parameters: HashMap<String, Any>?,
    override val unitLabel: String,
    @JvmField val mediation: String,
    @JvmField val source: AdSource
) : ConfigParams(parameters)
