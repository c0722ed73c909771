package com.openai.codexremote

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import org.json.JSONObject

class CodexRemoteViewModel(app: Application) : AndroidViewModel(app) {
    private val _state = MutableStateFlow(UiState())
    val state: StateFlow<UiState> = _state
    private var relayClient: RelayClient? = null
    private val liveActivitiesByThread = mutableMapOf<String, List<RemoteActivity>>()
    private val streamingTextByThread = mutableMapOf<String, String>()
    private val completedStreamingTextByThread = mutableMapOf<String, String>()
    private val activeTurnByThread = mutableMapOf<String, String>()

    fun stopTurn() {
        val threadId = _state.value.selectedThreadId ?: return
        val turnId = _state.value.activeTurnId ?: return
        viewModelScope.launch {
            try {
                _state.update { it.copy(status = "stopping") }
                relayClient?.request("turn.interrupt", JSONObject().put("threadId", threadId).put("turnId", turnId))
                _state.update {
                    // The user may have switched threads while the interrupt was in flight, so
                    // streaming and the active turn are cleared only if this thread is still the
                    // selected one.
                    val selected = it.selectedThreadId == threadId
                    it.copy(
                        status = "connected",
                        error = null,
                        threads = it.threads.map { item -> if (item.id == threadId) item.copy(status = "idle") else item },
                        isStreaming = if (selected) false else it.isStreaming,
                        activeTurnId = if (selected) null else it.activeTurnId
                    )
                }
                refreshThread(threadId)
                refreshWorkspace()
            } catch (error: Throwable) {
                // A failed interrupt leaves the turn as it was: status goes back to "running"
                // while streaming continues, otherwise "connected".
                _state.update {
                    it.copy(
                        status = if (it.isStreaming) "running" else "connected",
                        error = error.message
                    )
                }
            }
        }
    }

    fun steerTurn(prompt: String, attachments: List<PromptAttachment> = emptyList()) {
        val threadId = _state.value.selectedThreadId ?: return
        val turnId = _state.value.activeTurnId ?: return
        // A blank prompt is still sent when attachments exist. It goes out trimmed, and the chat
        // shows text built from it and the attachments.
        if (prompt.isBlank() && attachments.isEmpty()) return
        val clean = prompt.trim()
        val text = promptDisplayText(clean, attachments)
        viewModelScope.launch {
            try {
                steerPromptTurn(threadId, turnId, clean, text, attachments)
            } catch (error: Throwable) {
                _state.update { it.copy(error = error.message) }
            }
        }
    }

    private suspend fun startPromptTurn(
        threadId: String,
        cleanPrompt: String,
        displayText: String,
        attachments: List<PromptAttachment>
    ) {
        // Reset the per-thread streaming state before a new turn begins
        liveActivitiesByThread[threadId] = emptyList()
        streamingTextByThread[threadId] = ""
        completedStreamingTextByThread.remove(threadId)
        activeTurnByThread.remove(threadId)
        _state.update {
            it.copy(
                status = "running",
                threads = it.threads.map { item -> if (item.id == threadId) item.copy(status = "running") else item },
                messages = it.messages + ChatMessage("local-user-${System.currentTimeMillis()}", "user", displayText, true),
                liveActivities = emptyList(),
                streamingText = "",
                isStreaming = true,
                activeTurnId = null
            )
        }
        // With no relayClient this yields null, so no turnId is recorded, yet the status still
        // returns to "connected".
        val result = relayClient?.request(
            "turn.start",
            JSONObject().put("threadId", threadId)
                .put("prompt", cleanPrompt)
                .put("items", attachments.toInputItemsJson())
                .put("settings", _state.value.settings.toJson())
        )
        val turnId = result?.optNullableString("turnId")
        if (turnId != null) {
            activeTurnByThread[threadId] = turnId
        }
        _state.update {
            if (it.selectedThreadId == threadId) {
                // turn.start may return no turnId, or the user may have moved to another thread;
                // the existing activeTurnId is kept in either case.
                it.copy(status = "connected", activeTurnId = turnId ?: it.activeTurnId)
            } else {
                it.copy(status = "connected")
            }
        }
        refreshThread(threadId)
        refreshWorkspace()
    }

    private suspend fun steerPromptTurn(
        threadId: String,
        turnId: String,
        cleanPrompt: String,
        displayText: String,
        attachments: List<PromptAttachment>
    ) {
        // Steering adds to the running turn, so the streaming state is left as it is.
        _state.update { it.copy(status = "running", messages = it.messages + ChatMessage("local-steer-${System.currentTimeMillis()}", "user", displayText, true)) }
        relayClient?.request("turn.steer", JSONObject().put("threadId", threadId).put("turnId", turnId).put("prompt", cleanPrompt).put("items", attachments.toInputItemsJson()))
    }

}
