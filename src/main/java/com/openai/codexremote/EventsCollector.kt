/*
 * Passes each event from the client's event flow to the view model, in emission order.
 */
package com.openai.codexremote

class EventsCollector(private val client: RelayClient, private val viewModel: CodexRemoteViewModel) {
    suspend fun run() {
        client.events.collect { viewModel.handleEvent(it) }
    }
}
