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
    internal var relayClient: RelayClient? = null
    internal val _state = MutableStateFlow(UiState())
    val state: StateFlow<UiState> = _state

    fun logoutAccount() {
        viewModelScope.launch {
            try {
                _state.update { it.copy(status = "signing out", loginError = null) }
                relayClient?.request("account.logout", JSONObject())
                refreshAccount()
                // Status goes back to "connected" only when paired; otherwise the current status
                // is kept.
                _state.update { it.copy(status = if (it.paired) "connected" else it.status, pendingLogin = null, loginError = null) }
            } catch (error: Throwable) {
                // The error goes to both lastError and loginError so the login view can show it.
                _state.update { it.copy(status = "connected", lastError = error.message, loginError = error.message) }
            }
        }
    }

    fun startReview(target: ReviewTarget) {
        // With no selected thread the review is never started.
        val threadId = _state.value.selectedThreadId ?: return
        viewModelScope.launch {
            try {
                _state.update { it.copy(status = "starting review") }
                val result = relayClient?.request(
                    "review.start",
                    JSONObject()
                        .put("threadId", threadId)
                        .put("delivery", "detached")
                        .put("target", target.toJson())
                ) ?: return@launch
                val reviewThread = result.optJSONObject("thread")?.toThreadSummary()
                // The server may send the id under a camelCase or snake_case key; otherwise the
                // returned thread's own id is used.
                val reviewThreadId = result.optNullableString("reviewThreadId")
                    ?: result.optNullableString("review_thread_id")
                    ?: reviewThread?.id
                _state.update { state ->
                    state.copy(
                        status = if (reviewThread?.status == "running") "running" else "connected",
                        lastError = null,
                        threads = if (reviewThread == null) state.threads else (
                            state.threads.filterNot { it.id == reviewThread.id } + reviewThread
                        ).sortedByDescending { it.updatedAt },
                        selectedThreadId = reviewThreadId ?: state.selectedThreadId,
                        selectedProjectId = reviewThread?.projectId ?: state.selectedProjectId,
                        messages = if (reviewThreadId != null && reviewThreadId != state.selectedThreadId) emptyList() else state.messages,
                        activeTurnId = null,
                        turnQuery = "",
                        turnRunning = reviewThread?.status == "running",
                    )
                }
                refreshWorkspace()
                reviewThreadId ?: return@launch
                // A failed thread or settings refresh still leaves the review thread selected
                runCatching {
                    refreshThread(reviewThreadId)
                    refreshSettings(reviewThreadId)
                }
                // The thread is read again from state after the refreshes, so status, project and
                // running flag come from the refreshed list. Status changes only when that thread
                // is running.
                _state.update { state ->
                    state.copy(
                        status = state.threads.firstOrNull { it.id == reviewThreadId }?.status.takeIf { it == "running" } ?: state.status,
                        selectedThreadId = reviewThreadId,
                        selectedProjectId = state.threads.firstOrNull { it.id == reviewThreadId }?.projectId ?: state.selectedProjectId,
                        turnRunning = state.threads.firstOrNull { it.id == reviewThreadId }?.status == "running"
                    )
                }
            } catch (error: Throwable) {
                _state.update { it.copy(status = "connected", lastError = error.message) }
            }
        }
    }
}
