package com.openai.codexremote

class ConnectionStatesCollector(private val client: RelayClient, private val model: CodexRemoteViewModel) {
    suspend fun run() {
        // Forwards each status together with this client to handleConnectionState.
        client.connectionStates.collect { status -> model.handleConnectionState(client, status) }
    }
}
