/*
 * Walks the remote config's providers in order and yields only units of one network source id that
 * have a positive eCPM at the same index in at least one table row. It looks one unit ahead: init
 * and each next() call advance(), so hasNext just checks nextUnit. A null config yields nothing.
 */
package com.velvovik.internal.content

import com.velvovik.internal.main.RemoteAdsConfig
import com.velvovik.internal.mediation.MediationUnit

internal class MediationUnitIterator(
    @JvmField val source: RemoteAdsConfig?,
    @JvmField val sourceId: Int
) : Iterator<MediationUnit> {

    @JvmField
    var index = 0
    /**
     * This holds the next unit to return, or null once the providers are exhausted. next() then
     * throws NullPointerException.
     */
    @JvmField
    var nextUnit: MediationUnit? = null

    init {
        advance()
    }

    override fun hasNext(): Boolean {
        return nextUnit != null
    }

    override fun next(): MediationUnit {
        val result = nextUnit!!
        advance()
        return result
    }

    fun advance() {
        // nextUnit is cleared first, so hasNext turns false whenever no further match exists.
        nextUnit = null
        val source = source ?: return

        val units = source.providers
        while (index < units.size) {
            // index moves past the unit before any check, so a skipped unit is never visited
            // again.
            val i = index++
            val unit = units[i]
            if (unit.network.sourceId != sourceId) {
                continue
            }

            // The unit is used only when any eCPM row has a positive value for it
            val ecpmTable = source.ecpmTable
            var allowRequest = false
            for (row in ecpmTable) {
                // Null rows and rows shorter than the index are skipped. With rows [[0, 1.5], [0,
                // 0]], index 1 is allowed and index 0 is skipped.
                val ecpm = row?.getOrNull(i)
                if (ecpm != null && ecpm > 0.0) {
                    allowRequest = true
                    break
                }
            }
            if (allowRequest) {
                nextUnit = unit
                return
            }
        }
    }
}
