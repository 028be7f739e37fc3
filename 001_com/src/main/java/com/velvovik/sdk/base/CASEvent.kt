/*
 * Adds take a private lock, while readers walk the chain from root without it and rely on the
 * volatile root and next fields to see linked nodes.
 */
package com.velvovik.sdk.base

/**
 * A list of listeners of type [T], kept as a singly linked chain starting at [root]. Listeners are
 * called in the order they were added; the chain is walked through [Node.next].
 *
 * The type is contravariant, so an event of `Any` can stand where an event of a listener type is
 * expected.
 */
class CASEvent<in T> {

    class Node<T>(val value: T) {
        @Volatile
        var next: Node<T>? = null
            internal set
    }

    /**
     * The first listener, or null when the list is empty.
     */
    @Volatile
    var root: Node<@UnsafeVariance T>? = null
        private set

    private val lock = Any()

    /**
     * Appends the listener to the end of the chain.
     */
    fun add(listener: T) {
        // The node is built before the lock is taken, so the locked part covers only the walk and
        // the link.
        val node = Node(listener)
        synchronized(lock) {
            val first = root
            if (first == null) {
                root = node
            } else {
                var last: Node<T> = first
                // Follows next until it is null, so adding to a chain of n listeners takes n
                // steps.
                while (true) last = last.next ?: break
                last.next = node
            }
        }
    }

    /**
     * Drops every listener. A walk that already took [root] keeps its own chain, so listeners added
     * from now on start a new chain.
     */
    fun clear() {
        synchronized(lock) {
            root = null
        }
    }
}
