/*
 * Converts bytes to and from URL-safe Base64 text, writing it without padding.
 */
package com.openai.codexremote

object Base64Url {
    fun encode(bytes: ByteArray): String = java.util.Base64.getUrlEncoder()
        .withoutPadding()
        .encodeToString(bytes)

    fun decode(value: String): ByteArray = java.util.Base64.getUrlDecoder().decode(value)
}
