package com.openai.codexremote

/**
 * Stores cleanPayload unchanged; no trimming or validation happens here.
 */
class PairingSaver(private val model: CodexRemoteViewModel, private val cleanPayload: String) {
    fun save() {
        model.pairingStore.save(cleanPayload)
    }
}
