/*
 * Holds an encrypted value as a nonce string plus its ciphertext.
 */
package com.openai.codexremote

data class EncryptedPayload(
    val nonce: String,
    val ciphertext: String,
)
