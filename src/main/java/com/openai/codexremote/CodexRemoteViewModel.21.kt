package com.openai.codexremote

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import org.json.JSONObject

class CodexRemoteViewModel(application: Application) : AndroidViewModel(application) {
    private val _state = MutableStateFlow(UiState())
    val state: StateFlow<UiState> = _state
    private val liveActivitiesByThread = mutableMapOf<String, List<RemoteActivity>>()
    private val liveAssistantMessagesByThread = mutableMapOf<String, List<ChatMessage>>()
    private val completedLiveAssistantMessagesByThread = mutableMapOf<String, List<ChatMessage>>()
    private val streamingTextByThread = mutableMapOf<String, String>()
    private val completedStreamingTextByThread = mutableMapOf<String, String>()
    private val activeTurnByThread = mutableMapOf<String, String?>()

    /**
     * Routes incoming server events to the matching state updates and live-activity bookkeeping.
     */
    private fun handleEvent(payload: JSONObject) {
        // A missing "params" object becomes an empty one, so every opt lookup below falls back to
        // its default instead of throwing.
        val params = payload.optJSONObject("params") ?: JSONObject()
        val eventName = payload.optString("event")
        val eventThreadId = optEventThreadId(params)
        val eventTurnId = optEventTurnId(params)

        when (eventName) {
            "account.login.completed" -> {
                val success = params.optBoolean("success", false)
                val error = optNullableString(params, "error")
                // A cancelled login is treated like a success, clearing both the challenge and the
                // error. A null error never counts as cancelled.
                val cancelled = error.equals("cancelled", ignoreCase = true)
                _state.update {
                    it.copy(
                        accountLoginChallenge = if (success || cancelled) null else it.accountLoginChallenge,
                        accountLoginError = if (success || cancelled) null else error
                    )
                }
                refreshWorkspaceFromEvent(refreshAccount = true)
            }

            "turn.started" -> {
                eventThreadId?.let {
                    // A new turn resets every per-thread cache. The completed caches are dropped
                    // so text from the previous turn is not merged into this one.
                    liveActivitiesByThread[it] = emptyList()
                    liveAssistantMessagesByThread[it] = emptyList()
                    completedLiveAssistantMessagesByThread.remove(it)
                    streamingTextByThread[it] = ""
                    completedStreamingTextByThread.remove(it)
                    activeTurnByThread[it] = eventTurnId
                }
                _state.update {
                    // An event without a thread id is applied to whatever thread is selected.
                    val targetSelected = eventThreadId == null || it.selectedThreadId == eventThreadId
                    it.copy(
                        connectionStatus = "running",
                        isStreaming = if (targetSelected) true else it.isStreaming,
                        activeTurnId = if (targetSelected && eventTurnId != null) eventTurnId else it.activeTurnId,
                        streamingText = if (targetSelected) "" else it.streamingText,
                        threads = it.threads.map { thread ->
                            if (thread.id == eventThreadId) {
                                thread.copy(
                                    status = "running",
                                    activeTurnId = eventTurnId ?: thread.activeTurnId
                                )
                            } else {
                                thread
                            }
                        }
                    )
                }
                ensureRunningRefresh()
                // Reloads the selected thread at once and again after 1 s, so messages persisted
                // just after the start are picked up.
                refreshSelectedThreadFromEvent(eventThreadId, listOf(0L, 1_000L))
                refreshWorkspaceFromEvent()
            }

            "turn.diff.updated" -> {
                if (eventThreadId != null) {
                    // Explicit stats win. Otherwise they are counted from "unified_diff", then
                    // "patch", and with neither an empty patch is counted.
                    val stats = optDiffStats(params)
                        ?: countDiffStatsFromPatch(
                            optNullableString(params, "unified_diff")
                                ?: optNullableString(params, "patch")
                                ?: ""
                        )
                    updateThreadDiffStatsState(eventThreadId, stats)
                }
                upsertActivity(payload.toRemoteActivity("running"), eventThreadId)
            }

            "file.change.patch.updated" -> {
                upsertActivity(payload.toRemoteActivity("running"), eventThreadId)
            }

            "agent.message.delta" -> {
                val delta = params.optString("delta")
                val itemId = optNullableString(params, "itemId")
                    ?: optNullableString(params, "item_id")
                eventThreadId?.let {
                    // A delta without a turn id keeps the turn id already cached for the thread.
                    activeTurnByThread[it] = eventTurnId ?: activeTurnByThread[it]
                    if (itemId != null) {
                        // Deltas tied to an item build per-item live messages. Deltas without one
                        // go to the plain streaming text.
                        appendLiveAssistantDelta(it, itemId, delta)
                    } else {
                        streamingTextByThread[it] = cachedStreamingTextForThread(it) + delta
                    }
                }
                _state.update {
                    if (eventThreadId == null || it.selectedThreadId == eventThreadId) {
                        // Live messages can only be read from the cache when the thread id is
                        // known. Without one, even item deltas are appended to streamingText.
                        if (eventThreadId != null && itemId != null) {
                            val cachedLiveAssistantMessages = cachedLiveAssistantMessagesForThread(eventThreadId)
                            it.copy(
                                isStreaming = true,
                                activeTurnId = eventTurnId ?: it.activeTurnId,
                                messages = mergeLiveAssistantMessages(
                                    it.messages,
                                    cachedLiveAssistantMessages,
                                    replaceLive = true
                                )
                            )
                        } else {
                            it.copy(
                                isStreaming = true,
                                activeTurnId = eventTurnId ?: it.activeTurnId,
                                streamingText = it.streamingText + delta
                            )
                        }
                    } else {
                        it
                    }
                }
            }

            "reasoning.delta" -> {
                upsertActivity(payload.toRemoteActivity("running"), eventThreadId)
            }

            "tool.started" -> {
                upsertActivity(payload.toRemoteActivity("running"), eventThreadId)
            }

            "tool.output.delta" -> {
                upsertActivity(payload.toRemoteActivity("running"), eventThreadId)
            }

            "file.change.output.delta" -> {
                upsertActivity(payload.toRemoteActivity("running"), eventThreadId)
            }

            "tool.completed" -> {
                upsertActivity(payload.toRemoteActivity("completed"), eventThreadId)
            }

            "image.generation.started" -> {
                upsertActivity(payload.toRemoteActivity("running"), eventThreadId)
            }

            "image.generation.completed" -> {
                upsertActivity(payload.toRemoteActivity("completed"), eventThreadId)
            }

            "image.view" -> {
                upsertActivity(payload.toRemoteActivity("running"), eventThreadId)
            }

            "turn.input.persisted" -> {
                refreshSelectedThreadFromEvent(eventThreadId)
                refreshWorkspaceFromEvent()
            }

            "approval.requested" -> {
                val activity = payload.toRemoteActivity("waiting")
                upsertActivity(activity, eventThreadId)
                _state.update {
                    it.copy(connectionStatus = "waiting approval")
                }
            }

            "approval.resolved" -> {
                val approvalId = params.optString("approvalId")
                val decision = params.optString("decision", "resolved")
                markApprovalResolved(approvalId, decision)
            }

            "thread.created" -> {
                refreshWorkspaceFromEvent()
            }

            "thread.archived" -> {
                _state.update {
                    // The archived thread is dropped from the list. The next selection is the
                    // first remaining thread visible under the project filter, matched by
                    // projectId or cwd.
                    val remaining = it.threads.filterNot { thread -> thread.id == eventThreadId }
                    val visibleRemaining = remaining.filter { thread ->
                        it.selectedProjectId == null ||
                            thread.projectId == it.selectedProjectId ||
                            thread.cwd == it.selectedProjectId
                    }
                    val selectedRemoved = it.selectedThreadId == eventThreadId
                    // If the selected thread was removed and no visible thread remains, the
                    // selection becomes null.
                    val nextThreadId = if (selectedRemoved) visibleRemaining.firstOrNull()?.id else it.selectedThreadId
                    it.copy(
                        threads = remaining,
                        selectedThreadId = nextThreadId,
                        messages = if (!selectedRemoved && nextThreadId != null) it.messages else emptyList(),
                        activities = if (!selectedRemoved && nextThreadId != null) it.activities else emptyList(),
                        queuedPrompts = nextThreadId?.let { id -> cachedQueuedPromptsForThread(id) } ?: emptyList(),
                        streamingText = if (selectedRemoved) "" else it.streamingText,
                        isStreaming = if (selectedRemoved) false else it.isStreaming,
                        activeTurnId = if (!selectedRemoved && nextThreadId == it.selectedThreadId) it.activeTurnId else null
                    )
                }
                refreshWorkspaceFromEvent(refreshThreads = true)
            }

            "thread.deleted" -> {
                _state.update {
                    // Same selection logic as "thread.archived", except the thread is also removed
                    // from archivedThreads.
                    val remaining = it.threads.filterNot { thread -> thread.id == eventThreadId }
                    val visibleRemaining = remaining.filter { thread ->
                        it.selectedProjectId == null ||
                            thread.projectId == it.selectedProjectId ||
                            thread.cwd == it.selectedProjectId
                    }
                    val selectedRemoved = it.selectedThreadId == eventThreadId
                    val nextThreadId = if (selectedRemoved) visibleRemaining.firstOrNull()?.id else it.selectedThreadId
                    it.copy(
                        threads = remaining,
                        archivedThreads = it.archivedThreads.filterNot { thread -> thread.id == eventThreadId },
                        selectedThreadId = nextThreadId,
                        messages = if (!selectedRemoved && nextThreadId != null) it.messages else emptyList(),
                        activities = if (!selectedRemoved && nextThreadId != null) it.activities else emptyList(),
                        queuedPrompts = nextThreadId?.let { id -> cachedQueuedPromptsForThread(id) } ?: emptyList(),
                        streamingText = if (selectedRemoved) "" else it.streamingText,
                        isStreaming = if (selectedRemoved) false else it.isStreaming,
                        activeTurnId = if (!selectedRemoved && nextThreadId == it.selectedThreadId) it.activeTurnId else null
                    )
                }
                refreshWorkspaceFromEvent(refreshThreads = true)
            }

            "thread.unarchived" -> {
                // The restored thread replaces any copy with the same id, and the list is
                // re-sorted newest first by updatedAt. Without a "thread" object only the refresh
                // runs.
                params.optJSONObject("thread")?.toThreadSummary()?.let { restored ->
                    _state.update {
                        it.copy(
                            archivedThreads = it.archivedThreads.filterNot { thread -> thread.id == restored.id },
                            threads = (it.threads.filterNot { thread -> thread.id == restored.id } + restored)
                                .sortedByDescending { thread -> thread.updatedAt }
                        )
                    }
                }
                refreshWorkspaceFromEvent(refreshThreads = true)
            }

            "thread.archive.cleared" -> {
                val ids = params.optJSONArray("threadIds")
                val clearedThreadIds = ids?.let { array ->
                    (0 until array.length()).mapNotNull { index ->
                        array.optString(index).takeUnless { id -> id.isBlank() }
                    }
                } ?: emptyList()
                _state.update {
                    it.copy(
                        archivedThreads = if (clearedThreadIds.isEmpty()) {
                            emptyList()
                        } else {
                            it.archivedThreads.filterNot { thread -> clearedThreadIds.contains(thread.id) }
                        }
                    )
                }
                refreshWorkspaceFromEvent(refreshThreads = true)
            }

            "thread.name.updated" -> {
                val threadName = optNullableString(params, "threadName") ?: optNullableString(params, "name")
                _state.update {
                    it.copy(
                        threads = it.threads.map { thread ->
                            if (thread.id == eventThreadId && threadName != null) {
                                thread.copy(name = threadName)
                            } else {
                                thread
                            }
                        }
                    )
                }
                refreshWorkspaceFromEvent()
            }

            "thread.goal.updated" -> {
                // The return leaves handleEvent, which here only skips the rest of this branch.
                val threadId = eventThreadId ?: return
                val goal = params.optJSONObject("goal")?.let(::toThreadGoal)
                    ?: optNullableString(params, "objective")?.let { obj ->
                        ThreadGoal(
                            objective = obj,
                            status = optNullableString(params, "status")
                        )
                    }
                // With neither a "goal" object nor an "objective", nothing changes. Only
                // "thread.goal.cleared" removes a goal.
                if (goal != null) {
                    updateThreadGoalState(threadId, goal)
                }
            }

            "thread.goal.cleared" -> {
                val threadId = eventThreadId ?: return
                updateThreadGoalState(threadId, null)
            }

            "thread.status.changed" -> {
                val status = optStatusString(params) ?: return
                val nextTurnId = optEventTurnId(params)
                // A turn id alone marks the thread running, whatever the status string says.
                val isRunningStatus = status == "running" || nextTurnId != null
                if (eventThreadId != null) {
                    if (isRunningStatus) {
                        activeTurnByThread[eventThreadId] = nextTurnId ?: activeTurnByThread[eventThreadId]
                    } else {
                        activeTurnByThread.remove(eventThreadId)
                    }
                }
                _state.update {
                    it.copy(
                        threads = it.threads.map { thread ->
                            if (thread.id == eventThreadId) {
                                thread.copy(
                                    status = if (isRunningStatus) "running" else status,
                                    activeTurnId = if (isRunningStatus) nextTurnId ?: thread.activeTurnId else null
                                )
                            } else {
                                thread
                            }
                        }
                    )
                }
                ensureRunningRefresh()
                // Once a thread stops running, its next queued prompt may be sent.
                if (!isRunningStatus && eventThreadId != null) {
                    drainNextQueuedPrompt(eventThreadId)
                }
            }

            "review.started",
            "thread.compacted",
            "thread.rolled_back" -> {
                refreshWorkspaceFromEvent()
            }

            "thread.queuedFollowups.updated",
            "thread.queued_followups.updated" -> {
                eventThreadId?.let { threadId ->
                    val queuedArray = params.optJSONArray("queuedPrompts")
                    // A missing array is taken as an empty queue and clears the thread's queued
                    // prompts.
                    val queuedEntries = if (queuedArray != null) {
                        queuedArray.toQueuedPrompts(threadId)
                    } else {
                        emptyList()
                    }
                    updateRemoteQueuedPrompts(threadId, queuedEntries)
                }
            }

            "thread.tokenUsage.updated",
            "thread.token_usage.updated" -> {
                val threadId = eventThreadId ?: return
                val usage = optTokenUsage(params) ?: return
                updateThreadTokenUsageState(threadId, usage)
            }

            "turn.interrupted",
            "turn.completed" -> {
                eventThreadId?.let {
                    // The selected thread's text is read from state, where its deltas were shown.
                    // Other threads use the cache.
                    val threadStreamingText = if (_state.value.selectedThreadId == it) {
                        _state.value.streamingText
                    } else {
                        cachedStreamingTextForThread(it)
                    }
                    // Live messages are frozen as non-live before their cache entry is removed
                    // below.
                    val completedMessages = liveAssistantMessagesByThread[it]
                        .orEmpty()
                        .map { msg -> msg.copy(live = false) }
                    liveActivitiesByThread[it] = liveActivitiesByThread[it]
                        .orEmpty()
                        .map { activity ->
                            if (activity.status == "running") activity.copy(status = "completed") else activity
                        }
                    // Only a completed turn keeps its streamed text and messages. On an
                    // interrupted turn the completed messages cache is cleared.
                    if (eventName == "turn.completed" && threadStreamingText.isNotBlank()) {
                        completedStreamingTextByThread[it] = threadStreamingText
                    }
                    if (eventName == "turn.completed" && completedMessages.isNotEmpty()) {
                        completedLiveAssistantMessagesByThread[it] = completedMessages
                    } else {
                        completedLiveAssistantMessagesByThread.remove(it)
                    }
                    liveAssistantMessagesByThread.remove(it)
                    activeTurnByThread.remove(it)
                }
                _state.update {
                    val targetSelected = eventThreadId == null || it.selectedThreadId == eventThreadId
                    // True when either turn id is unknown. A completion for an older turn then
                    // cannot stop streaming for a newer one.
                    val matchesActiveTurn = eventTurnId == null || it.activeTurnId == null || it.activeTurnId == eventTurnId
                    val completedMessages = if (eventThreadId != null) {
                        completedLiveAssistantMessagesByThread[eventThreadId] ?: emptyList()
                    } else {
                        emptyList()
                    }
                    it.copy(
                        connectionStatus = "connected",
                        isStreaming = if (targetSelected && matchesActiveTurn) false else it.isStreaming,
                        activeTurnId = if (targetSelected && matchesActiveTurn) null else it.activeTurnId,
                        messages = if (targetSelected && completedMessages.isNotEmpty()) {
                            mergeLiveAssistantMessages(it.messages, completedMessages, replaceLive = true)
                        } else {
                            it.messages
                        },
                        activities = if (targetSelected && matchesActiveTurn) {
                            it.activities.map { activity ->
                                if (activity.status == "running") activity.copy(status = "completed") else activity
                            }
                        } else {
                            it.activities
                        },
                        threads = it.threads.map { thread ->
                            if (thread.id == eventThreadId) {
                                // The thread is marked idle whatever turn id the event carries.
                                thread.copy(status = "idle")
                            } else {
                                thread
                            }
                        }
                    )
                }
                ensureRunningRefresh()
                // Reloads the thread at 250 ms, 1.5 s and 5 s, so the final persisted messages
                // replace the live copies.
                refreshSelectedThreadFromEvent(eventThreadId, listOf(250L, 1_500L, 5_000L))
                refreshWorkspaceFromEvent()
                // Only a completed turn drains the queue. An interrupted turn leaves queued
                // prompts waiting.
                if (eventName == "turn.completed") {
                    eventThreadId?.let { drainNextQueuedPrompt(it) }
                }
            }

            "project.created",
            "project.renamed",
            "project.deleted" -> {
                refreshWorkspaceFromEvent()
            }

            "settings.updated" -> {
                refreshWorkspaceFromEvent(refreshSettings = true)
            }

            "extensions.updated" -> {
                refreshWorkspaceFromEvent(refreshExtensions = true)
            }

            "account.updated",
            "account.rate_limits.updated" -> {
                refreshWorkspaceFromEvent(refreshAccount = true)
            }
        }
    }
}
