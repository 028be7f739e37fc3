/*
 * Builds JSON text in a single StringBuilder, using a stack of scope states that decides where
 * commas and colons go. It throws JSONException when a key, value or bracket comes in the wrong
 * place. Keys pass through beforeKey, while values and opening brackets pass through beforeValue,
 * and each call moves the top state on: from empty object to dangling key to nonempty object. The
 * many one-line methods and the type aliases are other names for open, close, key and value, with
 * no behaviour of their own. Callers must write a key before each value inside an object and close
 * every scope with the matching kind.
 */
package com.velvovik.internal

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * 002 sources name the writer EventParams, the 002 bid request base names it JsonBuilder.
 */
typealias EventParams = JsonWriter
typealias JsonBuilder = JsonWriter

/**
 * Streaming JSON writer over a StringBuilder, with the rules of org.json.JSONStringer. Unlike
 * JSONStringer the scope stack is open to callers, which pass the scopes as numbers:
 * 1 = empty array, 2 = nonempty array, 3 = empty object, 4 = dangling key, 5 = nonempty object.
 * An object is opened with `open(3, "{")` and closed with `close(3, 5, "}")`, an array with
 * `open(1, "[")` and `close(1, 2, "]")`.
 *
 * All calls write to the same stream, so a writer passed to a nested call keeps writing into the
 * scope that is open at that moment.
 */
class JsonWriter {

    /**
     * The JSON text written so far.
     */
    @JvmField
    val buffer = StringBuilder()

    /**
     * The same object as buffer, so text appended through it skips the scope checks and
     * separators.
     */
    val builder: StringBuilder
        get() = buffer

    /**
     * Holds one state per open scope, with the innermost last; when the stack is empty, the writer
     * is at root level.
     */
    private val stack = ArrayList<Int>()

    // Scopes

    fun open(empty: Int, openBracket: String): JsonWriter {
        // Only one root value may be written
        if (stack.isEmpty() && buffer.isNotEmpty()) {
            throw JSONException("Nesting problem: multiple top-level roots")
        }
        // beforeValue runs before the push, so the new scope counts as a value of the enclosing
        // one. After a key it writes ':', and in a nonempty array it writes ','.
        beforeValue()
        stack.add(empty)
        buffer.append(openBracket)
        return this
    }

    fun close(empty: Int, nonempty: Int, closeBracket: String): JsonWriter {
        val context = peek()
        // Either state of the right kind is accepted. A dangling key, or a state of the other
        // kind, throws: closing `{"a"` with '}' fails, and so does closing an object with ']'.
        if (context != nonempty && context != empty) {
            throw JSONException("Nesting problem")
        }
        // The parent state was already moved on when this scope opened, so the next sibling gets
        // its comma.
        stack.removeAt(stack.size - 1)
        buffer.append(closeBracket)
        return this
    }

    /**
     * '{' opens an object and '[' an array.
     */
    fun open(bracket: Char): JsonWriter =
        if (bracket == '[') open(EMPTY_ARRAY, "[") else open(EMPTY_OBJECT, "{")

    /**
     * '}' closes an object and ']' an array.
     */
    fun close(bracket: Char): JsonWriter =
        if (bracket == ']') close(EMPTY_ARRAY, NONEMPTY_ARRAY, "]")
        else close(EMPTY_OBJECT, NONEMPTY_OBJECT, "}")

    /**
     * This and the following four forward unchanged; forceComma closes a scope exactly like close
     * does.
     */
    fun token(empty: Int, openBracket: String) = open(empty, openBracket)

    fun token(empty: Int, nonempty: Int, closeBracket: String) = close(empty, nonempty, closeBracket)

    fun write(empty: Int, openBracket: String) = open(empty, openBracket)

    fun beginScope(empty: Int, openBracket: String) = open(empty, openBracket)

    fun endScope(empty: Int, nonempty: Int, closeBracket: String) = close(empty, nonempty, closeBracket)

    fun forceComma(empty: Int, nonempty: Int, closeBracket: String) = close(empty, nonempty, closeBracket)

    fun beginObject() = open(EMPTY_OBJECT, "{")

    fun endObject() = close(EMPTY_OBJECT, NONEMPTY_OBJECT, "}")

    fun beginArray() = open(EMPTY_ARRAY, "[")

    /**
     * Opens an array and writes the values into it; the array stays open for endArray.
     */
    fun beginArray(vararg values: Int): JsonWriter {
        // For example, beginArray(320, 50) leaves `[320,50` with the top state 2, ready for more
        // values or endArray.
        beginArray()
        for (item in values) this.value(item)
        return this
    }

    fun beginArray(vararg values: String): JsonWriter {
        beginArray()
        for (item in values) this.value(item)
        return this
    }

    fun endArray() = close(EMPTY_ARRAY, NONEMPTY_ARRAY, "]")

    /**
     * Writes a whole array of the values.
     */
    fun writeArray(vararg values: Int): JsonWriter = beginArray(*values).endArray()

    fun writeArray(vararg values: String): JsonWriter = beginArray(*values).endArray()

    /**
     * Opens an object, under the key when given, runs the block on this writer and closes it.
     */
    inline fun withObject(key: String? = null, block: JsonWriter.() -> Unit): JsonWriter {
        // Writing the key first leaves a dangling key, so the open writes ':'. Inside `{"id":1`,
        // withObject("imp") { } gives `{"id":1,"imp":{}`.
        if (key != null) key(key)
        open(EMPTY_OBJECT, "{")
        block()
        return close(EMPTY_OBJECT, NONEMPTY_OBJECT, "}")
    }

