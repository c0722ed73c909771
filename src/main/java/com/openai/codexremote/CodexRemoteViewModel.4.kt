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
    private val _state = MutableStateFlow(UiState())
    private val state: StateFlow<UiState> = _state

    private suspend fun listProjectFiles(projectId: String, path: String) {
        // The path is recorded and the open file cleared before the request, so the UI reflects
        // the new location while loading.
        _state.update {
            it.copy(
                loadingProjectFiles = true,
                selectedProjectFilesProjectId = projectId,
                selectedProjectFilePath = path,
                selectedProjectFile = null,
                projectFilesError = null,
            )
        }
        try {
            val result = relayClient?.request(
                "project.files.list",
                JSONObject().put("projectId", projectId).put("path", path),
            ) as JSONObject?
            if (result == null) {
                // No client means no request; the loading flag is cleared and the previous file
                // list stays.
                _state.update { it.copy(loadingProjectFiles = false) }
                return
            }
            _state.update {
                it.copy(
                    selectedProjectFilePath = path,
                    selectedProjectFiles = result.getJSONArray("entries").toProjectFileEntries(),
                    loadingProjectFiles = false,
                    projectFilesError = null,
                )
            }
        } catch (error: Throwable) {
            // A missing "entries" array throws here too; the earlier file list is kept.
            _state.update {
                it.copy(loadingProjectFiles = false, projectFilesError = error.message)
            }
        }
    }

    fun createThread(title: String? = null, projectId: String? = null, cwd: String? = null) {
        viewModelScope.launch {
            try {
                // The project fallback and the settings sent both come from this one snapshot.
                val snapshotState = _state.value
                // A blank or whitespace projectId counts as absent and falls back to the selected
                // project; a blank cwd is simply absent.
                val targetProjectId = projectId?.trim()?.takeIf { it.isNotBlank() } ?: snapshotState.selectedProjectId
                val targetCwd = cwd?.trim()?.takeIf { it.isNotBlank() }
                if (targetProjectId == null && targetCwd == null) {
                    _state.update { it.copy(errorMessage = "Choose a workspace before creating a thread.") }
                    return@launch
                }
                // With no relay client the result is null and the coroutine ends without setting
                // an error.
                val result = relayClient?.request(
                    "thread.create",
                    JSONObject().apply {
                        if (targetProjectId != null) put("projectId", targetProjectId)
                        if (targetCwd != null) put("cwd", targetCwd)
                        if (!title.isNullOrBlank()) put("title", title.trim())
                        put("settings", snapshotState.settings.toJson())
                    },
                ) as JSONObject? ?: return@launch
                val thread = result.getJSONObject("thread").toThreadSummary()
                _state.update {
                    // Any entry with the same id is dropped before adding, so re-creating a known
                    // thread replaces it, and the list is re-sorted newest updatedAt first.
                    it.copy(
                        errorMessage = null,
                        threads = (it.threads.filterNot { existing -> existing.id == thread.id } + thread)
                            .sortedByDescending { entry -> entry.updatedAt },
                        selectedProjectId = thread.projectId ?: it.selectedProjectId,
                        selectedThreadId = thread.id,
                        timeline = result.getJSONArray("messages").toMessages(),
                        timelineOlderCursor = result.optNullableString("olderCursor"),
                        loadingOlderTimeline = false,
                        threadLoading = false,
                        pendingRequests = emptyList(),
                        composerDraft = "",
                        creatingThread = false,
                        draftWorkingDirectory = null,
                    )
                }
                refreshWorkspace()
            } catch (error: Throwable) {
                _state.update { it.copy(errorMessage = error.message) }
            }
        }
    }

    fun renameThread(threadId: String, title: String) {
        val clean = title.trim()
        // Blank titles are ignored without contacting the relay.
        if (clean.isBlank()) return
        viewModelScope.launch {
            try {
                val result = relayClient?.request("thread.rename", JSONObject().put("threadId", threadId).put("title", clean)) as JSONObject?
                    ?: return@launch
                val thread = result.getJSONObject("thread").toThreadSummary()
                // Only an existing entry is replaced; a thread absent from the list is not added.
                _state.update {
                    it.copy(
                        errorMessage = null,
                        threads = it.threads.map { entry -> if (entry.id == thread.id) thread else entry },
                    )
                }
            } catch (error: Throwable) {
                _state.update { it.copy(errorMessage = error.message) }
            }
        }
    }
}
