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

    /**
     * Does nothing when no thread is selected. The id is captured first, so the refreshes below
     * target this thread even if the selection changes.
     */
    fun compactThread() {
        val threadId = _state.value.selectedThreadId ?: return
        viewModelScope.launch {
            try {
                _state.update { it.copy(statusText = "compacting") }
                // With no relay client the result is null, yet the status still returns to
                // connected and both refreshes run.
                val result = relayClient?.request("thread.compact", JSONObject().put("threadId", threadId))
                // The relay may return the updated thread; apply it before refreshing.
                result?.optJSONObject("thread")?.toThreadSummary()?.let { updateThreadState(it) }
                _state.update { it.copy(statusText = "connected", error = null) }
                refreshThread(threadId)
                refreshWorkspace()
            } catch (error: Throwable) {
                _state.update { it.copy(statusText = "connected", error = error.message) }
            }
        }
    }

    fun forkThread() {
        val threadId = _state.value.selectedThreadId ?: return
        viewModelScope.launch {
            try {
                _state.update { it.copy(statusText = "forking") }
                val result = relayClient?.request("thread.fork", JSONObject().put("threadId", threadId))
                    ?: return@launch
                // getJSONObject and getJSONArray throw when a key is missing; the catch turns that
                // into an error message.
                val thread = result.getJSONObject("thread").toThreadSummary()
                // Any existing entry with the fork's id is dropped before adding it, so threads
                // never duplicate; a null projectId keeps the current project.
                val messages = result.getJSONArray("messages").toMessages()
                // Select the forked thread and show its messages.
                _state.update { state ->
                    state.copy(
                        statusText = "connected",
                        error = null,
                        selectedProjectId = thread.projectId ?: state.selectedProjectId,
                        threads = (state.threads.filterNot { it.id == thread.id } + thread)
                            .sortedByDescending { it.updatedAt },
                        selectedThreadId = thread.id,
                        messages = messages,
                        olderCursor = optNullableString(result, "olderCursor"),
                        loadingOlder = false,
                        promptText = "",
                        modelWorkspaceFocused = false,
                        modelWorkspaceContext = null,
                    )
                }
                // Runs after selecting the fork, so its settings load.
                refreshSettings(thread.id)
                refreshWorkspace()
            } catch (error: Throwable) {
                _state.update { it.copy(statusText = "connected", error = error.message) }
            }
        }
    }
}
