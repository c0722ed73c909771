/*
 * Reads the saved pairing payload from the view model's pairing store; the result may be null.
 */
package com.openai.codexremote

class SavedPairingReader(private val viewModel: CodexRemoteViewModel) {
    fun read(): String? = viewModel.pairingStore.read()
}
