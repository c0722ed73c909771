package com.openai.codexremote

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import org.json.JSONObject

class CodexRemoteViewModel(application: Application) : AndroidViewModel(application) {
    private val _state: MutableStateFlow<UiState> = MutableStateFlow(UiState())
    private val state: StateFlow<UiState> = _state
    private var relayClient: RelayClient? = null

    fun rollbackThread() {
        // With no selected thread there is nothing to roll back, and no request is sent.
        val threadId = state.value.selectedThreadId ?: return
        viewModelScope.launch {
            try {
                _state.update { it.copy(syncLabel = "rolling back") }
                val result = relayClient?.request(
                    "thread.rollback",
                    JSONObject()
                        .put("threadId", threadId)
                        .put("numTurns", 1),
                ) ?: return@launch
                val rolledBack = result.getJSONObject("thread").toThreadSummary()
                val messages = result.getJSONArray("messages").toMessages()
                // The selection is re-read inside the update rather than captured before the
                // request, so if the user switched threads while waiting, that thread's messages
                // and stream stay untouched.
                _state.update { current ->
                    val withRolledBack = current.threads
                        .filterNot { it.id == rolledBack.id } + rolledBack
                    current.copy(
                        syncLabel = "connected",
                        lastError = null,
                        threads = withRolledBack.sortedByDescending { it.id },
                        messages = if (current.selectedThreadId == rolledBack.id) messages else current.messages,
                        messageHistoryCursor = if (current.selectedThreadId == rolledBack.id) {
                            result.optNullableString("olderCursor")
                        } else {
                            current.messageHistoryCursor
                        },
                        isLoadingOlderMessages = if (current.selectedThreadId == rolledBack.id) {
                            false
                        } else {
                            current.isLoadingOlderMessages
                        },
                        streamingText = if (current.selectedThreadId == rolledBack.id) "" else current.streamingText,
                        isStreaming = if (current.selectedThreadId == rolledBack.id) false else current.isStreaming,
                        activeTurnId = if (current.selectedThreadId == rolledBack.id) null else current.activeTurnId,
                    )
                }
                refreshWorkspace()
            } catch (error: Throwable) {
                // On failure the label returns to "connected" so "rolling back" does not stay on
                // screen.
                _state.update { it.copy(syncLabel = "connected", lastError = error.message) }
            }
        }
    }

    fun updateSettings(settings: ThreadSettings) {
        viewModelScope.launch {
            relayClient?.request("settings.update", JSONObject().put("settings", settings.toJson()))
                ?: return@launch
            // Reads the selection after the request returns, so settings are refreshed for
            // whichever thread is selected now.
            refreshSettings(_state.value.selectedThreadId)
        }
    }

    fun updateDefaultSettings(settings: ThreadSettings) {
        viewModelScope.launch {
            try {
                val payload = relayClient?.request(
                    "settings.update",
                    JSONObject().put("settings", settings.toJson()),
                ) ?: return@launch
                val updatedDefaults = payload.getJSONObject("settings").toThreadSettings()
                // Lists missing from the reply keep their current values.
                val models = payload.optJSONArray("models")?.toModelOptions() ?: _state.value.models
                val collaborationModes = payload.optJSONArray("collaborationModes")?.toCollaborationModeOptions()
                    ?: _state.value.collaborationModes
                val profileOptions = payload.optJSONArray("profiles")?.toConfigProfileOptions()
                    ?: _state.value.profileOptions
                _state.update { current ->
                    current.copy(
                        lastError = null,
                        models = models,
                        collaborationModes = collaborationModes,
                        profileOptions = profileOptions,
                        settings = if (current.selectedThreadId == null) updatedDefaults else current.settings,
                        defaultSettings = updatedDefaults,
                    )
                }
                // This runs after the state update, so the refresh sees the new defaults.
                refreshSettings(_state.value.selectedThreadId)
            } catch (error: Throwable) {
                _state.update { it.copy(lastError = error.message) }
            }
        }
    }
}
