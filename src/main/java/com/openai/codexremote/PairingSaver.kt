/*
 * Each call to save writes the payload given at construction to the view model's pairing store.
 */
package com.openai.codexremote

class PairingSaver(private val viewModel: CodexRemoteViewModel, private val cleanPayload: String) {
    fun save() {
        viewModel.pairingStore.save(cleanPayload)
    }
}
