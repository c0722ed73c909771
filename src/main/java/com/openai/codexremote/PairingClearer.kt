package com.openai.codexremote

class PairingClearer(private val model: CodexRemoteViewModel) {
    /**
     * Only the pairing store is cleared; other model state stays as it is.
     */
    fun clear() {
        model.pairingStore.clear()
    }
}
