package com.openai.codexremote

import java.security.SecureRandom
import javax.crypto.Cipher
import javax.crypto.Mac
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec

/**
 * End-to-end encryption of relay messages: AES-256-GCM under a key derived from the 32-byte pairing
 * secret with HKDF-SHA256 (salt = realm id), so a secret only opens its own realm. The realm id is
 * also the associated data. Nonce and ciphertext travel as base64url.
 */
class RemoteCrypto(secret: String, private val realmId: String) {
    private val key: SecretKeySpec

    init {
        val prk = hmac(realmId.toByteArray(Charsets.UTF_8), Base64Url.decode(secret))
        key = SecretKeySpec(hmac(prk, "relay-e2e-v1".toByteArray(Charsets.UTF_8) + 1.toByte()), "AES")
    }

    fun encrypt(text: String): EncryptedPayload {
        val nonce = ByteArray(NONCE_BYTES).also { random.nextBytes(it) }
        val ciphertext = cipher(Cipher.ENCRYPT_MODE, nonce).doFinal(text.toByteArray(Charsets.UTF_8))
        return EncryptedPayload(Base64Url.encode(nonce), Base64Url.encode(ciphertext))
    }

    // Throws (AEADBadTagException) when the key is wrong or any byte was changed.
    fun decrypt(nonce: String, ciphertext: String): String =
        String(cipher(Cipher.DECRYPT_MODE, Base64Url.decode(nonce)).doFinal(Base64Url.decode(ciphertext)), Charsets.UTF_8)

    private fun cipher(mode: Int, nonce: ByteArray): Cipher =
        Cipher.getInstance("AES/GCM/NoPadding").apply {
            init(mode, key, GCMParameterSpec(128, nonce))
            updateAAD(realmId.toByteArray(Charsets.UTF_8))
        }

    private fun hmac(key: ByteArray, data: ByteArray): ByteArray =
        Mac.getInstance("HmacSHA256").run {
            init(SecretKeySpec(key, "HmacSHA256"))
            doFinal(data)
        }

    private companion object {
        const val NONCE_BYTES = 12
        val random = SecureRandom()
    }
}
