package com.openai.codexremote

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import org.json.JSONObject

// Suspend helpers that fetch projects, models, account details and extensions from the relay
// and write the results into the UI state.
class CodexRemoteViewModel(application: Application) : AndroidViewModel(application) {
    private var relayClient: RelayClient? = null
    private val _state = MutableStateFlow(UiState())
    val state: StateFlow<UiState> = _state

    private suspend fun refreshProjects() {
        val result = relayClient?.request("project.list") ?: return
        // getJSONArray throws if "projects" is missing, and this propagates to the caller
        // uncaught.
        val projects = result.getJSONArray("projects").toProjectSummaries()
        _state.update { current ->
            val stillSelected = current.selectedProjectId == null || projects.any { it.id == current.selectedProjectId }
            // Fall back to the project of the selected thread, if the project list still contains it.
            val selectedThread = current.threads.firstOrNull { it.id == current.selectedThreadId }
            // A thread without projectId falls back to its non-blank cwd. The candidate matches a
            // project by id or by path, so the new selection may be a path.
            val threadProjectId = selectedThread
                ?.let { thread -> thread.projectId ?: thread.cwd.takeIf { it.isNotBlank() } }
                ?.takeIf { candidate -> projects.any { it.id == candidate || it.path == candidate } }
            current.copy(
                projects = projects,
                selectedProjectId = if (stillSelected && current.selectedProjectId != null) {
                    current.selectedProjectId
                } else {
                    threadProjectId ?: projects.firstOrNull()?.id
                }
            )
        }
    }

    private suspend fun refreshModels() {
        val result = relayClient?.request("model.list") ?: return
        _state.update { current ->
            val options = result.getJSONArray("models").toModelOptions()
            current.copy(modelOptions = options)
        }
    }

    private suspend fun refreshAccount() {
        runCatching {
            // runCatching is inline, so this return exits refreshAccount with no state change when
            // there is no client.
            val result = relayClient?.request("account.read", JSONObject()) ?: return
            _state.update { it.copy(accountSnapshot = result.toAccountSnapshot()) }
        }.onFailure { throwable ->
            _state.update {
                it.copy(
                    accountSnapshot = AccountSnapshot(
                        errorText = throwable.message
                    )
                )
            }
        }
    }

    private suspend fun refreshExtensions() {
        runCatching {
            val result = relayClient?.request("extensions.read", JSONObject()) ?: return
            _state.update { it.copy(extensionSnapshot = result.toExtensionSnapshot()) }
        }.onFailure { throwable ->
            _state.update {
                // Any request or parse failure replaces all three texts with the same, possibly
                // null, message.
                it.copy(
                    extensionSnapshot = ExtensionSnapshot(
                        skillsListText = throwable.message,
                        pluginsListText = throwable.message,
                        mcpListText = throwable.message
                    )
                )
            }
        }
    }
}
