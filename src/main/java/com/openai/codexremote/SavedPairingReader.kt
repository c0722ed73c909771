package com.openai.codexremote

/**
 * Returns whatever the view model's pairing store currently holds.
 */
class SavedPairingReader(private val model: CodexRemoteViewModel) {
    fun read(): String? = model.pairingStore.read()
}
