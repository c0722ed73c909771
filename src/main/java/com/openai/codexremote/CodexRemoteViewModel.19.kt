package com.openai.codexremote

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import org.json.JSONObject

// This file shows part 19 of 24 of the CodexRemoteViewModel class. This part holds the code that
// refreshes one thread from the relay, merging its history, queued prompts and streaming state,
// and the code that loads older messages for the selected thread.
// Used here, declared in other parts:
//   private fun drainNextQueuedPrompt(threadId: String)
//   private fun cachedLiveAssistantMessagesForThread(threadId: String): List<ChatMessage>
//   private fun cachedQueuedPromptsForThread(threadId: String): List<QueuedPrompt>
class CodexRemoteViewModel(application: Application) : AndroidViewModel(application) {
    private var relayClient: RelayClient? = null
    val _state = MutableStateFlow(UiState())
    val state: StateFlow<UiState> = _state
    private val liveAssistantMessagesByThread = mutableMapOf<String, List<ChatMessage>>()
    private val completedLiveAssistantMessagesByThread = mutableMapOf<String, List<ChatMessage>>()
    private val streamingTextByThread = mutableMapOf<String, String>()
    private val completedStreamingTextByThread = mutableMapOf<String, String>()
    private val activeTurnByThread = mutableMapOf<String, String?>()
    private val diffStatsByThread = mutableMapOf<String, DiffStats>()
    private val remoteQueuedPromptsByThread = mutableMapOf<String, List<QueuedPrompt>>()

