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
    private var relayClient: RelayClient? = null
    private val _state = MutableStateFlow(UiState())
    val state: StateFlow<UiState> = _state
    private val activeTurnByThread = mutableMapOf<String, String>()
    private val queuedPromptsByThread = mutableMapOf<String, List<QueuedPrompt>>()
    private val remoteQueuedPromptsByThread = mutableMapOf<String, List<QueuedPrompt>>()

    fun steerQueuedPrompt(promptId: String) {
        val threadId = _state.value.selectedThreadId ?: return
        // Steering needs a running turn; with no active turn id, nothing happens.
        val turnId = _state.value.activeTurnId ?: activeTurnByThread[threadId] ?: return
        val cached = queuedPromptsByThread[threadId].orEmpty().firstOrNull { it.id == promptId }
        if (cached == null) {
            // Not queued locally; the prompt may be held in the remote queue.
            steerRemoteQueuedPrompt(threadId, turnId, promptId)
            return
        }
        viewModelScope.launch {
            try {
                // The prompt leaves the local queue before steering starts.
                queuedPromptsByThread[threadId] = queuedPromptsByThread[threadId].orEmpty()
                    .filterNot { it.id == promptId }
                _state.update {
                    if (it.selectedThreadId == threadId) {
                        it.copy(selectedQueuedPrompts = cachedQueuedPromptsForThread(threadId))
                    } else {
                        it
                    }
                }
                steerPromptTurn(threadId, turnId, cached.text, cached.displayText, cached.attachments)
            } catch (error: Throwable) {
                _state.update { it.copy(error = error.message) }
            }
        }
    }

    private fun steerRemoteQueuedPrompt(threadId: String, turnId: String, promptId: String) {
        // A prompt found in neither queue is ignored.
        val prompt = remoteQueuedPromptsByThread[threadId].orEmpty().firstOrNull { it.id == promptId } ?: return
        viewModelScope.launch {
            try {
                remoteQueuedPromptsByThread[threadId] = remoteQueuedPromptsByThread[threadId].orEmpty()
                    .filterNot { it.id == promptId }
                _state.update {
                    // The user may have switched threads by now, so only the visible state of this
                    // thread changes.
                    if (it.selectedThreadId == threadId) {
                        val next = cachedQueuedPromptsForThread(threadId)
                        it.copy(
                            activityStatus = "running",
                            messages = it.messages + ChatMessage(
                                id = "remote-steer-${System.currentTimeMillis()}",
                                role = "user",
                                text = prompt.displayText,
                                isTemporary = true,
                            ),
                            selectedQueuedPrompts = next,
                        )
                    } else {
                        it
                    }
                }
                val result = relayClient?.request("queued_prompt.steer", JSONObject()
                    .put("threadId", threadId)
                    .put("turnId", turnId)
                    .put("promptId", promptId))
                val prompts = result?.optJSONArray("queuedPrompts")?.toQueuedPrompts(threadId)
                // A missing client or a reply without "queuedPrompts" clears the remote queue,
                // because the reply's list replaces the local copy.
                updateRemoteQueuedPrompts(threadId, prompts ?: emptyList())
            } catch (error: Throwable) {
                _state.update { it.copy(error = error.message) }
                // The prompt was already removed and a temporary message added, so reload the
                // thread from the relay to drop them.
                refreshThread(threadId)
            }
        }
    }
}
