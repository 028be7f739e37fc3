/*
 * Runs a block of writes on an org.json JSONStringer and returns the same stringer for chaining.
 */
package com.velvovik.internal.bidding

import org.json.JSONStringer

/**
 * Runs the block on this stringer and returns the stringer, so a key can be followed by the
 * writes of its value: `key("w").write { value(320).key("h").value(50) }`.
 */
internal inline fun JSONStringer.write(block: JSONStringer.() -> Unit): JSONStringer {
    block()
    return this
}