    private suspend fun refreshThread(threadId: String, includeMessages: Boolean = false) {
        val method = if (includeMessages) "thread.resume" else "thread.read"
        // With no relay client the refresh does nothing and leaves the state unchanged.
        val response = relayClient?.request(
            method = method,
            params = JSONObject().put("threadId", threadId),
        ) ?: return
        // getJSONArray throws when "messages" is missing, so both methods must return it.
        val messages = response.getJSONArray("messages").toMessages()
        val remotePayload = response.getJSONObject("thread").toThreadSummary()
        // Keyed by the id in the response, not the requested id. A missing "queuedPrompts" array
        // stores an empty list and replaces any earlier queue.
        remoteQueuedPromptsByThread[remotePayload.id] = response.optJSONArray("queuedPrompts")
            ?.toQueuedPrompts(remotePayload.id)
            .orEmpty()
        // Stats come from the payload, then the activity messages, then the cache. The cache is
        // written only with a non-null value, so a response without stats keeps the earlier ones.
        val diffStats = remotePayload.diffStats ?: messages.diffStatsFromActivityMessages() ?: diffStatsByThread[remotePayload.id]
        diffStats?.let { diffStatsByThread[remotePayload.id] = it }
        // The turn id falls back to the cached one when the payload omits it, but any status other
        // than "running" clears it.
        var activeTurnId = remotePayload.activeTurnId ?: activeTurnByThread[remotePayload.id]
        if (remotePayload.status != "running") {
            activeTurnId = null
        }
        // A running thread is recorded even with a null turn id if it was already tracked. A
        // running thread with no id and no earlier entry is not added.
        if (remotePayload.status == "running" && (activeTurnId != null || activeTurnByThread.containsKey(remotePayload.id))) {
            activeTurnByThread[remotePayload.id] = activeTurnId
        } else if (remotePayload.status != "running") {
            activeTurnByThread.remove(remotePayload.id)
        }
        val thread = remotePayload.copy(
            status = if (activeTurnByThread.containsKey(remotePayload.id)) "running" else remotePayload.status,
            activeTurnId = if (remotePayload.status == "running" || activeTurnByThread.containsKey(remotePayload.id)) activeTurnId else null,
            diffStats = diffStats,
        )
        _state.update { current ->
            val updatedThreads = (current.threads.filterNot { it.id == thread.id } + thread)
                .sortedByDescending { it.updatedAt }
            // Threads that are not selected only update their list entry. The visible messages
            // belong to the selected thread and stay as they are.
            if (current.selectedThreadId != thread.id) {
                current.copy(threads = updatedThreads)
            } else if (thread.status == "running") {
                current.copy(
                    threads = updatedThreads,
                    messages = mergeLiveAssistantMessages(
                        baseMessages = messages,
                        liveMessages = cachedLiveAssistantMessagesForThread(thread.id),
                        keepActiveTurnOnly = true,
                    ),
                    messageHistoryCursor = response.optNullableString("olderCursor"),
                    isLoadingMessages = false,
                    isLoadingOlderMessages = false,
                    queuedPrompts = cachedQueuedPromptsForThread(thread.id),
                    isThreadRunning = true,
                    activeTurnId = thread.activeTurnId ?: current.activeTurnId,
                )
            } else {
                // Blank completed text counts as absent, so it is treated as already covered by
                // history.
                val completedText = completedStreamingTextByThread[thread.id]?.takeIf { it.isNotBlank() }
                val completedLiveMessages = completedLiveAssistantMessagesByThread[thread.id].orEmpty()
                val historyCoversCompletedText = completedText == null || containsAssistantText(messages, completedText)
                val historyCoversCompletedLiveMessages = completedLiveMessages.all { liveMessage ->
                    containsAssistantMessage(messages, liveMessage)
                }
                // Cached live output is only dropped once the fetched history contains all of it.
                if (historyCoversCompletedText && historyCoversCompletedLiveMessages) {
                    completedStreamingTextByThread.remove(thread.id)
                    streamingTextByThread.remove(thread.id)
                    completedLiveAssistantMessagesByThread.remove(thread.id)
                    liveAssistantMessagesByThread.remove(thread.id)
                }
                current.copy(
                    threads = updatedThreads,
                    messages = if (historyCoversCompletedLiveMessages) {
                        messages
                    } else {
                        mergeLiveAssistantMessages(
                            baseMessages = messages,
                            liveMessages = completedLiveMessages,
                            keepActiveTurnOnly = false,
                        )
                    },
                    messageHistoryCursor = response.optNullableString("olderCursor"),
                    isLoadingMessages = false,
                    isLoadingOlderMessages = false,
                    queuedPrompts = cachedQueuedPromptsForThread(thread.id),
                    streamingText = if (historyCoversCompletedText) "" else completedText.orEmpty(),
                    isThreadRunning = false,
                    activeTurnId = null,
                )
            }
        }
        // The next queued prompt is drained only after the state shows the thread idle.
        if (thread.status != "running") {
            drainNextQueuedPrompt(thread.id)
        }
    }

    fun loadOlderMessages() {
        val current = _state.value
        val threadId = current.selectedThreadId ?: return
        // A null cursor means there is no older page to fetch.
        val cursor = current.messageHistoryCursor ?: return
        if (current.isLoadingOlderMessages) return

        viewModelScope.launch {
            try {
                _state.update { it.copy(isLoadingOlderMessages = true) }
                val response = relayClient?.request(
                    method = "thread.messages.list",
                    params = JSONObject()
                        .put("threadId", threadId)
                        .put("cursor", cursor)
                        .put("limit", 40),
                ) ?: run {
                    _state.update { it.copy(isLoadingOlderMessages = false) }
                    return@launch
                }
                val olderMessages = response.getJSONArray("messages").toMessages()
                _state.update { latest ->
                    if (latest.selectedThreadId != threadId) {
                        latest.copy(isLoadingOlderMessages = false)
                    } else {
                        latest.copy(
                            messages = mergeMessages(olderMessages, latest.messages),
                            messageHistoryCursor = response.optNullableString("olderCursor"),
                            error = null,
                            isLoadingOlderMessages = false,
                        )
                    }
                }
            } catch (cause: Throwable) {
                // Any failure, including a malformed response, clears the loading flag and shows
                // the exception message.
                _state.update {
                    it.copy(
                        isLoadingOlderMessages = false,
                        error = cause.message,
                    )
                }
            }
        }
    }

}
