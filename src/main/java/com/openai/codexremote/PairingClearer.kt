/*
 * Removes the stored pairing by delegating to the view model's pairing store.
 */
package com.openai.codexremote

class PairingClearer(private val viewModel: CodexRemoteViewModel) {
    fun clear() {
        viewModel.pairingStore.clear()
    }
}
