/*
 * Starts a StringBuilder with the text and one separator character already in it, under several
 * names.
 */
package com.velvovik.internal

/**
 * Starts a log message: the text followed by a separator, in a builder that the caller goes on
 * appending to, for example the stack trace.
 */
object StringUtils {

    /**
     * The capacity fits the text plus the separator exactly: builderOf("Open url failed", ':')
     * gives "Open url failed:", and later appends grow the builder.
     */
    @JvmStatic
    fun builderOf(text: String, separator: Char): StringBuilder =
        StringBuilder(text.length + 1).append(text).append(separator)

    /**
     * This and the following four return exactly what builderOf returns; ensureEndsWith adds the
     * separator even when the text already ends with it.
     */
    @JvmStatic
    fun withSeparator(text: String, separator: Char) = builderOf(text, separator)

    @JvmStatic
    fun withSuffix(text: String, separator: Char) = builderOf(text, separator)

    @JvmStatic
    fun ensureEndsWith(text: String, separator: Char) = builderOf(text, separator)

    @JvmStatic
    fun toBuilder(text: String, separator: Char) = builderOf(text, separator)

    @JvmStatic
    fun newBuilder(text: String, separator: Char) = builderOf(text, separator)
}
