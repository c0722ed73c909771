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

    fun updateThreadGoal(objective: String) {
        val threadId = _state.value.selectedThreadId ?: return
        val cleanObjective = objective.trim()
        if (cleanObjective.isBlank()) return
        viewModelScope.launch {
            try {
                // Without a client or a reply, state is left untouched, including any earlier
                // errorText.
                val client = relayClient ?: return@launch
                val response = client.request(
                    "thread.goal.update",
                    JSONObject()
                        .put("threadId", threadId)
                        .put("objective", cleanObjective),
                ) ?: return@launch
                // When the reply carries no goal object, the trimmed objective is stored as an
                // active goal so the UI still shows the update.
                val goal = response.optJSONObject("goal")?.toThreadGoal() ?: ThreadGoal(
                    objective = cleanObjective,
                    status = "active",
                )
                updateThreadGoalState(threadId, goal)
                _state.update { it.copy(errorText = null) }
            } catch (error: Throwable) {
                _state.update { it.copy(errorText = error.message) }
            }
        }
    }

    fun clearThreadGoal() {
        val threadId = _state.value.selectedThreadId ?: return
        viewModelScope.launch {
            try {
                // With no client the request is skipped, yet the goal is still cleared locally.
                relayClient?.request("thread.goal.clear", JSONObject().put("threadId", threadId))
                updateThreadGoalState(threadId, null)
                _state.update { it.copy(errorText = null) }
            } catch (error: Throwable) {
                _state.update { it.copy(errorText = error.message) }
            }
        }
    }

    fun archiveThread(threadId: String) {
        viewModelScope.launch {
            try {
                relayClient?.request("thread.archive", JSONObject().put("threadId", threadId))
                // Local removal happens only after the request returns without throwing.
                _state.update { current ->
                    val remaining = current.threads.filterNot { it.id == threadId }
                    // Threads that remain visible under the currently selected project
                    val projectVisible = remaining.filter {
                        // A null project selection shows every thread; otherwise a thread matches
                        // on either its project id or its cwd.
                        current.selectedProjectId == null || it.projectId == current.selectedProjectId || it.cwd == current.selectedProjectId
                    }
                    // Selection moves only if the archived thread was selected, to the first
                    // remaining thread of the same project, or null if none remain.
                    val nextSelectedThreadId = if (current.selectedThreadId == threadId) projectVisible.firstOrNull()?.id else current.selectedThreadId
                    // History, messages and activities survive only when a different thread was
                    // archived; archiving the selected thread empties them even when another
                    // thread becomes selected.
                    current.copy(
                        threads = remaining,
                        selectedThreadId = nextSelectedThreadId,
                        messageHistoryCursor = if (nextSelectedThreadId != null && current.selectedThreadId != threadId) current.messageHistoryCursor else null,
                        hasMoreHistory = false,
                        messages = if (nextSelectedThreadId != null && current.selectedThreadId != threadId) current.messages else emptyList(),
                        activities = if (nextSelectedThreadId != null && current.selectedThreadId != threadId) current.activities else emptyList(),
                        queuedPrompts = nextSelectedThreadId?.let { cachedQueuedPromptsForThread(it) }.orEmpty(),
                        streamingText = if (current.selectedThreadId == threadId) "" else current.streamingText,
                        isStreaming = if (current.selectedThreadId == threadId) false else current.isStreaming,
                        activeTurnId = if (nextSelectedThreadId == current.selectedThreadId) current.activeTurnId else null,
                    )
                }
                refreshWorkspace()
            } catch (error: Throwable) {
                _state.update { it.copy(errorText = error.message) }
            }
        }
    }

}
