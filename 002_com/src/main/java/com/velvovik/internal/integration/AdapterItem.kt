/*
 * Holds one named adapter's three check results (version, SDK and configuration), each starting as
 * a default IntegrationStep.
 */
package com.velvovik.internal.integration

data class AdapterItem(
    val name: String,
    var version: IntegrationStep = IntegrationStep(),
    var sdk: IntegrationStep = IntegrationStep(),
    var config: IntegrationStep = IntegrationStep()
) {
    override fun toString(): String =
        "IPAdaptersItem(name=$name, version=$version, sdk=$sdk, config=$config)"
}
