package com.openai.codexremote

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update

class CodexRemoteViewModel(application: Application) : AndroidViewModel(application) {
    private var connectionJob: Job? = null
    private var eventJob: Job? = null
    private var reconnectJob: Job? = null
    private var relayClient: RelayClient? = null
    private var runningRefreshJob: Job? = null
    private val _state = MutableStateFlow(UiState())
    val state: StateFlow<UiState> = _state
    private val streamingTextByThread = mutableMapOf<String, String>()
    private val diffStatsByThread = mutableMapOf<String, DiffStats?>()
    private val remoteQueuedPromptsByThread = mutableMapOf<String, List<QueuedPrompt>>()

    private fun updateRemoteQueuedPrompts(
        threadId: String,
        queuedPrompts: List<QueuedPrompt>
    ) {
        // Every cached prompt is stamped with the map key as its thread id, and a blank source
        // becomes "mac", so entries never carry an empty source.
        remoteQueuedPromptsByThread[threadId] = queuedPrompts.map { prompt ->
            prompt.copy(
                threadId = threadId,
                source = prompt.source.ifBlank { "mac" }
            )
        }
        // The cache is always updated, but state changes only when this thread is selected; other
        // threads' queues wait in the map.
        _state.update { current ->
            if (current.selectedThreadId == threadId) {
                current.copy(queuedPrompts = cachedQueuedPromptsForThread(threadId))
            } else {
                current
            }
        }
    }

    private fun cachedStreamingTextForThread(threadId: String): String =
        streamingTextByThread[threadId].orEmpty()

    private fun updateThreadGoalState(
        threadId: String,
        goal: ThreadGoal?
    ) {
        // If no thread has this id, the list is copied unchanged.
        _state.update { current ->
            current.copy(
                threads = current.threads.map { thread ->
                    if (thread.id == threadId) {
                        thread.copy(goal = goal)
                    } else {
                        thread
                    }
                }
            )
        }
    }

    /**
     * Removing by id before appending acts as an upsert, so the list never holds this id twice.
     * The newest-first order is reapplied after every insert.
     */
    private fun updateThreadState(thread: ThreadSummary) {
        _state.update { current ->
            current.copy(
                threads = (current.threads.filterNot { it.id == thread.id } + thread)
                    .sortedByDescending { it.updatedAtEpochSeconds }
            )
        }
    }

    private fun updateThreadTokenUsageState(
        threadId: String,
        tokenUsage: TokenUsage?
    ) {
        _state.update { current ->
            current.copy(
                threads = current.threads.map { thread ->
                    if (thread.id == threadId) {
                        thread.copy(tokenUsage = tokenUsage)
                    } else {
                        thread
                    }
                }
            )
        }
    }

    private fun updateThreadDiffStatsState(
        threadId: String,
        diffStats: DiffStats?
    ) {
        // Cached even when no listed thread matches, and a null is stored as an entry rather than
        // removing the key.
        diffStatsByThread[threadId] = diffStats
        _state.update { current ->
            current.copy(
                threads = current.threads.map { thread ->
                    if (thread.id == threadId) {
                        thread.copy(diffStats = diffStats)
                    } else {
                        thread
                    }
                }
            )
        }
    }

    override fun onCleared() {
        reconnectJob?.cancel()
        runningRefreshJob?.cancel()
        connectionJob?.cancel()
        eventJob?.cancel()
        relayClient?.close()
        super.onCleared()
    }
}
