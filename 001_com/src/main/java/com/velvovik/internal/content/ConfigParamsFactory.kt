/*
 * Picks the first MediationData that a MediationUnitIterator yields for one adapter id, or null
 * when it yields none.
 */
package com.velvovik.internal.content

import com.velvovik.internal.main.RemoteConfig
import com.velvovik.internal.mediation.MediationData

/**
 * Finds the unit parameters of a network in the remote config: the first unit of the network that
 * has a positive eCPM, in provider order (see [MediationUnitIterator]).
 */
internal class ConfigParamsFactory(remoteConfig: RemoteConfig?, adapterId: Int) {

    /**
     * Computed once in the constructor; later changes to the remote config do not update it.
     */
    val params: MediationData? = MediationUnitIterator(remoteConfig, adapterId).let {
        if (it.hasNext()) it.next() else null
    }
}
