package com.openai.codexremote

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

// This file shows part of the CodexRemoteViewModel class. This part covers workspace and thread
// refreshes, the running-refresh loop that keeps state current while a thread runs, and the
// handling of relay connection status changes.
//
// Members declared in other parts that this code uses:
//   private suspend fun refreshProjects()
//   private suspend fun refreshAccount()
//   private suspend fun refreshExtensions()
//   private suspend fun refreshThreads()
//   private suspend fun refreshArchivedThreads()
//   suspend fun refreshThread(threadId: String, force: Boolean) (force has a default value)
//   suspend fun refreshSettings(threadId: String?)
//   private fun scheduleReconnect(client: RelayClient)
class CodexRemoteViewModel(application: Application) : AndroidViewModel(application) {
    private val _state = MutableStateFlow(UiState())
    private var relayClient: RelayClient? = null
    private var runningRefreshJob: Job? = null

    private fun refreshWorkspaceFromEvent(
        includeSettings: Boolean = false,
        includeAccount: Boolean = false,
        includeExtensions: Boolean = false,
        includeArchived: Boolean = false
    ) {
        viewModelScope.launch {
            // A failure skips the remaining steps. Its message, which may be null, replaces
            // errorMessage.
            runCatching {
                refreshProjects()
                if (includeAccount) {
                    refreshAccount()
                }
                if (includeExtensions) {
                    refreshExtensions()
                }
                refreshThreads()
                if (includeArchived) {
                    refreshArchivedThreads()
                }
                if (includeSettings) {
                    refreshSettings(_state.value.selectedThreadId)
                }
            }.onFailure { error ->
                _state.update { it.copy(errorMessage = error.message) }
            }
        }
    }

    private fun refreshSelectedThreadFromEvent(
        threadId: String?,
        delaysMillis: List<Long> = listOf(0L)
    ) {
        val targetThreadId = threadId ?: return
        viewModelScope.launch {
            // Delays run one after another, each counted from the end of the previous refresh. For
            // example, listOf(0, 500, 1500) refreshes at once, then about 500 ms later, then about
            // 1500 ms after that.
            delaysMillis.forEach { delayMillis ->
                if (delayMillis > 0) {
                    delay(delayMillis)
                }
                runCatching {
                    // Skips the refresh if the selection changed during the delay.
                    if (_state.value.selectedThreadId == targetThreadId) {
                        refreshThread(targetThreadId)
                    }
                }.onFailure { error ->
                    _state.update { it.copy(errorMessage = error.message) }
                }
            }
        }
    }

    private fun ensureRunningRefresh() {
        val state = _state.value
        val shouldRun =
            state.paired && (state.isStreaming || state.threads.any { it.status == "running" })
        if (!shouldRun) {
            runningRefreshJob?.cancel()
            runningRefreshJob = null
            return
        }
        // Keeps at most one refresh loop alive.
        if (runningRefreshJob?.isActive == true) {
            return
        }

        runningRefreshJob = viewModelScope.launch {
            while (relayClient != null) {
                delay(1500)
                val current = _state.value
                val stillRunning =
                    (current.isStreaming || current.threads.any { it.status == "running" }) &&
                        current.status != "disconnected"
                if (!stillRunning) {
                    break
                }
                runCatching {
                    refreshProjects()
                    refreshThreads()
                    // Re-checks the selection after the refreshes above suspend, so a thread the
                    // user left in the meantime is not refreshed.
                    current.selectedThreadId
                        ?.takeIf { _state.value.selectedThreadId == it }
                        ?.let { refreshThread(it) }
                }.onFailure { error ->
                    _state.update { it.copy(errorMessage = error.message) }
                }
                // Checked again after refreshing, so the loop ends without waiting another 1500 ms
                // once nothing is running.
                val keepRunning =
                    _state.value.isStreaming || _state.value.threads.any { it.status == "running" }
                if (!keepRunning) {
                    break
                }
            }
            // Clearing the field lets the next ensureRunningRefresh start a new loop. A cancelled
            // job never gets here; line 86 clears it instead.
            runningRefreshJob = null
        }
    }

    internal fun handleConnectionState(client: RelayClient, status: String) {
        when (status) {
            "disconnected" -> {
                _state.update { it.copy(status = "disconnected") }
                scheduleReconnect(client)
            }

            "connecting" -> _state.update { it.copy(status = "connecting") }
            "connected" -> _state.update { it.copy(status = "connected", errorMessage = null) }
        }
    }

}