    inline fun withArray(key: String? = null, block: JsonWriter.() -> Unit): JsonWriter {
        if (key != null) key(key)
        open(EMPTY_ARRAY, "[")
        block()
        return close(EMPTY_ARRAY, NONEMPTY_ARRAY, "]")
    }

    // Names

    fun key(name: String): JsonWriter {
        // Trace for `{"w":320}`: the open pushes 3; key sees 3, writes no comma and sets 4; value
        // sees 4, writes ':' and sets 5; endObject accepts 5 and pops.
        beforeKey()
        quote(name)
        return this
    }

    fun name(name: String) = key(name)

    fun writeName(name: String) = key(name)

    fun property(name: String) = key(name)

    fun keyValue(name: String, value: Any?) = key(name).value(value)

    /**
     * Lets Kotlin write writer["w"] = 320 for a key followed by its value.
     */
    operator fun set(name: String, value: Any?) {
        key(name).value(value)
    }

    // Values

    /**
     * Numbers and booleans are written bare, JSONObject and JSONArray as JSON, null as null and any
     * other value as the string of its toString(), so a nested JsonWriter goes in as a JSON string.
     */
    fun value(value: Any?): JsonWriter {
        // JSONObject.numberToString writes whole doubles without a fraction, so 2.0 becomes 2, and
        // it throws JSONException for NaN or infinite values.
        when (value) {
            null -> {
                beforeValue()
                buffer.append("null")
            }
            is String -> {
                beforeValue()
                quote(value)
            }
            is Boolean -> {
                beforeValue()
                buffer.append(value)
            }
            is Number -> {
                beforeValue()
                buffer.append(JSONObject.numberToString(value))
            }
            is JSONObject, is JSONArray -> {
                beforeValue()
                buffer.append(value.toString())
            }
            else -> {
                beforeValue()
                quote(value.toString())
            }
        }
        return this
    }

    /**
     * Kotlin picks this overload for String arguments at compile time; a null String falls through
     * to the Any? branch, which writes null.
     */
    fun value(value: String?): JsonWriter {
        if (value == null) return this.value(null as Any?)
        beforeValue()
        return quote(value)
    }

    fun writeValue(value: Any?) = this.value(value)

    fun stringValue(value: String?) = this.value(value)

    fun writeString(value: String?) = this.value(value)

    fun string(value: String?) = this.value(value)

    fun intValue(value: Int) = this.value(value)

    fun writeInt(value: Int) = this.value(value)

    fun int(value: Int) = this.value(value)

    fun writeLong(value: Long) = this.value(value)

    fun longValue(value: Long) = this.value(value)

    fun writeDouble(value: Double) = this.value(value)

    fun double(value: Double) = this.value(value)

    fun writeNumber(value: Number) = this.value(value)

    fun any(value: Any?) = this.value(value)

    fun put(value: Any?) = this.value(value)

    /**
     * Writes prepared JSON as is. In an object the text holds whole members, for example
     * `"a":1,"b":2`; in an array it is one value.
     */
    fun writeRawValue(json: String): JsonWriter {
        // Raw text is not checked, so the comma logic relies on it being whole members. After
        // `{"a":1`, writing `"b":2` gives `{"a":1,"b":2`. With no open scope, nothing is added
        // before the text.
        when (peekOrNull()) {
            EMPTY_OBJECT -> replaceTop(NONEMPTY_OBJECT)
            NONEMPTY_OBJECT -> buffer.append(',')
            else -> beforeValue()
        }
        buffer.append(json)
        return this
    }

    override fun toString(): String = buffer.toString()

    // Internals

    private fun peekOrNull(): Int? = if (stack.isEmpty()) null else stack[stack.size - 1]

    private fun peek(): Int {
        if (stack.isEmpty()) throw JSONException("Nesting problem")
        return stack[stack.size - 1]
    }

    private fun replaceTop(topOfStack: Int) {
        stack[stack.size - 1] = topOfStack
    }

    /**
     * Keys are allowed only in an object state; a key after another dangling key, or inside an
     * array, throws.
     */
    private fun beforeKey() {
        val context = peek()
        if (context == NONEMPTY_OBJECT) {
            buffer.append(',')
        } else if (context != EMPTY_OBJECT) {
            throw JSONException("Nesting problem")
        }
        replaceTop(DANGLING_KEY)
    }

    /**
     * At root level, a value gets no separator and no state change.
     */
    private fun beforeValue() {
        if (stack.isEmpty()) return
        when (peek()) {
            EMPTY_ARRAY -> replaceTop(NONEMPTY_ARRAY)
            NONEMPTY_ARRAY -> buffer.append(',')
            DANGLING_KEY -> {
                buffer.append(':')
                replaceTop(NONEMPTY_OBJECT)
            }
            else -> throw JSONException("Nesting problem")
        }
    }

    private fun quote(value: String): JsonWriter {
        buffer.append('"')
        for (c in value) {
            when (c) {
                '"', '\\', '/' -> buffer.append('\\').append(c)
                '\t' -> buffer.append("\\t")
                '\b' -> buffer.append("\\b")
                '\n' -> buffer.append("\\n")
                '\r' -> buffer.append("\\r")
                '\u000C' -> buffer.append("\\f")
                else -> if (c.code <= 0x1F) {
                    buffer.append(String.format("\\u%04x", c.code))
                } else {
                    buffer.append(c)
                }
            }
        }
        buffer.append('"')
        return this
    }

    /**
     * The numbers that callers pass to the scope methods; only the stack compares them.
     */
    companion object {
        const val EMPTY_ARRAY = 1
        const val NONEMPTY_ARRAY = 2
        const val EMPTY_OBJECT = 3
        const val DANGLING_KEY = 4
        const val NONEMPTY_OBJECT = 5
    }
}
