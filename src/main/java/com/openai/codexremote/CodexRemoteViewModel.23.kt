package com.openai.codexremote

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class CodexRemoteViewModel(application: Application) : AndroidViewModel(application) {
    private val _state = MutableStateFlow(UiState())
    val state: StateFlow<UiState> = _state
    private val liveActivitiesByThread = mutableMapOf<String, List<RemoteActivity>>()
    private val liveAssistantMessagesByThread = mutableMapOf<String, List<ChatMessage>>()
    private val remoteQueuedPromptsByThread = mutableMapOf<String, List<QueuedPrompt>>()
    private val queuedPromptsByThread = mutableMapOf<String, List<QueuedPrompt>>()

    private var relayClient: RelayClient? = null
    private var reconnectJob: Job? = null
    private var liveSequenceCounter = 0L

    private fun scheduleReconnect(client: RelayClient) {
        // Only the current client may reconnect, and only one reconnect job runs at a time. A
        // replaced client's loop ends at the next check of relayClient.
        if (relayClient !== client || reconnectJob?.isActive == true) return
        reconnectJob = viewModelScope.launch {
            // Retries while this client is still current, doubling the wait up to 15 seconds.
            var delayMillis = 1_000L
            while (relayClient === client) {
                try {
                    _state.update { it.copy(connectionStatus = "reconnecting") }
                    client.reconnect()
                    // The event subscription is renewed on every new connection, and the workspace
                    // is refreshed before the status reads "connected".
                    client.request("events.subscribe")
                    refreshWorkspace()
                    _state.update { it.copy(connectionStatus = "connected", error = null) }
                    return@launch
                } catch (err: Throwable) {
                    val delayBeforeRetryMillis = delayMillis
                    _state.update { it.copy(error = "Reconnect failed: ${err.message}") }
                    delay(delayBeforeRetryMillis)
                    // Waits run 1, 2, 4 and 8 seconds, then stay at 15 seconds until a reconnect
                    // succeeds or the client is replaced.
                    delayMillis = minOf(delayBeforeRetryMillis * 2L, 15_000L)
                }
            }
        }
    }

    private fun upsertActivity(activity: RemoteActivity, threadId: String? = _state.value.selectedThreadId) {
        // A positive liveSequence is kept. Otherwise the activity gets the next counter value.
        val timedActivity = if (activity.liveSequence > 0) activity else activity.copy(liveSequence = nextLiveSequence())
        val targetThreadId = threadId ?: _state.value.selectedThreadId
        val nextCachedActivities = targetThreadId?.let { id ->
            val existing = liveActivitiesByThread[id].orEmpty()
            val previous = existing.firstOrNull { it.id == timedActivity.id }
            val mergedActivity = mergeActivity(previous, timedActivity)
            if (previous == null) {
                (existing + mergedActivity).takeLast(24)
            } else {
                existing.map { if (it.id == mergedActivity.id) mergedActivity else it }
            }.also { liveActivitiesByThread[id] = it }
        }
        _state.update { state ->
            if (targetThreadId != null && state.selectedThreadId != targetThreadId) return@update state
            val previous = state.activities.firstOrNull { it.id == timedActivity.id }
            val mergedActivity = mergeActivity(previous, timedActivity)
            // A known thread's cached list replaces the visible list. Merging into the visible
            // list is used only when there is no thread id at all.
            val nextActivities = nextCachedActivities ?: if (previous == null) {
                (state.activities + mergedActivity).takeLast(24)
            } else {
                state.activities.map { if (it.id == mergedActivity.id) mergedActivity else it }
            }
            state.copy(activities = nextActivities)
        }
    }

    private fun markApprovalResolved(approvalId: String, decision: String) {
        if (approvalId.isBlank()) return
        // The keys are copied because entries are reassigned while looping.
        liveActivitiesByThread.keys.toList().forEach { threadId ->
            liveActivitiesByThread[threadId] = liveActivitiesByThread[threadId].orEmpty().map { activity ->
                if (activity.approvalId == approvalId) activity.copy(decision = decision) else activity
            }
        }
        _state.update { state ->
            state.copy(
                activities = state.activities.map { activity ->
                    if (activity.approvalId == approvalId) activity.copy(decision = decision) else activity
                },
                connectionStatus = if (state.isStreaming) "running" else "connected",
            )
        }
    }

    private fun cachedActivitiesForThread(threadId: String): List<RemoteActivity> =
        liveActivitiesByThread[threadId].orEmpty()

    private fun cachedLiveAssistantMessagesForThread(threadId: String): List<ChatMessage> =
        liveAssistantMessagesByThread[threadId].orEmpty()

    private fun appendLiveAssistantDelta(threadId: String, itemId: String?, delta: String) {
        if (delta.isEmpty()) return
        val messageId = liveAssistantMessageId(itemId)
        val previous = liveAssistantMessagesByThread[threadId].orEmpty()
        val existing = previous.firstOrNull { it.id == messageId }
        val message = existing?.copy(
            text = existing.text + delta,
            streaming = true,
        ) ?: ChatMessage(
            id = messageId,
            role = "assistant",
            text = delta,
            streaming = true,
            liveSequence = nextLiveSequence(),
        )
        // Assistant messages are capped at the newest 20 per thread.
        liveAssistantMessagesByThread[threadId] = if (existing == null) {
            (previous + message).takeLast(20)
        } else {
            previous.map { if (it.id == messageId) message else it }
        }
    }

    /**
     * This is a post-increment, so the first call returns 0.
     */
    private fun nextLiveSequence(): Long = liveSequenceCounter++

    private fun cachedQueuedPromptsForThread(threadId: String): List<QueuedPrompt> =
        (remoteQueuedPromptsByThread[threadId].orEmpty() + queuedPromptsByThread[threadId].orEmpty())
            .sortedWith(compareBy<QueuedPrompt> { it.createdAtMillis }.thenBy<QueuedPrompt, String> { it.key() })

}

private fun QueuedPrompt.key(): String = "$threadId:$localId"

private fun liveAssistantMessageId(itemId: String?): String =
    itemId?.takeIf { it.isNotBlank() }?.let { "live-$it" } ?: "live-assistant-1"
