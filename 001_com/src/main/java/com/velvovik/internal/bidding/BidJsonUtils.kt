/*
 * Writes two int members into the object that a JsonWriter has open. An extension function does
 * the work, and the object's static methods forward to it for Java callers.
 */
package com.velvovik.internal.bidding

import com.velvovik.internal.JsonWriter

/**
 * The 002 bid sources call the same helper by other names.
 */
typealias BidRequestJson = BidJsonUtils
typealias BidFieldWriter = BidJsonUtils
typealias ImpressionFieldWriter = BidJsonUtils

/**
 * Writes two int members into the open object of the writer, for example "w" and "h".
 */
fun JsonWriter.writeIntFields(key1: String, value1: Int, key2: String, value2: Int): JsonWriter {
    // Each key goes through the writer's key checks, so an object must be open. Inside `{"id":1`,
    // passing ("w", 320, "h", 50) gives `{"id":1,"w":320,"h":50`.
    return key(key1).value(value1).key(key2).value(value2)
}

fun JsonWriter.putInts(key1: String, value1: Int, key2: String, value2: Int) =
    writeIntFields(key1, value1, key2, value2)

/**
 * Static form of writeIntFields for the bid sources that pass the writer as the first argument.
 */
object BidJsonUtils {

    // This and the following three make the same single call, with the writer passed first.
    @JvmStatic
    fun putIntPairs(writer: JsonWriter, key1: String, value1: Int, key2: String, value2: Int) =
        writer.writeIntFields(key1, value1, key2, value2)

    @JvmStatic
    fun putIntPair(writer: JsonWriter, key1: String, value1: Int, key2: String, value2: Int) =
        writer.writeIntFields(key1, value1, key2, value2)

    @JvmStatic
    fun writeField(writer: JsonWriter, key1: String, value1: Int, key2: String, value2: Int) =
        writer.writeIntFields(key1, value1, key2, value2)

    @JvmStatic
    fun writeIntFields(writer: JsonWriter, key1: String, value1: Int, key2: String, value2: Int) =
        writer.writeIntFields(key1, value1, key2, value2)
}
