package com.openai.codexremote

class EventsCollector(private val client: RelayClient, private val model: CodexRemoteViewModel) {
    /**
     * Suspends while collecting; events reach handleEvent one at a time, in order.
     */
    suspend fun run() {
        client.events.collect { model.handleEvent(it) }
    }
}
