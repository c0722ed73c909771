package com.openai.codexremote

/**
 * Holds the raw pairing text, not a parsed PairingConfig. read returns null when nothing is stored.
 */
interface PairingStore {
    fun read(): String?
    fun save(rawPairingPayload: String)
    fun clear()
}
