/*
 * Forwards every connection status emitted by the client's flow to the view model, together with
 * that client, suspending while collection lasts.
 */
package com.openai.codexremote

class ConnectionStatesCollector(private val client: RelayClient, private val viewModel: CodexRemoteViewModel) {
    suspend fun run() {
        client.connectionStates.collect { status -> viewModel.handleConnectionState(client, status) }
    }
}
