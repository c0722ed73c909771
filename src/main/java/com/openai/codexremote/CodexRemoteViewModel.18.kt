package com.openai.codexremote

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update

class CodexRemoteViewModel(application: Application) : AndroidViewModel(application) {
    private var relayClient: RelayClient? = null
    private val _state = MutableStateFlow(UiState())
    val state: StateFlow<UiState> = _state
    private val activeTurnByThread = mutableMapOf<String, String>()
    private val diffStatsByThread = mutableMapOf<String, DiffStats>()

    private suspend fun refreshThreads() {
        val result = relayClient?.request("thread.list") ?: return
        val parsedThreads = result.getJSONArray("threads").toThreadSummaries()
        var nextThreadId: String? = null
        // The update lambda may run more than once if another update races it. The map writes and
        // nextThreadId come from every run, but the last run is the one committed.
        _state.update { state ->
            val threads = parsedThreads.map { thread ->
                val diffStats = thread.diffStats
                    ?: diffStatsByThread[thread.id]
                    ?: state.threads.firstOrNull { it.id == thread.id }?.diffStats
                if (diffStats != null) {
                    // This caches stats so a later list without them keeps showing the last known
                    // values. The order is: listed stats, then the cache, then the previous state.
                    diffStatsByThread[thread.id] = diffStats
                }
                val listedActiveTurnId = thread.activeTurnId
                if (listedActiveTurnId != null) {
                    activeTurnByThread[thread.id] = listedActiveTurnId
                } else if (thread.status != "running") {
                    // A thread still reported "running" keeps its remembered turn id even when the
                    // list omits it.
                    activeTurnByThread.remove(thread.id)
                }
                val activeTurnId = listedActiveTurnId ?: activeTurnByThread[thread.id]
                // A thread with a known active turn stays marked as running even if the list says otherwise.
                val rememberedRunning = thread.status == "running" ||
                    listedActiveTurnId != null ||
                    activeTurnByThread.containsKey(thread.id)
                thread.copy(
                    status = if (rememberedRunning) "running" else thread.status,
                    activeTurnId = activeTurnId,
                    diffStats = diffStats,
                )
            }
            val nextProjectId = state.selectedProjectId
            val visibleThreads = threads.filter {
                // With no project selected, every thread is visible. Otherwise a thread matches on
                // either projectId or cwd.
                nextProjectId == null || it.projectId == nextProjectId || it.cwd == nextProjectId
            }
            val selectedId = state.selectedThreadId
            val selectedStillVisible = selectedId != null && visibleThreads.any { it.id == selectedId }
            // A selection hidden by the project filter is cleared rather than kept.
            nextThreadId = if (selectedStillVisible) state.selectedThreadId else null
            val nextId = nextThreadId
            val selectedRunning = nextId != null && threads.any { it.id == nextId && it.status == "running" }
            val anyRunning = threads.any { it.status == "running" }
            val sameThread = nextId == state.selectedThreadId && nextId != null
            val streamingText = if (selectedRunning) {
                if (nextId == state.selectedThreadId) {
                    state.streamingText
                } else {
                    nextId?.let { cachedStreamingTextForThread(it) } ?: ""
                }
            } else {
                ""
            }
            val activeTurnId = if (selectedRunning) {
                val listedTurnId = nextId?.let { id -> threads.firstOrNull { it.id == id }?.activeTurnId }
                if (nextId == state.selectedThreadId) {
                    // On the same thread, the turn id already held in state wins over the listed
                    // one.
                    state.activeTurnId ?: listedTurnId
                } else {
                    listedTurnId ?: nextId?.let { activeTurnByThread[it] }
                }
            } else {
                null
            }
            state.copy(
                status = when {
                    // These two statuses come from user actions, so a list refresh must not
                    // overwrite them.
                    state.status == "waiting approval" || state.status == "stopping" -> state.status
                    anyRunning -> "running"
                    state.paired -> "connected"
                    else -> state.status
                },
                selectedProjectId = nextProjectId,
                threads = threads,
                selectedThreadId = nextId,
                messages = if (sameThread) state.messages else emptyList(),
                messageHistoryCursor = if (sameThread) state.messageHistoryCursor else null,
                threadLoading = nextId != null && nextId != state.selectedThreadId,
                messageHistoryLoading = false,
                activities = if (sameThread) {
                    state.activities
                } else {
                    nextId?.let { cachedActivitiesForThread(it) } ?: emptyList()
                },
                queuedPrompts = nextId?.let { cachedQueuedPromptsForThread(it) } ?: emptyList(),
                streamingText = streamingText,
                turnRunning = selectedRunning,
                activeTurnId = activeTurnId,
            )
        }
        // This runs outside the update so that only the committed selection is fetched.
        nextThreadId?.let { refreshThread(it) }
    }

    private suspend fun refreshArchivedThreads() {
        val result = relayClient?.request("thread.archive.list") ?: return
        _state.update { state ->
            val threads = result.getJSONArray("threads").toThreadSummaries().map { thread ->
                val diffStats = thread.diffStats
                    ?: diffStatsByThread[thread.id]
                    ?: state.archivedThreads.firstOrNull { it.id == thread.id }?.diffStats
                // Archived stats are read from the cache but never written back to it.
                thread.copy(diffStats = diffStats)
            }
            state.copy(archivedThreads = threads)
        }
    }
}
