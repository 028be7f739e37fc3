/*
 * Marker interface that adds nothing to MediationTargeting; BidRequest narrows its targeting to
 * it.
 */
package com.velvovik.mediation.bidding

import com.velvovik.mediation.MediationTargeting

@Deprecated("Migrate to new mediation")
interface BidTargeting : MediationTargeting
