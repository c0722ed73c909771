package com.openai.codexremote

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import org.json.JSONObject

// Only the most recent local prompts are kept per thread.
private const val MAX_QUEUED_PROMPTS = 20

class CodexRemoteViewModel(application: Application) : AndroidViewModel(application) {
  private val _state = MutableStateFlow(UiState())
  val state: StateFlow<UiState> = _state
  private val queuedPromptsByThread = mutableMapOf<String, List<QueuedPrompt>>()
  private val remoteQueuedPromptsByThread = mutableMapOf<String, List<QueuedPrompt>>()
  private var relayClient: RelayClient? = null
    fun sendPrompt(prompt: String, attachments: List<PromptAttachment>) {
    val threadId = _state.value.selectedThreadId ?: return
    // A prompt with only attachments is allowed; its text trims to empty.
    if (prompt.isBlank() && attachments.isEmpty()) return
    val cleanPrompt = prompt.trim()
    val displayText = promptDisplayText(cleanPrompt, attachments)
    viewModelScope.launch {
      try {
        startPromptTurn(threadId, cleanPrompt, displayText, attachments)
      } catch (error: Throwable) {
        // A failed turn leaves the connection marked "connected" and clears the active turn so
        // another prompt can be sent.
        _state.update { it.copy(connection = "connected", error = error.message, turnActive = false, turnActivityKind = null) }
      }
    }
  }

  fun queuePrompt(prompt: String, attachments: List<PromptAttachment> = emptyList()) {
    val threadId = _state.value.selectedThreadId ?: return
    if (prompt.isBlank() && attachments.isEmpty()) return
    val cleanPrompt = prompt.trim()
    val item = QueuedPrompt(
      id = "queued-${System.currentTimeMillis()}",
      threadId = threadId,
      text = cleanPrompt,
      displayText = promptDisplayText(cleanPrompt, attachments),
      attachments = attachments,
      createdAt = System.currentTimeMillis(),
    )
    // Appends, then keeps only the newest MAX_QUEUED_PROMPTS; adding a 21st prompt drops the
    // oldest.
    queuedPromptsByThread[threadId] = ((queuedPromptsByThread[threadId].orEmpty() + item).takeLast(MAX_QUEUED_PROMPTS))
    // The UI list changes only if this thread is still selected.
    _state.update { current ->
      if (current.selectedThreadId == threadId) current.copy(error = null, queuedPrompts = cachedQueuedPromptsForThread(threadId)) else current
    }
    drainNextQueuedPrompt(threadId)
  }

  fun deleteQueuedPrompt(promptId: String) {
    val threadId = _state.value.selectedThreadId ?: return
    val local = queuedPromptsByThread[threadId].orEmpty()
    // Local prompts are removed without contacting the relay; only remote ones need a request.
    if (local.any { it.id == promptId }) {
      queuedPromptsByThread[threadId] = local.filterNot { it.id == promptId }
      _state.update { current ->
        if (current.selectedThreadId == threadId) current.copy(queuedPrompts = cachedQueuedPromptsForThread(threadId)) else current
      }
      return
    }
    if (remoteQueuedPromptsByThread[threadId].orEmpty().none { it.id == promptId }) return
    viewModelScope.launch {
      try {
        // The local list is updated before the relay confirms, so the prompt disappears at once;
        // the catch below resyncs the thread if the request fails.
        remoteQueuedPromptsByThread[threadId] = remoteQueuedPromptsByThread[threadId].orEmpty().filterNot { it.id == promptId }
        _state.update { current ->
          if (current.selectedThreadId == threadId) current.copy(queuedPrompts = cachedQueuedPromptsForThread(threadId)) else current
        }
        val result = relayClient?.request("queued_prompt.delete", JSONObject().put("threadId", threadId).put("promptId", promptId))
        // With no relay client the result is null, and the remote list becomes empty.
        val remotePrompts = result?.optJSONArray("queuedPrompts")?.toQueuedPrompts(threadId).orEmpty()
        updateRemoteQueuedPrompts(threadId, remotePrompts)
      } catch (error: Throwable) {
        _state.update { it.copy(error = error.message) }
        refreshThread(threadId)
      }
    }
  }

}
