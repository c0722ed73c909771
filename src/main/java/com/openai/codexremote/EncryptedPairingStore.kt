/*
 * Keeps a single pairing payload in private shared preferences, encrypted with AES-GCM under a key
 * held in the Android Keystore. save encrypts the trimmed text and stores the IV and the
 * ciphertext as Base64Url strings, and read reverses this. A missing key or any decryption failure
 * makes read wipe both the preferences and the key, then return null.
 */
package com.openai.codexremote

import android.content.Context
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import java.security.KeyStore
import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec

class EncryptedPairingStore(context: Context) : PairingStore {
    private val appContext = context.applicationContext
    private val prefs = appContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    override fun read(): String? {
        val nonce = prefs.getString(KEY_NONCE, null) ?: return null
        val ciphertext = prefs.getString(KEY_CIPHERTEXT, null) ?: return null
        // Stored data can't be decrypted without its key, so it is wiped rather than kept.
        val key = existingKey() ?: run {
            clear()
            return null
        }
        return try {
            val cipher = Cipher.getInstance(TRANSFORMATION)
            cipher.init(
                Cipher.DECRYPT_MODE,
                key,
                GCMParameterSpec(128, Base64Url.decode(nonce)),
            )
            String(cipher.doFinal(Base64Url.decode(ciphertext)), Charsets.UTF_8)
        } catch (_: Exception) {
            clear()
            null
        }
    }

    override fun save(rawPairingPayload: String) {
        val cipher = Cipher.getInstance(TRANSFORMATION)
        // No IV is passed because the key requires randomized encryption, so the cipher picks a
        // fresh one, which is read back through cipher.iv.
        cipher.init(Cipher.ENCRYPT_MODE, getOrCreateKey())
        val encrypted = cipher.doFinal(rawPairingPayload.trim().toByteArray(Charsets.UTF_8))
        // Both strings go in one edit, so they are applied together.
        prefs.edit()
            .putString(KEY_NONCE, Base64Url.encode(cipher.iv))
            .putString(KEY_CIPHERTEXT, Base64Url.encode(encrypted))
            .apply()
    }

    /**
     * Removes both the stored strings and the Keystore key, so a later save generates a new key.
     */
    override fun clear() {
        prefs.edit().clear().apply()
        val keyStore = keyStore()
        if (keyStore.containsAlias(KEY_ALIAS)) {
            keyStore.deleteEntry(KEY_ALIAS)
        }
    }

    /**
     * Reuses the key under KEY_ALIAS if one exists; otherwise generates an AES key limited to GCM,
     * no padding and random IVs.
     */
    private fun getOrCreateKey(): SecretKey = existingKey() ?: run {
        val keyGenerator = KeyGenerator.getInstance(
            KeyProperties.KEY_ALGORITHM_AES,
            ANDROID_KEYSTORE,
        )
        keyGenerator.init(
            KeyGenParameterSpec.Builder(
                KEY_ALIAS,
                KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT,
            )
                .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                .setRandomizedEncryptionRequired(true)
                .build()
        )
        keyGenerator.generateKey()
    }

    private fun existingKey(): SecretKey? {
        val keyStore = keyStore()
        // A missing entry and an entry that is not a secret key both yield null.
        val entry = keyStore.getEntry(KEY_ALIAS, null) as? KeyStore.SecretKeyEntry
        return entry?.secretKey
    }

    /**
     * load(null) must run before the Android Keystore can be queried.
     */
    private fun keyStore(): KeyStore = KeyStore.getInstance(ANDROID_KEYSTORE).apply {
        load(null)
    }

    private companion object {
        const val TRANSFORMATION = "AES/GCM/NoPadding"
        const val ANDROID_KEYSTORE = "AndroidKeyStore"
        /**
         * Renaming this alias or the prefs name leaves existing stored pairings unreadable.
         */
        const val KEY_ALIAS = "codex_remote_pairing_v1"
        const val PREFS_NAME = "codex_remote_pairing"
        const val KEY_NONCE = "nonce"
        const val KEY_CIPHERTEXT = "ciphertext"
    }
}
