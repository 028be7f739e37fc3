package com.velvovik.internal.content

import com.velvovik.internal.mediation.MediationNetwork

/**
 * Mediation parameters paired with the label, mediation name and network of one unit.
 */
internal class LabeledUnitRequest(
    parameters: HashMap<String, String>?,
    @JvmField val unitLabel: String,
    @JvmField val mediation: String,
    @JvmField val source: MediationNetwork
) : AbstractMediationParameters(parameters) {

    override fun getUnitLabel(): String = unitLabel
}
