/*
 * Turns text and an optional salt into a lowercase hex MD5 string, and converts remote-config JSON
 * into a map by handing it to JsonUtils.toMap.
 */
package com.velvovik.internal

import org.json.JSONObject
import java.security.MessageDigest

object DeviceIdHasher {

    /**
     * MD5 of the UTF-8 text followed by the salt, as 32 lowercase hex digits.
     */
    @JvmStatic
    fun hash(text: String, salt: ByteArray?): String {
        val digest = MessageDigest.getInstance("MD5")
        digest.update(text.toByteArray(Charsets.UTF_8))
        // With a null salt, only the text bytes are hashed.
        if (salt != null) digest.update(salt)
        val bytes = digest.digest()
        val hex = StringBuilder(bytes.size * 2)
        for (byte in bytes) {
            // The mask turns a negative byte into 0..255: a byte of -85 becomes 171, which is
            // written as HEX_DIGITS[10] 'a' and then HEX_DIGITS[11] 'b'.
            val value = byte.toInt() and 0xFF
            hex.append(HEX_DIGITS[value shr 4]).append(HEX_DIGITS[value and 0x0F])
        }
        return hex.toString()
    }

    /**
     * Adapter parameters from the remote config, in the hash map form ConfigParams keeps.
     */
    @JvmStatic
    fun hashParams(json: JSONObject): HashMap<String, Any> = JsonUtils.toMap(json)

    private const val HEX_DIGITS = "0123456789abcdef"
}
