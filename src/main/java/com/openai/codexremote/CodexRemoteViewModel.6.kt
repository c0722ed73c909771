package com.openai.codexremote

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import org.json.JSONObject

/**
 * Holds the UI state for relay threads and updates it after each relay request succeeds.
 */
class CodexRemoteViewModel(application: Application) : AndroidViewModel(application) {
    private val appContext = application.applicationContext
    private val store = AppSettingsStore(appContext)
    private val conversationCacheStore = ConversationCacheStore(appContext)
    private val pushNotifier = PushNotifier(appContext)
    private val imageIo = ImageIo(appContext)

    private val _state = MutableStateFlow(UiState())
    val state: StateFlow<UiState> = _state

    private var relayClient: RelayClient? = null

    fun unarchiveThread(threadId: String) {
        viewModelScope.launch {
            runCatching {
                // With no relay client, nothing is requested and the state is left as it is. A
                // failed request or a missing "thread" object ends up in error instead.
                relayClient?.request("thread.unarchive", JSONObject().put("threadId", threadId))?.let { result ->
                    result.getJSONObject("thread").toThreadSummary().let { thread ->
                        _state.update { state ->
                            val archivedThreads = state.archivedThreads.filterNot { it.id == threadId }
                            // Removing any existing copy before appending keeps each thread id
                            // listed once. The list is then ordered newest updatedAt first.
                            val threads = (state.threads.filterNot { it.id == thread.id } + thread)
                                .sortedByDescending { it.updatedAt }
                            // Unarchiving selects the thread and resets its history and activities
                            // so they load fresh. The project selection moves to the thread's
                            // project when it has one.
                            state.copy(
                                error = null,
                                selectedProjectId = thread.projectId ?: state.selectedProjectId,
                                threads = threads,
                                archivedThreads = archivedThreads,
                                selectedThreadId = thread.id,
                                messages = emptyList(),
                                messageHistoryCursor = null,
                                isLoadingHistory = false,
                                activities = emptyList(),
                                queuedPrompts = cachedQueuedPromptsForThread(thread.id),
                            )
                        }
                        // Runs inside runCatching, so an exception thrown here is reported through
                        // error, just as a failed request is.
                        refreshWorkspace()
                    }
                }
            }.onFailure { failure ->
                _state.update { it.copy(error = failure.message) }
            }
        }
    }

    fun deleteThread(threadId: String) {
        viewModelScope.launch {
            runCatching {
                // With no relay client, the request is skipped but the thread is still removed
                // from local state.
                relayClient?.request("thread.delete", JSONObject().put("threadId", threadId))
                _state.update { state ->
                    val nextThreads = state.threads.filterNot { it.id == threadId }
                    // Threads still visible under the selected project, used to pick the next selection.
                    val visibleThreads = nextThreads.filter { thread ->
                        state.selectedProjectId == null ||
                            thread.projectId == state.selectedProjectId ||
                            thread.cwd == state.selectedProjectId
                    }
                    val deletingSelected = state.selectedThreadId == threadId
                    // Deleting the selected thread picks the first one still visible under the
                    // selected project, or none if the list is empty.
                    val nextSelectedThreadId = if (deletingSelected) {
                        visibleThreads.firstOrNull()?.id
                    } else {
                        state.selectedThreadId
                    }
                    val nextArchivedThreads = state.archivedThreads.filterNot { it.id == threadId }
                    // Messages, the cursor and activities are kept only when the selection is
                    // unchanged and not null.
                    val nextMessages = if (deletingSelected || nextSelectedThreadId == null) {
                        emptyList()
                    } else {
                        state.messages
                    }
                    val nextHistoryCursor = if (deletingSelected || nextSelectedThreadId == null) {
                        null
                    } else {
                        state.messageHistoryCursor
                    }
                    val nextActivities = if (deletingSelected || nextSelectedThreadId == null) {
                        emptyList()
                    } else {
                        state.activities
                    }
                    val nextQueuedPrompts = nextSelectedThreadId?.let { cachedQueuedPromptsForThread(it) } ?: emptyList()
                    // activeTurnId survives only when the same thread stays selected.
                    state.copy(
                        isLoading = false,
                        error = null,
                        threads = nextThreads,
                        archivedThreads = nextArchivedThreads,
                        selectedThreadId = nextSelectedThreadId,
                        messages = nextMessages,
                        messageHistoryCursor = nextHistoryCursor,
                        isLoadingHistory = false,
                        activities = nextActivities,
                        queuedPrompts = nextQueuedPrompts,
                        streamingText = if (deletingSelected) "" else state.streamingText,
                        isStreaming = if (deletingSelected) false else state.isStreaming,
                        activeTurnId = if (!deletingSelected && nextSelectedThreadId == state.selectedThreadId) state.activeTurnId else null,
                    )
                }
                refreshWorkspace()
            }.onFailure { failure ->
                _state.update { it.copy(error = failure.message) }
            }
        }
    }

    fun clearArchivedThreads() {
        viewModelScope.launch {
            runCatching {
                // Local archives are cleared only after the request returns. A thrown failure
                // leaves the list intact.
                relayClient?.request("thread.archive.clear")
                _state.update { it.copy(error = null, archivedThreads = emptyList()) }
                refreshWorkspace()
            }.onFailure { failure ->
                _state.update { it.copy(error = failure.message) }
            }
        }
    }

}
