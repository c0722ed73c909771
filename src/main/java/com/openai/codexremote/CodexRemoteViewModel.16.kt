package com.openai.codexremote

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class CodexRemoteViewModel(private val application: Application) :
    AndroidViewModel(application) {

    internal val _state = MutableStateFlow(UiState())

    internal var relayClient: RelayClient? = null
    private var connectionJob: Job? = null
    private var reconnectJob: Job? = null
    private var eventJob: Job? = null
    private var runningRefreshJob: Job? = null

    /**
     * Switches to a new pairing and replaces the current client only when the new one connects.
     */
    private suspend fun connect(rawPairingPayload: String, persist: Boolean) {
        val previousClient = relayClient
        val previousStatus = _state.value.status
        val previousPaired = _state.value.paired

        var candidateClient: RelayClient? = null
        val cleanPayload: String
        val pairingSummary: PairingEndpointSummary
        val client: RelayClient
        try {
            cleanPayload = rawPairingPayload.trim()
            val pairing = PairingParser.parse(cleanPayload)
            pairingSummary = pairing.toEndpointSummary()
            client = RelayClient(pairing)
            candidateClient = client

            _state.update {
                it.copy(
                    status = "connecting",
                    error = null,
                    pairingEndpoint = pairingSummary,
                )
            }

            client.connect()
        } catch (error: Throwable) {
            // The new pairing could not be reached: drop it and fall back to the previous state.
            candidateClient?.close()
            // The paired flag is restored, and the old status is kept only if a pairing existed
            // before; otherwise the status becomes "disconnected".
            _state.update {
                it.copy(
                    paired = previousPaired,
                    status = if (previousPaired) previousStatus else "disconnected",
                    error = error.message,
                )
            }
            return
        }

        // Old jobs are cancelled only after the new client has connected, so a failed pairing
        // leaves the existing connection and its collectors running.
        reconnectJob?.cancel()
        connectionJob?.cancel()
        eventJob?.cancel()
        runningRefreshJob?.cancel()
        // Guards against closing the client that is about to be installed.
        if (previousClient !== client) {
            previousClient?.close()
        }

        relayClient = client
        if (persist) {
            // Saves the trimmed payload off the main thread before the service starts.
            withContext(Dispatchers.IO) {
                PairingPrefs.save(application, cleanPayload)
            }
            RemoteRelayService.start(application)
        }

        _state.update {
            it.copy(
                paired = true,
                connected = true,
                status = "connected",
                pairingEndpoint = pairingSummary,
            )
        }

        eventJob = viewModelScope.launch {
            client.events.collect { message ->
                handleRelayEvent(message)
            }
        }

        // Each emission marks the link as down, clears agent events and hands the reason to the
        // reconnect scheduler.
        connectionJob = viewModelScope.launch {
            client.incomingMessages.collect { reason ->
                _state.update {
                    it.copy(
                        connected = false,
                        status = "disconnected",
                        agentEvents = emptyList(),
                    )
                }
                scheduleReconnectInForeground(reason)
            }
        }

        // Failures past this point only set the error; the new client stays installed and
        // connected.
        try {
            client.request("events.subscribe")
            refreshWorkspace()
            ensureRunningRefresh()
        } catch (error: Throwable) {
            _state.update {
                it.copy(error = error.message)
            }
        }
    }

    // Reloads every workspace section in sequence, then the settings of the selected thread.
    private suspend fun refreshWorkspace() {
        refreshProjects()
        refreshAccount()
        refreshExtensions()
        refreshModels()
        refreshThreads()
        refreshArchivedThreads()
        refreshSettings(_state.value.selectedThreadId)
        ensureRunningRefresh()
    }

}
