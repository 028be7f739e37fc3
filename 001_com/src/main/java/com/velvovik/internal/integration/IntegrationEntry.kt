package com.velvovik.internal.integration

/**
 * An item of the integration page list, sorted by [order] with [IntegrationOrderComparator].
 */
class IntegrationEntry(@JvmField val order: Int)
