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
    private val activeTurnByThread = mutableMapOf<String, String>()
    private val drainingQueuedThreads = mutableSetOf<String>()
    private val queuedPromptsByThread = mutableMapOf<String, List<QueuedPrompt>>()
    private val _state = MutableStateFlow(UiState())
    val state: StateFlow<UiState> = _state

    // Sends the next queued prompt of a thread, but only while that thread is idle and not already draining.
    private fun drainNextQueuedPrompt(threadId: String) {
        if (threadId in drainingQueuedThreads) return
        if (activeTurnByThread.containsKey(threadId)) return
        // Either signal blocks draining: the thread's listed status, or live streaming on the
        // selected thread.
        val isThreadRunning = _state.value.threads.firstOrNull { it.id == threadId }?.status == "running"
        val isSelectedRunning = _state.value.selectedThreadId == threadId && _state.value.isStreaming
        if (isThreadRunning || isSelectedRunning) return
        val next = queuedPromptsByThread[threadId].orEmpty().firstOrNull() ?: return
        // Marked before launching so a second call made before the coroutine runs stops at the
        // check above. The finally block clears the mark so a failing startPromptTurn cannot stall
        // this thread's queue.
        drainingQueuedThreads.add(threadId)
        viewModelScope.launch {
            try {
                // Drops the head, which is the prompt captured in next. drop(1) on an empty list
                // gives an empty list.
                queuedPromptsByThread[threadId] = queuedPromptsByThread[threadId].orEmpty().drop(1)
                _state.update {
                    if (it.selectedThreadId == threadId) {
                        // Only the selected thread's queue is mirrored into the UI state.
                        it.copy(queuedPrompts = cachedQueuedPromptsForThread(threadId))
                    } else {
                        it
                    }
                }
                startPromptTurn(threadId, next.text, next.displayText, next.attachments)
            } finally {
                drainingQueuedThreads.remove(threadId)
            }
        }
    }

    fun runTerminalCommand(command: String) {
        val selectedThreadId = _state.value.selectedThreadId ?: return
        val cleanCommand = command.trim()
        if (cleanCommand.isBlank()) return
        val thread = _state.value.threads.firstOrNull { it.id == selectedThreadId }
        val entryId = "terminal-${System.currentTimeMillis()}"
        _state.update {
            it.copy(
                terminalEntries = it.terminalEntries + TerminalEntry(
                    id = entryId,
                    command = cleanCommand,
                    cwd = thread?.cwd.orEmpty(),
                    status = "running",
                ),
                isRunningTerminal = true,
            )
        }
        viewModelScope.launch {
            try {
                val client = relayClient ?: return@launch
                val result = client.request(
                    "terminal.run",
                    JSONObject()
                        .put("threadId", selectedThreadId)
                        .put("command", cleanCommand),
                ) ?: return@launch
                // A missing or JSON-null exitCode stays null instead of optInt's 0. Without a
                // timeout, the entry is then marked "failed", not "done".
                val exitCode = if (result.has("exitCode") && !result.isNull("exitCode")) result.optInt("exitCode") else null
                val timedOut = result.optBoolean("timedOut", false)
                val output = result.optString("output")
                while (true) {
                    val old = _state.value
                    val nextEntries = old.terminalEntries.map {
                        if (it.id == entryId) {
                            it.copy(
                                cwd = result.optString("cwd", it.cwd),
                                status = if (timedOut) "timed out" else if (exitCode == 0) "done" else "failed",
                                output = output,
                                exitCode = exitCode,
                                timedOut = timedOut,
                                truncated = result.optBoolean("truncated", false),
                            )
                        } else {
                            it
                        }
                    }
                    val next = old.copy(
                        error = null,
                        terminalEntries = nextEntries,
                        isRunningTerminal = false,
                    )
                    // Retries with a fresh snapshot whenever another write lands between the read
                    // and the compareAndSet, so concurrent state changes are kept.
                    if (_state.compareAndSet(old, next)) break
                }
            } catch (error: Throwable) {
                while (true) {
                    val old = _state.value
                    val nextEntries = old.terminalEntries.map {
                        if (it.id == entryId) {
                            it.copy(status = "failed", output = error.message ?: "Terminal command failed")
                        } else {
                            it
                        }
                    }
                    val next = old.copy(
                        error = error.message,
                        terminalEntries = nextEntries,
                        isRunningTerminal = false,
                    )
                    // Same retry as the success path. The message goes both into the entry output
                    // and into the shared error.
                    if (_state.compareAndSet(old, next)) break
                }
            }
        }
    }

    fun respondToApproval(approvalId: String, decision: String) {
        viewModelScope.launch {
            try {
                relayClient?.request("approval.respond", JSONObject().put("approvalId", approvalId).put("decision", decision))
                // Runs only when the request returns normally. A thrown error leaves the approval
                // unresolved and sets the error instead.
                markApprovalResolved(approvalId, decision)
            } catch (error: Throwable) {
                _state.update { it.copy(error = error.message) }
            }
        }
    }
}
