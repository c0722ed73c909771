package com.openai.codexremote

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

// This file shows part 2 of 24 of the CodexRemoteViewModel class. This part holds the
// thread and project selection logic, the home reset, and project creation. It uses these
// members, which are declared in other parts of the class:
// suspend fun refreshWorkspace()
// suspend fun refreshThread(threadId: String, resume: Boolean)
// suspend fun refreshSettings(threadId: String?)
// fun ensureRunningRefresh()
// fun cachedActivitiesForThread(threadId: String): List<RemoteActivity>
// fun cachedQueuedPromptsForThread(threadId: String): List<QueuedPrompt>
// fun cachedStreamingTextForThread(threadId: String): String
class CodexRemoteViewModel(application: Application) : AndroidViewModel(application) {
    private val _state = MutableStateFlow(UiState())
    val state: StateFlow<UiState> = _state

    /**
     * Maps a thread id to its turn id and is read when switching threads, so a running thread gets
     * its turn back.
     */
    private val activeTurnByThread = mutableMapOf<String, String>()

    fun showHome() {
        viewModelScope.launch {
            // The home view is cleared at once, before the refresh, so a slow or failing refresh
            // never leaves stale thread data on screen.
            _state.update {
                it.copy(
                    selectedThreadId = null,
                    selectedProjectId = null,
                    messages = emptyList(),
                    messageHistoryCursor = null,
                    threadLoading = false,
                    messageHistoryLoading = false,
                    activities = emptyList(),
                    queuedPrompts = emptyList(),
                    terminalEntries = emptyList(),
                    terminalRunning = false,
                    streamingText = "",
                    selectedThreadRunning = false,
                    activeTurnId = null,
                )
            }
            runCatching {
                refreshWorkspace()
            }
                .onFailure { error ->
                    _state.update { it.copy(error = error.message) }
                }
        }
    }

    fun selectProject(projectId: String?) {
        var focusedThreadId: String? = null
        // The lambda passed to update can run more than once if another writer changes the state
        // first, so focusedThreadId is reassigned on every run and ends up matching the state that
        // was actually stored.
        _state.update {
            // A null projectId matches every thread, and a thread also matches when its cwd equals
            // the given id.
            val projectThreads = it.threads.filter { thread ->
                projectId == null || thread.projectId == projectId ||
                    thread.cwd == projectId
            }
            val nextThreadId = projectThreads.firstOrNull()?.id
            focusedThreadId = nextThreadId
            // Loaded messages are kept only when the first thread of the project is already the
            // selected one; otherwise the thread's cached data is shown until it reloads.
            val keepLoadedMessages = nextThreadId != null && nextThreadId == it.selectedThreadId
            it.copy(
                    selectedProjectId = projectId,
                    selectedThreadId = nextThreadId,
                    messages = if (keepLoadedMessages) it.messages else emptyList(),
                messageHistoryCursor = if (keepLoadedMessages) it.messageHistoryCursor else null,
                messageHistoryLoading = false,
                activities = when {
                    keepLoadedMessages -> it.activities
                    nextThreadId != null -> cachedActivitiesForThread(nextThreadId)
                    else -> emptyList()
                },
                queuedPrompts = nextThreadId?.let(this::cachedQueuedPromptsForThread).orEmpty(),
                threadLoading = nextThreadId != null && nextThreadId != it.selectedThreadId,
                streamingText = if (keepLoadedMessages) it.streamingText else nextThreadId?.let(this::cachedStreamingTextForThread).orEmpty(),
                selectedThreadRunning = nextThreadId != null &&
                    projectThreads.any { thread ->
                        thread.id == nextThreadId && thread.status == "running"
                    },
                activeTurnId = when {
                    // This branch also covers the case where both ids are null, which keeps the
                    // current activeTurnId.
                    nextThreadId == it.selectedThreadId -> it.activeTurnId
                    nextThreadId != null -> activeTurnByThread[nextThreadId]
                    else -> null
                },
            )
        }
        // Captured in a local val so the null check smart-casts; the follow-up call happens
        // outside update so the lambda has no side effects.
        val focusThreadId = focusedThreadId
        if (focusThreadId != null) {
            // selectThread applies its own state update and then loads the thread, its settings
            // and the running refresh.
            selectThread(focusThreadId)
        } else {
            viewModelScope.launch {
                refreshSettings(null)
            }
        }
    }

    fun selectThread(threadId: String) {
        viewModelScope.launch {
            _state.update {
                val threadStillRunning = it.threads.any { thread ->
                    thread.id == threadId && thread.status == "running"
                }
                val keepLoadedMessages = it.selectedThreadId == threadId
                it.copy(
                selectedThreadId = threadId,
                messages = if (keepLoadedMessages) it.messages else emptyList(),
                messageHistoryCursor = if (keepLoadedMessages) it.messageHistoryCursor else null,
                messageHistoryLoading = false,
                threadLoading = !keepLoadedMessages || it.messages.isEmpty(),
                activities = if (keepLoadedMessages) it.activities else cachedActivitiesForThread(threadId),
                queuedPrompts = cachedQueuedPromptsForThread(threadId),
                terminalEntries = if (keepLoadedMessages) it.terminalEntries else emptyList(),
                terminalRunning = if (keepLoadedMessages) it.terminalRunning else false,
                streamingText = if (keepLoadedMessages) it.streamingText else cachedStreamingTextForThread(threadId),
                selectedThreadRunning = threadStillRunning,
                activeTurnId = if (threadStillRunning) {
                    // A turn id is kept only while the thread is listed as running; any other
                    // status clears it.
                    if (keepLoadedMessages) it.activeTurnId else activeTurnByThread[threadId]
                } else {
                    null
                },
                )
            }
	            runCatching {
	                // Order matters because an exception in any step skips the steps after it.
	                refreshThread(threadId, resume = true)
                refreshSettings(threadId)
	                ensureRunningRefresh()
	            }
	                .onFailure { error ->
                    _state.update {
                        // The user may have switched threads by now, so threadLoading is cleared
                        // only if this thread is still selected.
                        if (it.selectedThreadId == threadId) {
                            it.copy(error = error.message, threadLoading = false)
                        } else {
                            it.copy(error = error.message)
                        }
                    }
                }
	        }
	    }

    fun createProject(
        path: String,
        name: String? = null,
    ) {
        val cleanPath = path.trim()
        // Validation runs before any coroutine starts, so a bad path reports its error at once and
        // never reaches the client.
        val pathError = projectPathValidationMessage(cleanPath)
        if (pathError != null) {
            _state.update { it.copy(error = pathError) }
            return
        }
        viewModelScope.launch {
            _state.update {
                it.copy(
                    error = null,
                    loading = true,
                )
            }
            runCatching {
                client.createProject(
                    path = cleanPath,
                    name = name?.trim()?.takeIf(String::isNotEmpty),
                )
            }.onSuccess {
                // The id may come from either field; when both are null the selection is cleared
                // and no project is focused.
                val projectId = it.projectId ?: it.project?.id
                _state.update {
                    it.copy(
                        error = null,
                        loading = false,
                        selectedProjectId = projectId,
                        selectedThreadId = null,
                    )
                }
                if (!projectId.isNullOrBlank()) {
                    selectProject(projectId)
                }
            }.onFailure { error ->
                _state.update {
                    it.copy(
                        loading = false,
                        error = error.message?.ifBlank { null } ?: "Project creation failed.",
                    )
                }
            }
        }
    }
}
