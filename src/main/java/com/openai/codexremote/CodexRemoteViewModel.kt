package com.openai.codexremote

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update

class CodexRemoteViewModel(application: Application) : AndroidViewModel(application) {
    private val _state = MutableStateFlow(UiState())
    val state: StateFlow<UiState> = _state
    private val pairingStore: PairingStore = EncryptedPairingStore(application)
    private val backgroundRelaySettingsStore = BackgroundRelaySettingsStore(application)

    private var relayClient: RelayClient? = null
    private var connectionJob: Job? = null
    private var eventJob: Job? = null
    private var runningRefreshJob: Job? = null
    private var reconnectJob: Job? = null
    private var liveSequenceCounter = 1L

    /**
     * Every per-thread map and set below is cleared together in forgetPairing, so a new per-thread
     * collection needs a matching clear() there.
     */
    private val liveActivitiesByThread = mutableMapOf<String, MutableList<RemoteActivity>>()
    private val liveAssistantMessagesByThread = mutableMapOf<String, MutableList<ChatMessage>>()
    private val completedLiveAssistantMessagesByThread = mutableMapOf<String, MutableList<ChatMessage>>()
    private val streamingTextByThread = mutableMapOf<String, String>()
    private val completedStreamingTextByThread = mutableMapOf<String, String>()
    private val activeTurnByThread = mutableMapOf<String, String>()
    private val diffStatsByThread = mutableMapOf<String, DiffStats>()
    private val queuedPromptsByThread = mutableMapOf<String, MutableList<QueuedPrompt>>()
    private val remoteQueuedPromptsByThread = mutableMapOf<String, MutableList<QueuedPrompt>>()
    private val drainingQueuedThreads = mutableSetOf<String>()

    init {
        // Runs before the stored pairing is read, so settings and notification fields show even
        // when no pairing exists.
        refreshRuntimeState()
        viewModelScope.launch {
            try {
                val saved = withContext(Dispatchers.IO) { pairingStore.read() }
                // With no stored pairing, the relay service is not started and loading stays
                // unset.
                if (saved.isNullOrBlank()) {
                    return@launch
                }

                RemoteRelayService.start(getApplication())
                _state.update {
                    it.copy(
                        loading = true,
                        connectionState = "connecting",
                    )
                }
                // The payload came from the store, so it is not written back.
                connect(saved, persist = false)
            } catch (error: Throwable) {
                _state.update {
                    it.copy(
                        connectionState = "disconnected",
                        error = error.message,
                    )
                }
            }
        }
    }

    fun refreshRuntimeState() {
        val snapshot = backgroundRelaySettingsStore.readSnapshot()
        _state.update {
            it.copy(
                backgroundRelayEnabled = backgroundRelaySettingsStore.isEnabled(),
                notificationPermissionGranted = canPostRemoteNotifications(getApplication()),
                backgroundRelayStatus = snapshot.status,
                backgroundRelayLastConnectedAt = snapshot.lastConnectedAtMillis,
                backgroundRelayLastEventAt = snapshot.lastEventAtMillis,
                backgroundRelayError = snapshot.lastError,
            )
        }
    }

    fun setBackgroundRelayEnabled(enabled: Boolean) {
        viewModelScope.launch {
            backgroundRelaySettingsStore.setEnabled(enabled)
            refreshRuntimeState()
            if (enabled) {
                // Enabling starts the service only when a pairing is stored; disabling always
                // stops it.
                val hasPairing = withContext(Dispatchers.IO) { hasStoredPairing(getApplication()) }
                if (hasPairing) {
                    RemoteRelayService.start(getApplication())
                }
            } else {
                RemoteRelayService.stop(getApplication())
            }
        }
    }

    fun pair(rawPairingPayload: String) {
        viewModelScope.launch {
            connect(rawPairingPayload, persist = true)
        }
    }

    fun forgetPairing() {
        viewModelScope.launch {
            // The service is stopped and every job cancelled before the client is closed and the
            // stored pairing cleared.
            RemoteRelayService.stop(getApplication())
            reconnectJob?.cancel()
            runningRefreshJob?.cancel()
            connectionJob?.cancel()
            eventJob?.cancel()
            relayClient?.close()
            relayClient = null
            withContext(Dispatchers.IO) { pairingStore.clear() }
            liveActivitiesByThread.clear()
            liveAssistantMessagesByThread.clear()
            completedLiveAssistantMessagesByThread.clear()
            streamingTextByThread.clear()
            completedStreamingTextByThread.clear()
            activeTurnByThread.clear()
            diffStatsByThread.clear()
            queuedPromptsByThread.clear()
            remoteQueuedPromptsByThread.clear()
            drainingQueuedThreads.clear()
            // A fresh UiState drops all thread data and the settings fields, so
            // refreshRuntimeState refills those settings next.
            _state.value = UiState(
                connectionState = "disconnected",
            )
            refreshRuntimeState()
        }
    }

}
