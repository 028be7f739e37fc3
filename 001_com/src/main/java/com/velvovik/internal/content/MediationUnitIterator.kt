package com.velvovik.internal.content

import com.velvovik.internal.main.RemoteConfig
import com.velvovik.internal.mediation.MediationData

/**
 * Yields, in provider order, units of the given network (source id) with a positive eCPM in at
 * least one eCPM list. A null config yields nothing.
 */
internal class MediationUnitIterator(
    private val remoteConfig: RemoteConfig?,
    private val format: Int
) : Iterator<MediationData> {

    var current: MediationData? = null

    private var index = 0

    /**
     * Prefetches the first match, so hasNext is a null check.
     */
    init {
        advance()
    }

    override fun hasNext(): Boolean {
        return current != null
    }

    override fun next(): MediationData {
        // After the last unit, current is null and this throws NullPointerException.
        val data = current!!
        advance()
        return data
    }

    fun advance() {
        current = null
        val config = remoteConfig ?: return
        val list = config.providers
        while (index < list.size) {
            val unit = list[index]
            // Provider position also indexes each eCPM list. A list too short for that position
            // counts as no eCPM.
            val adListIndex = index++
            if (unit.source.id != format) continue

            for (ecpm in config.ecpmByType) {
                ecpm ?: continue
                val networkECPM = ecpm.getOrNull(adListIndex)
                if (networkECPM == null || networkECPM <= 0) continue
                // Check all ECPM by type
                // Exit early because any positive value
                current = unit
                return
            }
            // Skip unit with zero ECPM
        }
    }
}
